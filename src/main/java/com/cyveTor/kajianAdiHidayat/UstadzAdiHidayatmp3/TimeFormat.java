package com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3;

import java.util.Locale;

/** Formats a position or duration in ms as "m:ss", or "h:mm:ss" from an hour on. */
public final class TimeFormat {

    private TimeFormat() {
    }

    public static String format(int millis) {
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        if (hours > 0) {
            return String.format(Locale.ROOT, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.ROOT, "%d:%02d", minutes, seconds % 60);
    }
}
