/*
 * Reports a failed track-info lookup on the Audio628611 screen. It closes the busy dialog and
 * shows the failure message in a long toast.
 */
package com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3;

import android.widget.Toast;

final class Audio628611_TrackInfoErrorRunnable implements Runnable {

    Audio628611_TrackInfoErrorRunnable(Audio628611 audio628611) {
        outer = audio628611;
    }

    @Override
    public final void run() {
        outer.removeDialog(Audio628611.DIALOG_BUSY_GETTING_TRACK_INFO);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio628611 outer;
}
