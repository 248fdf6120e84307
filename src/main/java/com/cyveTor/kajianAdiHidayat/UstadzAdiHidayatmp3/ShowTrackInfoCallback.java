package com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3;

final class ShowTrackInfoCallback implements TrackInfoListener {
    final private Audio628613 owner;
    final private AudioItem item;

    ShowTrackInfoCallback(Audio628613 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown with the loaded info.
        this.owner.removeDialog(3);
        this.owner.pendingTask = null;
        this.owner.pendingItem = null;

        this.owner.trackInfoTitle = this.item.title;

        // Null info leaves artist, album and year blank. Title and description always come from
        // the item.
        if(null != info) {
            this.owner.trackInfoArtist = info.artist;
            this.owner.trackInfoAlbum = info.album;
            this.owner.trackInfoYear = info.year;
        }
        else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }

        this.owner.trackInfoShoutcast = "";

        this.owner.trackInfoDescription = this.item.description;

        this.owner.scrollY = 0;

        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
