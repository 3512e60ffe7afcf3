/*
 * Plain holder of one status-page reading, with a single shared empty instance that stands for "no
 * info".
 */
package com.mivorio.dev396765.app388447;

/**
 * What a Shoutcast server tells about its stream on its status page (/7.html): listener counts,
 * stream status (0 = offline), bitrate and the song now playing.
 */
public class TrackInfo {
    // The screens compare with empty() by reference, so there is only ever one "no info" instance.
    private static final TrackInfo EMPTY = new TrackInfo();

    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    /**
     * Public and settable to null, hence the guard in getSongTitle.
     */
    public String songTitle = "";

    public static TrackInfo empty() {
        return EMPTY;
    }

    /** Never null: the screens call length() on it straight away. */
    public String getSongTitle() {
        return songTitle == null ? "" : songTitle;
    }
}
