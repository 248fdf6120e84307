/*
 * Shows the track info dialog for one item without fetched tags. It closes the progress dialog and
 * clears the pending task and item. It then takes the title and description from the item, blanks
 * the artist, album, year and shoutcast fields, resets the scroll and shows DIALOG_TRACK_INFO.
 */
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
		owner.removeDialog(Audio628609.DIALOG_GET_TRACK_INFO);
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
		owner.showDialog(Audio628609.DIALOG_TRACK_INFO);
	}
}
