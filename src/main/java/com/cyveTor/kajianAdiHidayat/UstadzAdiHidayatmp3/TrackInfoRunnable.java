package com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3;

final class TrackInfoRunnable implements Runnable {

	final Audio628609 owner;
	final AudioItem item;

	TrackInfoRunnable(final Audio628609 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// dialog 3 is the progress dialog, dialog 2 shows the track info
		owner.removeDialog(3);
		owner.infoTask = null;
		owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
