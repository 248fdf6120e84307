/*
 * Receives the outcome of an HtmlFetchTask for one item: loaded metadata goes to the owner's
 * showTrackInfo with that item, and some failures record the failed URL on the owner.
 */
package com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3;

final class TrackMetadataListener implements HtmlFetchTask.Listener {
    final private Audio628613 owner;
    final private AudioItem item;

    TrackMetadataListener(Audio628613 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(ListenerStats metadata) {
        this.owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only ERROR_HTTP and ERROR_NOT_STATUS_PAGE keep the URL, in owner.lastFailedUrl. Other
        // errors are dropped silently.
        if(errorCode == HtmlFetchTask.ERROR_HTTP || errorCode == HtmlFetchTask.ERROR_NOT_STATUS_PAGE) {
            this.owner.lastFailedUrl = url;
        }
    }
}
