package com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3;

final class TrackInfoCallback implements TrackInfoListener {

	final Audio628609 owner;
	final AudioItem item;

	TrackInfoCallback(final Audio628609 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Fields are filled before showDialog(DIALOG_TRACK_INFO) so the dialog is built from this
	 * track. A null track gives empty fields instead of values left over from an earlier track.
	 */
	@Override
	public final void onTrackInfo(final TrackInfo track) {
		owner.removeDialog(Audio628609.DIALOG_GET_TRACK_INFO);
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
		owner.showDialog(Audio628609.DIALOG_TRACK_INFO);
	}
}
