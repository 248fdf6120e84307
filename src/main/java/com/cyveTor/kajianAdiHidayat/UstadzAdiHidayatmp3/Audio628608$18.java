package com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3;

final class Audio628608$18 implements Runnable {
	final AudioItem item;
	final Audio628608 audio;
	
	Audio628608$18(Audio628608 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		this.audio.removeDialog(3);
		this.audio.hideProgress();
		// Here the controls are refreshed before ready is set, unlike the track-info callback.
		this.audio.refreshControls();
		this.audio.title = this.item.title;
		this.audio.author = "";
		this.audio.speaker = "";
		this.audio.subtitle = "";
		this.audio.notes = "";
		this.audio.description = this.item.description;
		this.audio.updateTrackInfo();
		this.audio.ready = true;
		this.audio.showDialog(2);
	}
}
