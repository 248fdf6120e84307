package com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3;

/**
 * Forwards metadata fetch results for one item to its owner.
 */
final class MetadataListener implements HtmlFetchTask.Listener {
	
	final Audio628609 owner;
	final AudioItem item;

	MetadataListener(final Audio628609 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(final ListenerStats track) {
		owner.showTrackInfoPost(item, track);
	}

	@Override
	public final void onError(String html, int error) {
		// keep the returned page only for these error codes
		if (error == -3 || error == -1) {
			owner.lastHtml = html;
		}
	}
}
