package com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3;

/**
 * Shows dialog 2 with only the item's own title and description, leaving artist, album and year
 * blank. Dialog 3 is removed first.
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
        this.owner.removeDialog(3);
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
        this.owner.showDialog(2);
    }
}
