/*
 * Shows track info for an item without reading its tags. It clears Audio628608's infoTask and
 * pendingItem, takes title and description from the item, empties the other fields and replaces
 * dialog 3 with dialog 2.
 */
package com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3;

final class Audio628608_TrackInfoRunnable implements Runnable {
	final AudioItem item;
	final Audio628608 audio;
	
	Audio628608_TrackInfoRunnable(Audio628608 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		this.audio.removeDialog(3);
		this.audio.infoTask = null;
		this.audio.pendingItem = null;
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.trackInfoScrollY = 0;
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
