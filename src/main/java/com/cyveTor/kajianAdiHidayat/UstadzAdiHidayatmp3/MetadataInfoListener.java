package com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3;

final class MetadataInfoListener
    implements HtmlFetchTask.Listener {

    @Override
    public final void onMetadataLoaded(ListenerStats trackmetadata) {
        outer.showTrackInfo(item, trackmetadata);
    }

    @Override
    public final void onError(String s, int i) {
        // The fetched HTML is kept on the outer activity only for status values -3 and -1. Any
        // other value leaves the previous HTML in place.
        if (i == -3 || i == -1)
            outer.lastBadHtml = s;
    }

    MetadataInfoListener(Audio628604 audio628604, AudioItem audioItem) {
        outer = audio628604;
        item = audioItem;
    }

    final Audio628604 outer;
    final AudioItem item;
}
