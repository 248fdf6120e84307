package com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3;

import android.content.Context;

/** The podcast settings the screens read. */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** Tracks are always streamed by the player; the cache service keeps offline copies. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
