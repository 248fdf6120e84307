package com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3;

import android.widget.Toast;

final class NoTrackRunnable
    implements Runnable {

    @Override
    public final void run() {
        outer.removeDialog(3);
        // Dismisses dialog 3 and shows the failure message; 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    NoTrackRunnable(Audio628604 audio628604) {
        outer = audio628604;
    }

    final Audio628604 outer;
}
