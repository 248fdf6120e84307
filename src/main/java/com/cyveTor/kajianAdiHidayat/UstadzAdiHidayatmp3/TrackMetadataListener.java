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
    public final void onError(String text, int errorCode) {
        // Only error codes -3 and -1 keep their text, in owner.lastHtml. Other errors are dropped
        // silently.
        if(errorCode == -3 || errorCode == -1) {
            this.owner.lastHtml = text;
        }
    }
}
