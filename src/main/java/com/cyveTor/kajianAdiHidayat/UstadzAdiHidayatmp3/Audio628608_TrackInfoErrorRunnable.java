/*
 * Ends a failed track-info lookup on the Audio628608 screen by removing dialog 3 and showing a
 * long toast.
 */
package com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3;

import android.widget.Toast;

final class Audio628608_TrackInfoErrorRunnable implements Runnable {
	final Audio628608 audio;
	
	Audio628608_TrackInfoErrorRunnable(Audio628608 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
