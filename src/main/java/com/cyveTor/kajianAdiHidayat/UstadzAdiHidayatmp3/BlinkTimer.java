package com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread every half second between start() and stop(). */
public class BlinkTimer {
    private static final long PERIOD_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;
    private final Runnable loop = new Runnable() {
        public void run() {
            tick.run();
            handler.postDelayed(this, PERIOD_MILLIS);
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    /** Starting a running timer changes nothing. */
    public void start() {
        if (!running) {
            running = true;
            handler.post(loop);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
