/*
 * Runs as a foreground IntentService that turns a save request into a file write. It finds the map
 * registered under the FILENAME extra, writes it to the same name in app-private storage and
 * broadcasts an action ending in SAVED, CANCELLED or ERROR with the file name echoed. Requests are
 * handled one at a time on the worker, so this service never overlaps two saves.
 */
package com.mivorio.dev396765.app388447;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes a cache index to its file in app-private storage. The intent carries only the file name;
 * the map is the one AudioCacheService registered under that name. Answers SAVED, CANCELLED
 * (no map registered) or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // AudioCacheService starts this with startForegroundService, which requires it. The
        // channel is the one AudioCacheService makes.
        startForeground(R.id.audio_cache_notification, buildNotification(this));
    }

    /** The notification the cache's foreground helpers show while they work. */
    static Notification buildNotification(Context context) {
        // Shared with AudioCacheUpdater, which starts in the foreground under the same
        // notification id.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev396765.app388447.extra.FILENAME");
        // With no registered map nothing is written, and any existing file is left as it was.
        AudioCacheMap cacheMap = AudioCacheService.findMap(fileName);
        String result = "CANCELLED";
        if (cacheMap != null) {
            try {
                cacheMap.write(getFileStreamPath(fileName));
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }

        Intent intentResult = new Intent("com.mivorio.dev396765.app388447.AudioCacheSaver.broadcast." + result);
        intentResult.addCategory(Intent.CATEGORY_DEFAULT);
        intentResult.putExtra("com.mivorio.dev396765.app388447.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intentResult);
    }
}
