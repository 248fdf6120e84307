package com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3;

final class Audio628604$16
    implements MetadataFetchTask.Listener {

    @Override
    public final void onMetadataFetched(TrackMetadata trackmetadata) {
        Audio628604.access$3300(outer, item, trackmetadata);
    }

    @Override
    public final void onHtmlFetched(String s, int i) {
        // The fetched HTML is kept on the outer activity only for status values -3 and -1. Any
        // other value leaves the previous HTML in place.
        if (i == -3 || i == -1)
            outer.lastTrackInfoHtml = s;
    }

    Audio628604$16(Audio628604 audio628604, AudioItem audioItem) {
        outer = audio628604;
        item = audioItem;
    }

    final Audio628604 outer;
    final AudioItem item;
}
