package com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3;

final class MetadataInfoListener
    implements HtmlFetchTask.Listener {

    @Override
    public final void onMetadataLoaded(ListenerStats stats) {
        outer.showTrackInfo(item, stats);
    }

    @Override
    public final void onError(String url, int code) {
        // The url is kept on the outer activity only for ERROR_HTTP and ERROR_NOT_STATUS_PAGE. Any
        // other code leaves the previous url in place.
        if (code == HtmlFetchTask.ERROR_HTTP || code == HtmlFetchTask.ERROR_NOT_STATUS_PAGE)
            outer.lastFailedUrl = url;
    }

    MetadataInfoListener(Audio628604 audio628604, AudioItem audioItem) {
        outer = audio628604;
        item = audioItem;
    }

    final Audio628604 outer;
    final AudioItem item;
}
