package com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3;

/** One entry of the offline cache index, keyed by the track URI. */
public class CacheItem {

    /** Where a track stands in the cache and in the player. Saved by name. */
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    /** True while the track's file is in the cache folder; deleting the file clears it. */
    public boolean cached;
    /** Name of the cached file, relative to the cache folder. */
    public String fileName;
    /** The track URI. */
    String key;
    /** The file the track is written to while it downloads. */
    String downloadPath = "";
    /** Bytes of the track; they also hold its saved resume position. */
    int bytes;

    CacheItem(String key, String fileName) {
        this.key = key;
        this.fileName = fileName;
    }

    /** An item for no entry: state NONE, not cached, empty strings. */
    public static CacheItem empty() {
        return new CacheItem("", "");
    }
}
