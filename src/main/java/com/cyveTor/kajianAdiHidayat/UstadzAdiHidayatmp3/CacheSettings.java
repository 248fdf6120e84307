package com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3;

/** The offline cache's settings. They are fixed: the app offers no screen to change them. */
public final class CacheSettings {

    private CacheSettings() {
    }

    /** Whether the cache service may download tracks and delete cached files. */
    public static boolean isDownloadAllowed() {
        return true;
    }

    /** Whether a track's file on disk counts as its cached copy. */
    public static boolean isCacheEnabled() {
        return true;
    }

    /** Whether tracks left queued are queued for download again. */
    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
