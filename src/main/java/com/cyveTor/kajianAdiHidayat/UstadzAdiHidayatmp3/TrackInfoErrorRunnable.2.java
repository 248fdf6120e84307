package com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast in place of the track info.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final private Audio628613 owner;

    TrackInfoErrorRunnable(Audio628613 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info,
                       Toast.LENGTH_LONG).show();
    }
}
