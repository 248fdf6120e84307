package com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3;

final class TrackInfoCallback implements TrackInfoListener {

	final Audio628609 owner;
	final AudioItem item;

	TrackInfoCallback(final Audio628609 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Fields are filled before showDialog(2) so the dialog is built from this track. A null track
	 * gives empty fields instead of values left over from an earlier track.
	 */
	@Override
	public final void onTrackInfo(final TrackInfo track) {
		// dialog 3 is the progress dialog, dialog 2 shows the track info
		owner.removeDialog(3);
		owner.infoTask = null;
		owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		if (track != null) {
			owner.trackInfoArtist = track.artist;
			owner.trackInfoAlbum = track.album;
			owner.trackInfoYear = track.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
