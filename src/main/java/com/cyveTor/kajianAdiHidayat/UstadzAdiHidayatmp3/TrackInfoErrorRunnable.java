/*
 * Removes the owner's dialog with id 3, then shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	final AndromoActivity owner;

	TrackInfoErrorRunnable(final AndromoActivity owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// close the progress dialog
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
