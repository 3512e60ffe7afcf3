/*
 * Callback interface the cache service uses to tell bound screens about a cached track's state.
 */
package com.mivorio.dev396765.app388447;

/**
 * What a screen sees of the cache service it binds to: AudioCacheService implements it, and
 * tells its StatusListener when a cached track's state changes.
 */
public interface TrackInfoTask {
    interface StatusListener {
        /**
         * key names the cached track whose state changed.
         */
        void onStatusChanged(String key, CacheItem.CacheState status);
    }
}
