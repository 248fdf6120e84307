/*
 * Finishes a tag lookup for one item on the Audio628608 screen. It clears the screen's infoTask
 * and pendingItem, fills the track-info fields from the item and the tags, and replaces dialog 3
 * with dialog 2.
 */
package com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3;

final class Audio628608_TrackInfoCallback implements TrackInfoListener {
	final AudioItem item;
	final Audio628608 audio;
	
	Audio628608_TrackInfoCallback(Audio628608 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.audio.removeDialog(3);
		this.audio.infoTask = null;
		this.audio.pendingItem = null;
		this.audio.trackInfoTitle = this.item.title;
		// A null info clears artist, album and year, so no values remain from a previous
		// item.
		if (info != null) {
			this.audio.trackInfoArtist = info.artist;
			this.audio.trackInfoAlbum = info.album;
			this.audio.trackInfoYear = info.year;
		} else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		// Each newly shown item starts scrolled to the top.
		this.audio.trackInfoScrollY = 0;
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
