package com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for PendingIntents, a new one for each call. */
public final class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger();

    private RequestCodes() {
    }

    public static int next() {
        return last.incrementAndGet();
    }
}
