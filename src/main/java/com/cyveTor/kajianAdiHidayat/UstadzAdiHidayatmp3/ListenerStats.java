package com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3;

/** The listener statistics of a live stream, as its status page reports them. */
public final class ListenerStats {
    private static final ListenerStats EMPTY = new ListenerStats();

    /** Nonzero while the stream is online. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbps. */
    public int bitrate;
    String songTitle = "";

    /** The one shared instance that means "no stats". */
    public static ListenerStats empty() {
        return EMPTY;
    }

    /** Never null. */
    public String getSongTitle() {
        return songTitle;
    }
}
