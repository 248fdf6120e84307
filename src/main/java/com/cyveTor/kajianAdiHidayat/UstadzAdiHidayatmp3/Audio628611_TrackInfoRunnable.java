package com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3;

final class Audio628611$18 implements Runnable {

    Audio628611$18(Audio628611 audio628611Audio628620, AudioItem audio) {
        outer = audio628611Audio628620;
        item = audio;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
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
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final AudioItem item;
    final Audio628611 outer;
}
