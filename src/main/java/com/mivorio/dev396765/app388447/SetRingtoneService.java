/*
 * Runs each request on the IntentService worker thread. It opens the track's source, creates a
 * MediaStore audio entry flagged for the chosen sound type, copies the bytes into it and sets it
 * as the system default. The outcome goes out as a local broadcast with the default category. Only
 * one broadcast is sent per intent.
 */
package com.mivorio.dev396765.app388447;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * IntentService that installs a track as the ringtone, notification or alarm sound: it copies the
 * track (a bundled asset, or a remote file it downloads) to the shared media folder for that sound
 * type, adds it to the MediaStore and makes it the system default. The screens hear the outcome as
 * the local broadcast RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * The track to install; its uri is an asset name or a remote address, as isAsset() tells.
     */
    private static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev396765.app388447.SetRingtoneService.AUDIO_ITEM";
    /**
     * Asset folder of the playlist; null or empty means the asset sits at the root.
     */
    private static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev396765.app388447.SetRingtoneService.AUDIO_FOLDER";
    /**
     * One of RingtoneManager's TYPE_ constants; an intent without it installs a ringtone.
     */
    private static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev396765.app388447.SetRingtoneService.RINGTONE_TYPE";
    private static final String ACTION_RINGTONE_SET = "com.mivorio.dev396765.app388447.SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_ERROR = "com.mivorio.dev396765.app388447.SetRingtoneService.ERROR";
    private static final String TAG = "SetRingtoneService";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Starts as ERROR and becomes RINGTONE_SET only after both the copy and the default change
        // succeed.
        String action = ACTION_ERROR;
        try {
            Uri uri = copyToMediaStore(item, folder, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            action = ACTION_RINGTONE_SET;
        } catch (IOException | RuntimeException e) {
            // A missing asset, a failed download or a refused write all end as ERROR.
            Log.w(TAG, "Unable to set sound", e);
        }
        Intent result = new Intent(action);
        // Receivers' intent filters must list the default category, since every category on a
        // broadcast has to appear in the filter for it to match.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private Uri copyToMediaStore(AudioItem item, String folder, int type) throws IOException {
        // Opened first, so a missing asset or a failed download leaves nothing behind.
        InputStream in;
        if (item.isAsset()) {
            // Asset tracks sit in the playlist's folder of the bundled assets.
            in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        } else {
            HttpURLConnection conn = (HttpURLConnection) new URL(item.uri).openConnection();
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode() + " for " + item.uri);
            }
            in = conn.getInputStream();
        }
        // For a uri ending "sounds/tone.ogg" the file is named "tone.ogg" and the extension "ogg"
        // picks the MIME type; an unknown extension falls back to audio/mpeg.
        String name = Uri.parse(item.uri).getLastPathSegment();
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(item.uri));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        // Exactly one of the three flags is true for the known types; any other type sets none,
        // yet mediaFolder still files it with the ringtones.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Q the MediaStore owns the shared folders: it makes the file in the folder for
            // the type, named after the track.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, mediaFolder(type));
            uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        } else {
            // Before Q the file path is chosen here and stored in DATA, and the folder is created
            // if absent.
            File dir = Environment.getExternalStoragePublicDirectory(mediaFolder(type));
            dir.mkdirs();
            String path = new File(dir, name).getAbsolutePath();
            values.put(MediaStore.MediaColumns.DATA, path);
            uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(path), values);
        }
        // Both streams close when the copy ends or fails; a failure here leaves the inserted entry
        // in place and is reported as ERROR.
        try (InputStream input = in; OutputStream output = resolver.openOutputStream(uri)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) != -1) {
                output.write(buffer, 0, n);
            }
        }
        return uri;
    }

    /**
     * Every type other than notification and alarm, including unknown ones, maps to the ringtones
     * folder.
     */
    private static String mediaFolder(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }
}
