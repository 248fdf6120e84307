package com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3;

/** The tags read from an audio file; a tag the file lacks is null. */
public final class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String year;
}
