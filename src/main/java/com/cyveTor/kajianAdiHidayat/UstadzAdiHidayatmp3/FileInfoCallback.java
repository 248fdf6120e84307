package com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3;

final class FileInfoCallback implements TrackInfoListener {

	final Audio628602 owner;
	final AudioItem item;

	FileInfoCallback(final Audio628602 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Fields are filled before showDialog(TRACK_INFO_DIALOG) so the dialog is built from this
	 * track. A null track gives empty fields instead of values left over from an earlier track.
	 */
	@Override
	public final void onTrackInfo(final TrackInfo track) {
		owner.removeDialog(Audio628602.GETTING_TRACK_INFO_DIALOG);
		owner.trackInfoTask = null;
		owner.pendingTrackInfoItem = null;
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
		owner.showDialog(Audio628602.TRACK_INFO_DIALOG);
	}
}
