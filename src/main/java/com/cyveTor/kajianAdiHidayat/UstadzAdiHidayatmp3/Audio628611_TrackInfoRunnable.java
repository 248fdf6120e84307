/*
 * Opens the track-info dialog for an item whose tags are not read. It closes the Audio628611 busy
 * dialog, clears infoTask and gettingTrackInfoItem, fills the fields from the item alone and
 * resets the scroll.
 */
package com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3;

final class Audio628611_TrackInfoRunnable implements Runnable {

    Audio628611_TrackInfoRunnable(Audio628611 activity, AudioItem audio) {
        outer = activity;
        item = audio;
    }

    @Override
    public final void run() {
        outer.removeDialog(Audio628611.DIALOG_BUSY_GETTING_TRACK_INFO);
        outer.infoTask = null;
        outer.gettingTrackInfoItem = null;
        // Only title and description come from the item. Artist, album, year and
        // trackInfoShoutcast are always empty.
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // The scroll is reset so the dialog starts at the top of the new text.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(Audio628611.DIALOG_TRACK_INFO);
    }

    final AudioItem item;
    final Audio628611 outer;
}
