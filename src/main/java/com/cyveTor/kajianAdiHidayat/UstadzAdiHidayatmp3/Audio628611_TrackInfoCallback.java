package com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3;

final class Audio628611$17 implements TrackInfoListener {

    Audio628611$17(Audio628611 audio628611Audio628620, AudioItem audio) {
        outer = audio628611Audio628620;
        item = audio;
    }

    @Override
    public final void onTrackInfo(TrackInfo stationInfo) {
        outer.removeDialog(3);
        outer.infoTask = null;
        outer.gettingTrackInfoItem = null;
        outer.trackInfoTitle = item.title;
        // A null stationInfo leaves artist, album and year empty.
        if (stationInfo != null) {
            outer.trackInfoArtist = stationInfo.artist;
            outer.trackInfoAlbum = stationInfo.album;
            outer.trackInfoYear = stationInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // trackInfoShoutcast is always cleared. Dialog 2 is shown only after every field is set.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final AudioItem item;
    final Audio628611 outer;
}
