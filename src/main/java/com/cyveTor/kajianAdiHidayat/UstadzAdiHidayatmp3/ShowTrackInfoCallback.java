/*
 * Handles track info loaded for one item. It clears the owner's pending task and item, fills the
 * owner's track-info fields, and then shows the track-info dialog.
 */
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
        // The progress dialog is removed before the track-info dialog shows the loaded info.
        this.owner.removeDialog(Audio628613.DIALOG_PROGRESS);
        this.owner.pendingTask = null;
        this.owner.pendingItem = null;

        this.owner.trackInfoTitle = this.item.title;

        // Without info, artist, album and year are blanked, while title and description still come
        // from the item.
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

        // The shoutcast field is always blank on this path.
        this.owner.trackInfoShoutcast = "";

        this.owner.trackInfoDescription = this.item.description;

        // Reset so the dialog opens scrolled to the top.
        this.owner.scrollY = 0;

        this.owner.showingTrackInfo = true;
        this.owner.showDialog(Audio628613.DIALOG_TRACK_INFO);
    }
}
