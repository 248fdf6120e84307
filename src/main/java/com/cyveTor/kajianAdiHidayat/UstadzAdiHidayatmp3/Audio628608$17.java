package com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3;

final class Audio628608$17 implements TrackInfoCallback {
	final AudioItem item;
	final Audio628608 audio;
	
	Audio628608$17(Audio628608 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.audio.removeDialog(3);
		this.audio.hideProgress();
		this.audio.title = this.item.title;
		// A null info clears author, speaker and subtitle, so no values remain from a previous
		// item.
		if (info != null) {
			this.audio.author = info.author;
			this.audio.speaker = info.speaker;
			this.audio.subtitle = info.subtitle;
		} else {
			this.audio.author = "";
			this.audio.speaker = "";
			this.audio.subtitle = "";
		}
		this.audio.notes = "";
		this.audio.description = this.item.description;
		this.audio.updateTrackInfo();
		// ready is set only after updateTrackInfo has applied the new fields.
		this.audio.ready = true;
		this.audio.refreshControls();
		this.audio.showDialog(2);
	}
}
