/*
 * Applies a finished download to a cache index that may not be in memory. It uses the registered
 * map if there is one, otherwise reads the file or starts an empty map, then pins the key, marks
 * it DOWNLOADED with the given path and writes the map back to the same file. The local broadcast
 * carries every extra of the request, so the receiver can carry on from it.
 */
package com.mivorio.dev396765.app388447;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev396765.app388447.CacheItem.CacheState;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache index that is not the selected one (SET_DOWNLOADED with
 * AUDIO_CACHE_FILENAME, KEY and PATH), and stores that index. Answers SAVED, CANCELLED (another
 * action) or ERROR with the request's extras echoed, AUTOPLAY and AUTOPLAY_INTENT among them.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, like AudioCacheSaver.
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.buildNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String result = "CANCELLED";
        if ("com.mivorio.dev396765.app388447.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            String fileName = intent.getStringExtra("com.mivorio.dev396765.app388447.extra.AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra("com.mivorio.dev396765.app388447.extra.KEY");
            File file = getFileStreamPath(fileName);
            try {
                // A map still registered under the name is newer than its file.
                AudioCacheMap cacheMap = AudioCacheService.findMap(fileName);
                if (cacheMap == null) {
                    cacheMap = file.exists() ? AudioCacheMap.read(file)
                            : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
                cacheMap.setFilePath(key, intent.getStringExtra("com.mivorio.dev396765.app388447.extra.PATH"));
                // Each setter goes through obtain, so a key the index has never held is added at
                // the end, which can evict the oldest entry and delete its file.
                cacheMap.setFlag(key, true);
                cacheMap.setStatus(key, CacheState.DOWNLOADED);
                // Writes even when the map came from the registry, so the file catches up with the
                // in-memory map, this change included.
                cacheMap.write(file);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }

        Intent intentResult = new Intent("com.mivorio.dev396765.app388447.AudioCacheUpdater.broadcast." + result);
        intentResult.addCategory(Intent.CATEGORY_DEFAULT);
        intentResult.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intentResult);
    }
}
