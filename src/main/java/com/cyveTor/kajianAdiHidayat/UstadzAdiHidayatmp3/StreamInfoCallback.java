package com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3;

/**
 * Forwards the listener statistics fetched for one stream to its owner.
 */
final class StreamInfoCallback implements HtmlFetchTask.Listener {

	final Audio628602 owner;
	final AudioItem item;

	StreamInfoCallback(final Audio628602 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(final ListenerStats stats) {
		owner.showTrackInfo(item, stats);
	}

	@Override
	public final void onError(String url, int error) {
		// keep the stream's url only for these error codes
		if (error == HtmlFetchTask.ERROR_HTTP || error == HtmlFetchTask.ERROR_NOT_STATUS_PAGE) {
			owner.lastFailedUrl = url;
		}
	}
}
