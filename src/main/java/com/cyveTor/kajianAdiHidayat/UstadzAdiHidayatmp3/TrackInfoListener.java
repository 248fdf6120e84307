package com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3;

/** Gets the tags of a file, or null when they could not be read. */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
