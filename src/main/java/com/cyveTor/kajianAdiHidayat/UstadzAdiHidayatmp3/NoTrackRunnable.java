/*
 * Runnable that, when run, removes the outer activity's dialog 3 and then shows a long toast
 * saying track info could not be got.
 */
package com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3;

import android.widget.Toast;

final class NoTrackRunnable
    implements Runnable {

    @Override
    public final void run() {
        outer.removeDialog(3);
        // Dismisses dialog 3 and shows the failure message.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    NoTrackRunnable(Audio628604 audio628604) {
        outer = audio628604;
    }

    final Audio628604 outer;
}
