/*
 * Delivers the tags read for one item to the Audio628604 screen. It clears the screen's pending
 * lookup, fills its track-info fields from the item and the tags, and swaps dialog 3 for dialog 2.
 */
package com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3;

final class AssetInfoListener
    implements TrackInfoListener {

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.pendingTrackInfoItem = null;
        outer.trackInfoTitle = item.title;
        // A null result leaves artist, album and year empty instead of keeping an earlier item's
        // values.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared on this path.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    AssetInfoListener(Audio628604 audio628604, AudioItem audioItem) {
        outer = audio628604;
        item = audioItem;
    }

    final Audio628604 outer;
    final AudioItem item;
}
