package com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3;

/**
 * What a client of the offline cache may do with its entries. AudioCacheService implements it on
 * its active map; every entry is keyed by the track URI.
 */
public interface CacheHandle {

    /** Told about every change of an entry that should be saved, with the entry's state. */
    interface StatusCallback {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }

    void setItemState(String fromUri, CacheItem.CacheState state);

    /** Sets the entry's bytes, which also hold its saved resume position. */
    void setItemBytes(String fromUri, int progressBytes);

    void setItemBytesState(String fromUri, int progressBytes, CacheItem.CacheState state);

    /** Sets the entry's "cached" flag. */
    void setItemFlag(String fromUri, boolean flag);

    /** The entry, or an empty item when there is none. */
    CacheItem getCacheItem(String fromUri);

    boolean hasItem(String fromUri);

    boolean isCached(String fromUri);

    String getCachedFilePath(String fromUri);

    String getDownloadPath(String fromUri);

    /** Chooses the index file the entries are loaded from and saved to. */
    void setCurrentFile(String filename);

    /** Merges the entries of another index file into the active ones and deletes that file. */
    void mergeAndDelete(String filename);
}
