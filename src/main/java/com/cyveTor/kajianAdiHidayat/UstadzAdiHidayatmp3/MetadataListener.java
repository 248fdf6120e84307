/*
 * Relays fetch results to the owning Audio628609: loaded stats go to showTrackInfoPost for the
 * item, and only HTTP or not-a-status-page errors record their url in lastFailedUrl; other error
 * codes are dropped.
 */
package com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3;

final class MetadataListener implements HtmlFetchTask.Listener {
	
	final Audio628609 owner;
	final AudioItem item;

	MetadataListener(final Audio628609 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(final ListenerStats stats) {
		owner.showTrackInfoPost(item, stats);
	}

	@Override
	public final void onError(String url, int error) {
		// keep the url only for these error codes
		if (error == HtmlFetchTask.ERROR_HTTP || error == HtmlFetchTask.ERROR_NOT_STATUS_PAGE) {
			owner.lastFailedUrl = url;
		}
	}
}
