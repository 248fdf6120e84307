package com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3;

/**
 * Shows the track-info dialog with only the item's own title and description, leaving artist,
 * album and year blank. The progress dialog is removed first.
 */
final class ShowTrackInfoRunnable implements Runnable {
    final private Audio628613 owner;
    final private AudioItem item;

    ShowTrackInfoRunnable(Audio628613 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(Audio628613.DIALOG_PROGRESS);
        this.owner.pendingTask = null;
        this.owner.pendingItem = null;

        this.owner.trackInfoTitle = this.item.title;

        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";

        this.owner.trackInfoShoutcast = "";

        this.owner.trackInfoDescription = this.item.description;

        this.owner.scrollY = 0;

        this.owner.showingTrackInfo = true;
        this.owner.showDialog(Audio628613.DIALOG_TRACK_INFO);
    }
}
