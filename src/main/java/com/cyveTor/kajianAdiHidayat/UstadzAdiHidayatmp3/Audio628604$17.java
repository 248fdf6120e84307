package com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3;

final class Audio628604$17
    implements TrackInfoListener {

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        Audio628604.access$5300(outer);
        outer.trackInfoTitle = item.title;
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
        Audio628604.access$5100(outer);
        outer.showingTrackInfo = true;
        Audio628604.access$5500(outer);
        outer.showDialog(2);
    }

    Audio628604$17(Audio628604 audio628604, AudioItem audioItem) {
        outer = audio628604;
        item = audioItem;
    }

    final Audio628604 outer;
    final AudioItem item;
}
