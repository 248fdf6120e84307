/*
 * Receives the outcome of a fetch started for one item of the Audio628608 screen. Loaded listener
 * stats go to showTrackInfo with that item, and some failures leave their URL in lastFailedUrl.
 */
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
	public final void onError(String url, int code) {
		// Only ERROR_HTTP and ERROR_NOT_STATUS_PAGE record the URL. Every other error code is ignored.
		if ((code == HtmlFetchTask.ERROR_HTTP) || (code == HtmlFetchTask.ERROR_NOT_STATUS_PAGE)) {
			this.audio.lastFailedUrl = url;
		}
	}
}
