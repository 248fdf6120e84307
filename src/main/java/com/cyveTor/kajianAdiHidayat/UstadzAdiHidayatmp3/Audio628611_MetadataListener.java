/*
 * Forwards HtmlFetchTask results to an Audio628611: loaded metadata is shown for the stored
 * AudioItem, and HTTP or non-status-page errors record the failing url.
 */
package com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3;

final class Audio628611_MetadataListener implements HtmlFetchTask.Listener {

    Audio628611_MetadataListener(Audio628611 activity, AudioItem audio) {
        outer = activity;
        item = audio;
    }

    @Override
    public final void onMetadataLoaded(ListenerStats metadata) {
        outer.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String url, int code) {
        // Only ERROR_HTTP and ERROR_NOT_STATUS_PAGE store the url; other errors are ignored.
        if (code == HtmlFetchTask.ERROR_HTTP || code == HtmlFetchTask.ERROR_NOT_STATUS_PAGE)
            outer.lastFailedUrl = url;
    }

    /**
     * Both are set once, in the constructor.
     */
    final Audio628611 outer;
    final AudioItem item;
}
