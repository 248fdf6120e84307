package com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3;

final class Audio628608_MetadataListener implements HtmlFetchTask.Listener {
	final AudioItem item;
	final Audio628608 audio;
	
	Audio628608_MetadataListener(Audio628608 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onMetadataLoaded(ListenerStats metadata) {
		this.audio.showTrackInfo(this.item, metadata);
	}
	
	@Override
	public final void onError(String message, int code) {
		int i = -3;
		// Only codes -3 and -1 record the message. Every other error code is ignored.
		if ((code == i) || (code == -1)) {
			this.audio.lastHtml = message;
		}
	}
}
