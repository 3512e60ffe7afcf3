/*
 * A plain, mutable record of one track's cache entry: whether its file is kept, where it lies,
 * which stage it is in and its priority. Callers read and write the public fields directly.
 */
package com.mivorio.dev396765.app388447;

/**
 * One entry of a cache index (AudioCacheMap): what the cache knows of one track, keyed by its uri.
 */
public class CacheItem {

    /**
     * The service moves an entry through QUEUED, DOWNLOADING and then DOWNLOADED, CANCELLED or
     * ERROR; READY is a file at hand and idle. The screens mirror the player in PLAYING,
     * STREAMING, PAUSED and STOPPED, and set NONE when a downloaded file is gone.
     */
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING,
        PAUSED, STOPPED
    }

    // Set once the file is downloaded and kept; cleared when it is deleted or found missing.
    public boolean pinned;
    // Path of the track's file; resolved through AudioCacheService.getFilePath.
    public String fileName = "";
    /**
     * A fresh item starts in NONE with an empty file name, not null.
     */
    public CacheState state = CacheState.NONE;
    // Dropped to 0 when the track is removed from a screen's list.
    public int priority;

    /**
     * A fresh item for a key the index does not hold, so callers can read its fields without a
     * null check.
     */
    public static CacheItem empty() {
        // Each call makes a new object, so writing to one changes no other item.
        return new CacheItem();
    }
}
