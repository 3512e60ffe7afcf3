/*
 * Handles one load request per intent on the IntentService worker. It resolves the FILENAME extra
 * in app-private storage, parses that file with AudioCacheMap.read, registers the result with
 * AudioCacheService and broadcasts the outcome locally. The broadcast action ends in LOADED,
 * FILE_NOT_FOUND or ERROR, and receivers tell requests apart by the echoed file name.
 */
package com.mivorio.dev396765.app388447;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads a cache index written by AudioCacheSaver and registers it with AudioCacheService under its
 * file name before answering LOADED, since the service finds the loaded map there. Answers
 * FILE_NOT_FOUND or ERROR otherwise; MERGE_AND_DELETE is echoed back.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev396765.app388447.extra.FILENAME");
        File file = getFileStreamPath(fileName);
        String result = "FILE_NOT_FOUND";
        if (file.exists()) {
            try {
                AudioCacheService.registerMap(fileName, AudioCacheMap.read(file));
                result = "LOADED";
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }

        Intent intentResult = new Intent("com.mivorio.dev396765.app388447.AudioCacheLoader.broadcast." + result);
        intentResult.addCategory(Intent.CATEGORY_DEFAULT);
        intentResult.putExtra("com.mivorio.dev396765.app388447.extra.FILENAME", fileName);
        // The flag passes through unchanged and defaults to false, so the receiver learns what to
        // do with the loaded map without keeping per-request state.
        intentResult.putExtra("com.mivorio.dev396765.app388447.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.mivorio.dev396765.app388447.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intentResult);
    }
}
