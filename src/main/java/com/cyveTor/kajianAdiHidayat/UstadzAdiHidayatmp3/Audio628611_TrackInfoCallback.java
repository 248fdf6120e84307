/*
 * Hands the tags read for one item to the Audio628611 screen. It closes the busy dialog and
 * forgets the running task and its item. It then copies the item's title and description and the
 * tags into the screen's track-info fields, and opens the track-info dialog.
 */
package com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3;

final class Audio628611_TrackInfoCallback implements TrackInfoListener {

    Audio628611_TrackInfoCallback(Audio628611 activity, AudioItem audio) {
        outer = activity;
        item = audio;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        outer.removeDialog(Audio628611.DIALOG_BUSY_GETTING_TRACK_INFO);
        outer.infoTask = null;
        outer.gettingTrackInfoItem = null;
        outer.trackInfoTitle = item.title;
        // A null info leaves artist, album and year empty.
        if (info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // trackInfoShoutcast is always cleared. The dialog is shown only after every field is set.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // The dialog starts scrolled to the top for each new item.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(Audio628611.DIALOG_TRACK_INFO);
    }

    final AudioItem item;
    final Audio628611 outer;
}
