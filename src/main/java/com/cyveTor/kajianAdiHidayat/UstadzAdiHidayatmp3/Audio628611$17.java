package com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3;

final class Audio628611$17 implements StationInfoListener {

    Audio628611$17(Audio628611 audio628611Audio628620, AudioItem audio) {
        outer = audio628611Audio628620;
        item = audio;
    }

    @Override
    public final void onInfoLoaded(StationInfo stationInfo) {
        outer.removeDialog(3);
        Audio628611.access$5300(outer);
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
        Audio628611.access$5100(outer);
        outer.showingTrackInfo = true;
        Audio628611.access$5500(outer);
        outer.showDialog(2);
    }

    final AudioItem item;
    final Audio628611 outer;
}
