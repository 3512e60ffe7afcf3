/*
 * Runs as an Android service that keeps an index of cached audio downloads in an AudioCacheMap and
 * coordinates helper services that download files and save, load or update stored indexes.
 * Requests arrive as start-command actions or as direct calls from bound clients. Downloads go to
 * FileDownloader, and its local broadcasts return through the inner receivers, which update entry
 * states in currentMap, rebroadcast them under this service's own actions and count finished jobs,
 * leaving the foreground when activeJobCount reaches zero. A static registry shares maps by index
 * file name with the saver and loader services, which are started with only a file name extra. A
 * save runs only when a status change is newer than the last confirmed save, and an in-flight save
 * or load is remembered by name so repeat requests for that name are dropped until its result
 * broadcast clears it.
 */
package com.mivorio.dev396765.app388447;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev396765.app388447.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements TrackInfoTask {

    /**
     * Assigned in onCreate; every broadcast this service sends and every receiver it registers
     * goes through this process-local manager.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Wall-clock time of the last status change or applied load; isDirty compares it with
     * lastSaveTime, so a save is due only when this is the later of the two.
     */
    private long lastChangeTime;
    /**
     * Written only when the saver confirms a save of the name in savingFileName; a cancelled or
     * failed save leaves it unchanged, so the map stays dirty and a later saveIfChanged tries
     * again.
     */
    private long lastSaveTime;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Capacity passed to the maps created in selectCache and onCreate; the currentMap field
     * initializer uses the same value as a literal.
     */
    static int getDefaultCacheSize() { return 1024; }

    /**
     * Number of started download jobs still running; only showForegroundNotification raises it,
     * and each end broadcast for a current or pending URI lowers it. Whenever it reaches zero or
     * less it is clamped to 0, the map is saved if dirty and the foreground notification is
     * removed.
     */
    private int activeJobCount;
    private FileDownloaderReceiver downloaderReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Each call counts one more job and posts under the same notification id, so several downloads
     * share one foreground notification instead of stacking.
     */
    private void showForegroundNotification(Notification notification) {
        ++activeJobCount;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Static, so the maps survive this service instance and can be looked up by name from other
     * classes through findMap; created lazily on first registration.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;
    /**
     * Null or empty keys are ignored. A null map removes the key instead of storing it, since
     * ConcurrentHashMap rejects null values.
     */
    public static void registerMap(String key, AudioCacheMap cacheMap) {
        if (key != null && key.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }

            if (cacheRegistry != null) {
                if (cacheMap != null) {
                    cacheRegistry.put(key, cacheMap);
                } else {
                    cacheRegistry.remove(key);
                }
            }
        }
    }

    /**
     * Attached to every map this service creates or adopts, so a deletion done by the map is
     * reported as DELETED on success or as ERROR with the unable_to_delete_file message naming the
     * target path.
     */
    private AudioCacheMap.EntryListener entryListener = new AudioCacheMap.EntryListener() {
        @Override
        public void onEntryDeleted(String from, String to, boolean deleted) {
            if (deleted) {
                broadcastDeleted(from, to);
            } else {
                broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, to));
            }
        }
    };
    /**
     * Target of all item queries and updates. It is replaced by selectCache and by a
     * merge-and-delete load and set to null in onDestroy, which is why the public accessors check
     * it for null.
     */
    private AudioCacheMap currentMap = new AudioCacheMap(1024, entryListener);
    /**
     * Each change stamps lastChangeTime, which makes the map dirty for saveIfChanged, then
     * rebroadcasts STATUS_CHANGE with the state's enum name and the entry key, and finally
     * forwards to the optional external listener.
     */
    private TrackInfoTask.StatusListener statusListener = new TrackInfoTask.StatusListener() {
        @Override
        public void onStatusChanged(String from, CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev396765.app388447.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev396765.app388447.extra.STATUS", status.name());
            intent.putExtra("com.mivorio.dev396765.app388447.extra.FILE", from);
            broadcastManager.sendBroadcast(intent);
            if (listener != null) {
                listener.onStatusChanged(from, status);
            }
        }
    };

    private AudioCacheSaverReceiver saverReceiver;
    /**
     * savingFileName and loadingFileName hold the index name whose save or load is in flight and
     * go back to empty when its result arrives; currentFileName names currentMap, and a non-empty
     * queuedFileName is loaded once the in-flight save reports back.
     */
    private String savingFileName, loadingFileName, currentFileName = "",
            queuedFileName = "";
    /**
     * The saver intent carries only the name, so the map is published in the registry first. Null
     * or empty names and a null map are ignored, and a second request for the name already being
     * saved is dropped until a saver result clears savingFileName.
     */
    private void startSaver(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0 && cacheMap != null) {
            if (!fileName.equals(savingFileName)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerMap(fileName, cacheMap);
                intent.putExtra("com.mivorio.dev396765.app388447.extra.FILENAME", fileName);
                savingFileName = fileName;
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }
    /**
     * Ignores null or empty names and a repeat of the load already in flight; loadingFileName is
     * cleared by the loader's result broadcasts or by onDestroy. A direct load of the queued name
     * also satisfies that queued request.
     */
    void startLoading(String fileName) {
        if (fileName != null && fileName.length() > 0
                && !fileName.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev396765.app388447.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(intent);
            if (fileName.equals(queuedFileName)) {
                queuedFileName = "";
            }
        }
    }

    /**
     * Makes fileName's map current. For an unregistered name it creates and registers an empty map
     * and starts loading the stored index, whose result comes back later through the LOADED
     * broadcast. For a registered name it adopts that map, attaching this service's listeners, and
     * when removeNonSavedItems is set passes the outgoing map to its mergeFrom first.
     */
    private void selectCache(String fileName, boolean removeNonSavedItems) {
        AudioCacheMap cacheMap = findMap(fileName);
        if (cacheMap == null) {
            currentMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(),
                    entryListener);
            currentMap.statusListener = statusListener;
            registerMap(fileName, currentMap);
            startLoading(fileName);
        } else {
            cacheMap.entryListener = entryListener;
            cacheMap.statusListener = statusListener;
            // The identity check keeps a map from being merged into itself, for example when the
            // LOADED handler reselects a name whose registered map is already current.
            if (removeNonSavedItems && currentMap != null
                    && cacheMap != currentMap) {
                cacheMap.mergeFrom(currentMap);
            }
            currentMap = cacheMap;
        }
        currentFileName = fileName;
    }

    /**
     * Returns null for a null or empty key, before anything has been registered, or for an unknown
     * name.
     */
    public static AudioCacheMap findMap(String key) {
        return key != null && key.length() > 0 && cacheRegistry != null
                ? cacheRegistry.get(key) : null;
    }

    /**
     * Stores the flag under "notfound_" plus the name in this service's private preferences;
     * preloadFile reads it and skips any name so marked. apply writes to disk asynchronously.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(
                    "AudioCacheService", MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs != null ? prefs.edit()
                    : null;
            if (editor != null) {
                editor.putBoolean("notfound_" + fileName, true);
                editor.apply();
            }
        }
    }

    /**
     * Saves currentMap under currentFileName only when isDirty; startSaver itself then skips an
     * empty name, a null map or a save of that name already in flight.
     */
    private void saveIfChanged() {
        if (isDirty()) {
            long now = System.currentTimeMillis();
            startSaver(currentFileName, currentMap);
        }
    }

    /**
     * Saves currentMap under the given name whether or not it changed since the last save.
     */
    private void saveCurrent(String fileName) {
        startSaver(fileName, currentMap);
    }

    private void broadcastAlreadyInCache(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev396765.app388447.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev396765.app388447.extra.FROM_URI", from);
        intent.putExtra("com.mivorio.dev396765.app388447.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Example: a status change stamped at 1000 ms after a save confirmed at 900 ms gives true; a
     * save confirmed at 1200 ms makes it false until the next change.
     */
    private boolean isDirty() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused, so each progress update only changes the text and bar; the channel id
     * matches the one created in onCreate, and setOnlyAlertOnce keeps repeated updates silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                        .setContentTitle(getString(R.string.status_downloading))
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .setTicker("")
                        .setOnlyAlertOnce(true)
                        .setOngoing(true)
                        .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Source URIs whose download was started here or reported DOWNLOADING. It is created lazily
     * and set back to null once emptied, so isPending treats null as empty.
     */
    private Set<String> pendingUrls;
    private void addPendingUrl(String url) {
        if (pendingUrls == null) {
            pendingUrls = new android.support.v4.util.ArraySet<>();
        }

        pendingUrls.add(url);
    }

    /**
     * Optional external listener; statusListener forwards each status change to it when it is
     * non-null.
     */
    private TrackInfoTask.StatusListener listener;

    /**
     * Reports a finished download with its source URI and stored path; used for both downloader
     * results and updater confirmations.
     */
    void broadcastDownloaded(String uri, String path) {
        Intent finished = new Intent();
        finished.setAction("com.mivorio.dev396765.app388447.AudioCache.broadcast.DOWNLOADED");
        finished.addCategory(Intent.CATEGORY_DEFAULT);
        finished.putExtra("com.mivorio.dev396765.app388447.extra.FROM_URI", uri);
        finished.putExtra("com.mivorio.dev396765.app388447.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(finished);
    }

    void broadcastDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev396765.app388447.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev396765.app388447.extra.FROM_URI", uri);
        intent.putExtra("com.mivorio.dev396765.app388447.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev396765.app388447.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev396765.app388447.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev396765.app388447.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev396765.app388447.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE extra and no message text.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev396765.app388447.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev396765.app388447.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Error that names the file and carries a message ready to show.
     */
    void broadcastErrorMessage(String fileName, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev396765.app388447.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev396765.app388447.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.mivorio.dev396765.app388447.extra.FILE", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Each bind hands the client a ServiceBinder holding this instance, through which clients call
     * the public methods directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Sets up the state the other methods rely on: the broadcast manager, the shared cache
     * directory, the notification channel, the status listener and four receivers. The null check
     * on each receiver keeps a repeat registration from happening.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager
                .getInstance(this);
        // The cache index and the network checks are called without a context, so they get
        // theirs here.
        NetworkState.init(this);
        // Static, so every AudioCacheMap resolves files under the app cache directory's audio
        // folder; it is set before the map below is created.
        AudioCacheMap.directory = new File(getCacheDir(), "audio").getPath();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist from API 26; on older versions the channel id given to the
        // builder is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Also replaces the shared AudioCacheMap.EMPTY instance. The field initializer's map got
        // no statusListener, so it is attached here to make changes broadcast and mark the map
        // dirty.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {
            currentMap = new AudioCacheMap(getDefaultCacheSize(),
                    entryListener);
        }
        currentMap.statusListener = statusListener;

        // Listens for all five FileDownloader result actions in the default category.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev396765.app388447.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev396765.app388447.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev396765.app388447.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev396765.app388447.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev396765.app388447.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev396765.app388447.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev396765.app388447.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev396765.app388447.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // A fresh registration clears the in-flight save name, so a leftover name cannot
                // block startSaver.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev396765.app388447.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev396765.app388447.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.mivorio.dev396765.app388447.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev396765.app388447.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // Likewise clears the in-flight load name so startLoading is not blocked.
                loadingFileName = "";
            }
        }

        // Listens for the results of AudioCacheUpdater requests sent for downloads that finished
        // for another index.
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev396765.app388447.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev396765.app388447.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev396765.app388447.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Receivers are unregistered first, so no result broadcast arrives after the in-flight names
     * are reset. Clearing savingFileName before saveIfChanged means the final save is not dropped
     * as a repeat of an in-flight one.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();

        // Detaches the listeners because the map can remain reachable in the static registry after
        // this instance is gone.
        if (currentMap != null) {
            currentMap.statusListener = null;
            currentMap.entryListener = null;
        }

        currentMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent's action; START and SET_ITEM have no work here, and unknown actions
     * are ignored. START_NOT_STICKY means the system does not recreate the service just to
     * redeliver a start after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev396765.app388447.AudioCache.action.START")) {

        } else if (action.equals("com.mivorio.dev396765.app388447.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent
                    .getStringExtra("com.mivorio.dev396765.app388447.extra.FILENAME");

            // Without a name in the intent the current index name is used; if that is empty too,
            // startSaver ignores the request.
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }

            // With ONLY_IF_CHANGED set, the save runs only when isDirty; without it the save
            // always starts.
            if (!intent.getBooleanExtra(
                    "com.mivorio.dev396765.app388447.extra.ONLY_IF_CHANGED", false)
                    || isDirty()) {
                saveCurrent(fileName);
            }
        } else if (action.equals("com.mivorio.dev396765.app388447.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent
                    .getStringExtra("com.mivorio.dev396765.app388447.extra.FILENAME");

            // Same fallback as above; startLoading ignores an empty result.
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            startLoading(fileName);
        } else if (action.equals("com.mivorio.dev396765.app388447.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.mivorio.dev396765.app388447.AudioCache.action.DOWNLOAD")) {
            // All four extras pass straight to startDownload; the returned result is not used
            // here.
            String uri = intent
                    .getStringExtra("com.mivorio.dev396765.app388447.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra(
                    "com.mivorio.dev396765.app388447.extra.OVERWRITE", false);
            boolean autoplay = intent
                    .getBooleanExtra("com.mivorio.dev396765.app388447.extra.AUTOPLAY",
                            false);
            PendingIntent pendingIntent = intent
                    .getParcelableExtra("com.mivorio.dev396765.app388447.extra.AUTOPLAY_INTENT");

            startDownload(uri, overwrite, autoplay, pendingIntent);
        } else if (action.equals("com.mivorio.dev396765.app388447.AudioCache.action.DELETE")) {
            // deleteCached does nothing without a network connection or an entry for the URI.
            String uri = intent
                    .getStringExtra("com.mivorio.dev396765.app388447.extra.FROM_URI");
            deleteCached(uri);
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again after all of them
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Starts a MERGE_AND_DELETE load of another index unless it is the current one or was marked
     * not found. It does not set loadingFileName, so its result is handled only by the loader
     * receiver's MERGE_AND_DELETE branches. The name must not be null.
     */
    public void preloadFile(String fileName) {
        boolean ignore = true;
        if (fileName.length() > 0) {
            ignore = false;
            if (fileName.length() > 0) {
                SharedPreferences prefs = getSharedPreferences(
                        "AudioCacheService", MODE_PRIVATE);
                if (prefs != null) {
                    ignore = prefs.getBoolean("notfound_" + fileName, false);
                }
            }
            if (!ignore && !fileName.equals(currentFileName)) {
                Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
                serviceIntent.putExtra("com.mivorio.dev396765.app388447.extra.FILENAME", fileName);
                serviceIntent.putExtra("com.mivorio.dev396765.app388447.extra.MERGE_AND_DELETE", true);
                startService(serviceIntent);
            }
        }

        return;
    }

    /**
     * Selecting the current name returns at once. Leaving a named index first registers and saves
     * it under its old name, then selects the new one without merging. When the current map has no
     * name yet, selectCache gets true, so a registered target map receives the unnamed map through
     * mergeFrom, while an unregistered name gets a fresh map instead.
     */
    public void selectFile(String fileName) {
        if (fileName.length() > 0) {
            if (currentMap != null) {
                if (fileName.equals(currentFileName)) {
                    return;
                }
                if (currentFileName != null && currentFileName.length() > 0) {
                    registerMap(currentFileName, currentMap);
                    saveCurrent(currentFileName);
                } else {
                    selectCache(fileName, true);
                    return;
                }
            }

            selectCache(fileName, false);
        }

        return;
    }

    /**
     * False for a null name or while no download is pending.
     */
    boolean isPending(String fileName) {
        return pendingUrls != null && fileName != null
                && pendingUrls.contains(fileName);
    }

    /**
     * Handles FileDownloader results. A broadcast concerns this service's map when its
     * AUDIO_CACHE_FILENAME matches currentFileName or the map's contains reports the source URI;
     * those update entry status and the job count. A DOWNLOADED result tagged with another index
     * name is also forwarded to AudioCacheUpdater so that index is updated.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String broadcastAction = intent.getAction();
            String fileName = intent.getStringExtra("com.mivorio.dev396765.app388447.extra.AUDIO_CACHE_FILENAME");
            // startDownload tags each request with the index name current at the time, so a
            // mismatch here means the selected index changed while the file downloaded.
            boolean current = fileName != null && fileName.equals(currentFileName);
            if ("com.mivorio.dev396765.app388447.FileDownloader.broadcast.DOWNLOADING"
                    .equals(broadcastAction)) {
                String from = intent
                        .getStringExtra("com.mivorio.dev396765.app388447.extra.FROM_URI");
                if (from != null && from.length() > 0
                        && (current || currentMap.contains(from))) {
                    String to = intent
                            .getStringExtra("com.mivorio.dev396765.app388447.extra.TO_PATH");

                    currentMap.setStatus(from, CacheState.DOWNLOADING);
                    // Adding the URI lets isPending report it, so a later end broadcast lowers the
                    // job count for it.
                    addPendingUrl(from);

                    Intent i = new Intent();
                    i.setAction("com.mivorio.dev396765.app388447.AudioCache.broadcast.DOWNLOADING");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.mivorio.dev396765.app388447.extra.FROM_URI", from);
                    i.putExtra("com.mivorio.dev396765.app388447.extra.TO_PATH", to);
                    broadcastManager.sendBroadcast(i);
                }
            }
            if ("com.mivorio.dev396765.app388447.FileDownloader.broadcast.DOWNLOADED"
                    .equals(broadcastAction)) {
                String from = intent
                        .getStringExtra("com.mivorio.dev396765.app388447.extra.FROM_URI");
                if (from == null || from.length() == 0) {
                    return;
                }

                if (current || currentMap.contains(from)) {
                    String to = intent
                            .getStringExtra("com.mivorio.dev396765.app388447.extra.TO_PATH");
                    currentMap.setFlag(from, true);
                    currentMap.setStatus(from, CacheState.DOWNLOADED);

                    // The autoplay intent travels with the download request and comes back in this
                    // broadcast; a cancelled intent is ignored.
                    if (intent.getBooleanExtra("com.mivorio.dev396765.app388447.extra.AUTOPLAY", false)) {
                        PendingIntent pi = intent.getParcelableExtra("com.mivorio.dev396765.app388447.extra.AUTOPLAY_INTENT");
                        if (pi != null) {
                            try {
                                pi.send();
                            } catch (PendingIntent.CanceledException e) { }
                        }
                    }

                    // Evaluated before the URI is removed from pendingUrls below, because after
                    // removal isPending would report false.
                    boolean removeFromPending = current || isPending(from);

                    if (pendingUrls != null) {
                        pendingUrls.remove(from);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }

                    broadcastDownloaded(from, to);

                    // Example: two downloads raise the count to 2; the first DOWNLOADED lowers it
                    // to 1 and the notification stays; the second lowers it to 0, which triggers
                    // saveIfChanged and removes the notification.
                    if (removeFromPending) {
                        --activeJobCount;
                        if (activeJobCount <= 0) {
                            activeJobCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                // Runs whenever the tagged index differs from the current one, even if the branch
                // above already handled the URI for the current map.
                if (!current) {
                    String path = intent
                            .getStringExtra("com.mivorio.dev396765.app388447.extra.TO_PATH");
                    if (fileName != null && fileName.length() > 0
                            && from != null && from.length() > 0
                            && path != null && path.length() > 0) {
                        Intent update = new Intent("com.mivorio.dev396765.app388447.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                getApplicationContext(),
                                AudioCacheUpdater.class);

                        if (intent != null) {
                            // Copies all downloader extras, autoplay ones included, into the
                            // updater request; the index name, KEY and PATH set next are the
                            // extras the updater receiver below reads.
                            update.putExtras(intent.getExtras());
                        }

                        update.putExtra("com.mivorio.dev396765.app388447.extra.AUDIO_CACHE_FILENAME", fileName);
                        update.putExtra(
                                "com.mivorio.dev396765.app388447.extra.KEY", from);
                        update.putExtra(
                                "com.mivorio.dev396765.app388447.extra.PATH", path);

                        ContextCompat.startForegroundService(AudioCacheService.this,
                                update);
                    }
                }
            }

            // Updates the download notification with the file name and byte progress; missing byte
            // counts default to 0.
            if ("com.mivorio.dev396765.app388447.FileDownloader.broadcast.PROGRESS".equals(broadcastAction)) {
                String from = intent.getStringExtra("com.mivorio.dev396765.app388447.extra.FROM_URI");
                if (from != null && from.length() > 0 &&
                        (current || currentMap.contains(from))) {

                    long progress = intent.getLongExtra(
                            "com.mivorio.dev396765.app388447.extra.PROGRESS_BYTES", 0),
                            max = intent.getLongExtra("com.mivorio.dev396765.app388447.extra.TOTAL_BYTES",
                                    0);

                    String path = "";

                    String toPath = intent
                            .getStringExtra("com.mivorio.dev396765.app388447.extra.TO_PATH");

                    // Show only the file name part of the target path.
                    if (toPath != null) {
                        // Example: a target path ending in "/audio/song.tmp" shows "song.tmp". The
                        // backslash is tried only when no '/' is found, and a path with neither
                        // separator is shown whole.
                        int ndx = toPath.lastIndexOf('/');
                        if (ndx < 0) {
                            ndx = toPath.lastIndexOf('\\');
                        }
                        if (ndx >= 0) {
                            path = toPath.substring(ndx + 1);
                        } else {
                            path = toPath;
                        }
                    }

                    Notification notification = getNotificationBuilder()
                            .setContentText(path)
                            .setProgress((int) max, (int) progress, false)
                            .build();
                    // Posting under the foreground notification's id updates that notification in
                    // place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            // Marks the entry CANCELLED; like DOWNLOADED, it ends a job only for a current-index
            // or pending URI.
            if ("com.mivorio.dev396765.app388447.FileDownloader.broadcast.CANCELLED"
                    .equals(broadcastAction)) {
                String from = intent
                        .getStringExtra("com.mivorio.dev396765.app388447.extra.FROM_URI");
                if (from == null || from.length() == 0) {
                    return;
                }

                if (current || currentMap.contains(from)) {
                    currentMap.setStatus(from, CacheState.CANCELLED);
                    if (current || isPending(from)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(from);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        --activeJobCount;
                        if (activeJobCount <= 0) {
                            activeJobCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.mivorio.dev396765.app388447.FileDownloader.broadcast.ERROR"
                    .equals(broadcastAction)) {
                String from = intent
                        .getStringExtra("com.mivorio.dev396765.app388447.extra.FROM_URI");
                if (from == null || from.length() == 0) {
                    return;
                }

                if (current || currentMap.contains(from)) {
                    currentMap.setStatus(from, CacheState.ERROR);
                    // A non-empty downloader message is rebroadcast as ERROR; otherwise the
                    // generic error with an empty file is sent.
                    String errorString = intent.getStringExtra("com.mivorio.dev396765.app388447.extra.ERROR_MESSAGE");
                    if (errorString != null && errorString.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.mivorio.dev396765.app388447.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.mivorio.dev396765.app388447.extra.FILE", errorString);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    // Same job accounting as for DOWNLOADED and CANCELLED.
                    if (current || isPending(from)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(from);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        --activeJobCount;
                        if (activeJobCount <= 0) {
                            activeJobCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Results for any name other than savingFileName are ignored. Each outcome clears
     * savingFileName and starts a queued load if one exists; only SAVED stamps lastSaveTime, so
     * after a cancel or error the map stays dirty.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String broadcastAction = intent.getAction();

            if ("com.mivorio.dev396765.app388447.AudioCacheSaver.broadcast.SAVED".equals(broadcastAction)) {
                String fileName = intent
                        .getStringExtra("com.mivorio.dev396765.app388447.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Marks the map clean, so isDirty stays false until the next status change.
                    lastSaveTime = System.currentTimeMillis();
                    Intent i = new Intent();
                    i.setAction("com.mivorio.dev396765.app388447.AudioCache.broadcast.SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.mivorio.dev396765.app388447.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(i);

                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoading(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.mivorio.dev396765.app388447.AudioCacheSaver.broadcast.CANCELLED"
                    .equals(broadcastAction)) {
                String fileName = intent
                        .getStringExtra("com.mivorio.dev396765.app388447.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoading(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.mivorio.dev396765.app388447.AudioCacheSaver.broadcast.ERROR"
                    .equals(broadcastAction)) {
                String fileName = intent
                        .getStringExtra("com.mivorio.dev396765.app388447.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoading(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }
    /**
     * Handles two kinds of load: a plain load started by startLoading for the current index, and a
     * MERGE_AND_DELETE preload started by preloadFile, which the MERGE_AND_DELETE extra tells
     * apart.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String broadcastAction = intent.getAction();
            if ("com.mivorio.dev396765.app388447.AudioCacheLoader.broadcast.LOADED"
                    .equals(broadcastAction)) {
                String fileName = intent
                        .getStringExtra("com.mivorio.dev396765.app388447.extra.FILENAME");

                if (fileName != null && fileName.length() > 0) {

                    boolean removeFilesAndShowAlert = false;
                    if (intent.getBooleanExtra(
                            "com.mivorio.dev396765.app388447.extra.MERGE_AND_DELETE",
                            false)) {
                        // For a preload of another registered index, that map becomes current
                        // after receiving the previous map through mergeFrom, and it is registered
                        // under the current name. The loaded name's stored file is deleted, the
                        // name is marked not found so preloadFile skips it later, and its registry
                        // entry is dropped.
                        if (fileName != null && fileName.length() > 0
                                && !fileName.equals(currentFileName)) {
                            AudioCacheMap map = findMap(fileName);
                            if (map != null) {

                                if (map != null) {
                                    map.entryListener = entryListener;
                                    map.statusListener = statusListener;
                                    if (map != currentMap && currentMap != null) {
                                        map.mergeFrom(currentMap);
                                    }
                                    currentMap = map;

                                    registerMap(currentFileName, currentMap);
                                }

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; the delete result is ignored.
                                File mapFile = getFileStreamPath(fileName);
                                String mapFileName = mapFile.getAbsolutePath();
                                if (mapFile.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteListener() {
                                        @Override
                                        public void onDeleteResult(boolean deleted) {

                                        }
                                    }).execute(mapFileName);
                                }

                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName != null && fileName.length() > 0
                                        && cacheRegistry != null) {
                                    cacheRegistry.remove(fileName);
                                }
                                removeFilesAndShowAlert = true;
                            }
                        }

                        // Stamping lastChangeTime marks the merged map dirty, so the next
                        // saveIfChanged writes it under the current name.
                        if (removeFilesAndShowAlert) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else {

                        // A plain result applies only while its name is still current. If the
                        // registry now holds a different map for the name, the interim current map
                        // is merged into it; if it holds the same map, the identity check in
                        // selectCache skips the merge.
                        if (fileName.equals(currentFileName)) {
                            selectCache(fileName, true);
                            if (fileName.equals(queuedFileName)) {
                                queuedFileName = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.mivorio.dev396765.app388447.AudioCacheLoader.broadcast.CANCELLED"
                    .equals(broadcastAction)) {
                String fileName = intent
                        .getStringExtra("com.mivorio.dev396765.app388447.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev396765.app388447.AudioCacheLoader.broadcast.FILE_NOT_FOUND"
                    .equals(broadcastAction)) {
                String fileName = intent
                        .getStringExtra("com.mivorio.dev396765.app388447.extra.FILENAME");

                // A missing index for a preload is only recorded, so preloadFile will not try that
                // name again; for a plain load it is an error only when it matches the load in
                // flight.
                if (intent.getBooleanExtra("com.mivorio.dev396765.app388447.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev396765.app388447.AudioCacheLoader.broadcast.ERROR"
                    .equals(broadcastAction)) {
                String fileName = intent
                        .getStringExtra("com.mivorio.dev396765.app388447.extra.FILENAME");
                // Errors from a preload are dropped without a broadcast; a plain load's error is
                // reported only when it matches the load in flight.
                if (!intent.getBooleanExtra(
                        "com.mivorio.dev396765.app388447.extra.MERGE_AND_DELETE",
                        false)) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * This and the following setters forward to currentMap and do nothing while no map is current.
     */
    public void setItemFlag(String key, boolean flag) {

        if (currentMap != null) {
            currentMap.setFlag(key, flag);
        }
    }

    /**
     * Passes the key, minPos and status through to the map's setStatusAt unchanged.
     */
    public void setItemStatusAt(String key, int minPos, CacheState status) {

        if (currentMap != null) {
            currentMap.setStatusAt(key, minPos, status);
        }
    }

    public void setItemStatus(String key, CacheState status) {

        if (currentMap != null) {
            currentMap.setStatus(key, status);
        }
    }

    public void setItemPriority(String key, int priority) {
        if (currentMap != null) {
            currentMap.setPriority(key, priority);
        }
    }

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * All three outcomes end a job only when the key is still pending. SAVED also fires any
     * autoplay intent it carries and reports DOWNLOADED whether or not the key was pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String broadcastAction = intent.getAction();
            if ("com.mivorio.dev396765.app388447.AudioCacheUpdater.broadcast.SAVED".equals(broadcastAction)) {

                String key = intent.getStringExtra("com.mivorio.dev396765.app388447.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev396765.app388447.extra.PATH");
                    if (intent.getBooleanExtra("com.mivorio.dev396765.app388447.extra.AUTOPLAY", false)) {
                        PendingIntent pi = intent.getParcelableExtra("com.mivorio.dev396765.app388447.extra.AUTOPLAY_INTENT");
                        if (pi != null) {
                            try {
                                pi.send();
                            } catch (PendingIntent.CanceledException e) { }
                        }
                    }

                    // Prevents a second decrement: if the downloader handler already ended this
                    // URI's job, it removed the URI from pendingUrls.
                    if (AudioCacheService.this.isPending(key)) {
                        boolean removeFromPending = isPending(key);

                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        if (removeFromPending) {
                            --activeJobCount;
                            if (activeJobCount <= 0) {
                                activeJobCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.mivorio.dev396765.app388447.AudioCacheUpdater.broadcast.CANCELLED".equals(broadcastAction)) {
                String key = intent.getStringExtra("com.mivorio.dev396765.app388447.extra.KEY");
                if (key != null && key.length() > 0) {
                    // A cancelled update ends the job without any broadcast.
                    if (AudioCacheService.this.isPending(key)) {
                        boolean removeFromPending = isPending(key);

                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        if (removeFromPending) {
                            --activeJobCount;
                            if (activeJobCount <= 0) {
                                activeJobCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev396765.app388447.AudioCacheUpdater.broadcast.ERROR".equals(broadcastAction)) {
                String key = intent.getStringExtra("com.mivorio.dev396765.app388447.extra.KEY");
                if (key != null && key.length() > 0) {
                    // A failed update likewise only ends the job, with no error broadcast.
                    if (AudioCacheService.this.isPending(key)) {
                        boolean removeFromPending = isPending(key);

                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        if (removeFromPending) {
                            --activeJobCount;
                            if (activeJobCount <= 0) {
                                activeJobCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns CacheItem.empty() rather than null when no map is current.
     */
    public CacheItem getCacheItem(String fileName) {

        if (currentMap != null) {
            return currentMap.getItem(fileName);
        }

        return CacheItem.empty();
    }

    /**
     * Returns true when the URI is already pending, already stored at its recorded path (which
     * sets READY and broadcasts ALREADY_IN_CACHE), or a download request was sent. Returns false
     * for a null or empty URI, no current map or no network connection.
     */
    public boolean startDownload(String from, boolean overwrite, final boolean autoplay, final PendingIntent pendingIntent) {
        if (isPending(from)) {
            // Already being downloaded.
            return true;
        }

        if (currentMap != null && from != null && from.length() > 0) {
            // Setting overwrite skips this check, and an entry whose file is gone from disk falls
            // through and is downloaded again.
            if (!overwrite && currentMap.hasEntry(from)) {
                String path = currentMap.getFilePath(from);
                if (new File(path).exists()) {
                    currentMap.setStatus(from, CacheState.READY);
                    broadcastAlreadyInCache(from, path);
                    return true;
                }
            }

            if (NetworkState.isConnected()) {
                // Only a download that starts counts as a job; its end takes the service out of
                // the foreground.
                showForegroundNotification(getNotificationBuilder().setContentText("").build());
                // QUEUED lets cancelDownload send a cancel before the downloader reports
                // DOWNLOADING.
                currentMap.setStatus(from, CacheState.QUEUED);

                // mkdirs makes sure the cache directory exists; its result is ignored because an
                // existing directory is fine.
                File dir = new File(currentMap.getDirectory());
                dir.mkdirs();

                // The entry's recorded path is switched to the temporary path before the request
                // is built, so the TO_PATH sent here and the later broadcasts carry it.
                String path = currentMap.getTempPath(from);
                currentMap.setFilePath(from, path);

                Intent intent = new Intent(this, FileDownloader.class);

                intent.putExtra("com.mivorio.dev396765.app388447.extra.FROM_URI", from);
                intent.putExtra("com.mivorio.dev396765.app388447.extra.TO_PATH", currentMap.getFilePath(from));
                intent.putExtra("com.mivorio.dev396765.app388447.extra.ACCEPT_HEADER",
                        "audio/*");
                intent.putExtra("com.mivorio.dev396765.app388447.extra.AUTOPLAY", autoplay);
                // The receiver compares this tag with currentFileName to tell whether the index
                // changed during the download.
                intent.putExtra("com.mivorio.dev396765.app388447.extra.AUDIO_CACHE_FILENAME",
                        currentFileName);
                intent.putExtra("com.mivorio.dev396765.app388447.extra.TIMESTAMP",
                        System.currentTimeMillis());
                if (pendingIntent != null) {
                    intent.putExtra("com.mivorio.dev396765.app388447.extra.AUTOPLAY_INTENT",
                            pendingIntent);
                }
                intent.putExtra("com.mivorio.dev396765.app388447.extra.OVERWRITE", false);
                ArrayList<String> unacceptable = new ArrayList<>();

                unacceptable
                        .add("text/html");
                intent.putStringArrayListExtra(
                        "com.mivorio.dev396765.app388447.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptable);

                startService(intent);
                // Added after the request is sent; the DOWNLOADING broadcast adds the URI again,
                // which the set ignores as a duplicate.
                addPendingUrl(from);

                return true;
            }
        }
        return false;
    }

    /**
     * Plain download without overwrite or autoplay.
     */
    public boolean download(String from) {
        return startDownload(from, false, false, null);
    }

    public String getCacheDirectory() {
        return currentMap != null ? currentMap.getDirectory() : "";
    }

    /**
     * Only QUEUED or DOWNLOADING entries get a CANCEL request; the job count drops later, when the
     * CANCELLED broadcast arrives.
     */
    public void cancelDownload(String from) {
        if (currentMap == null || from == null || from.length() == 0) {
            return;
        }

        CacheState status = currentMap.getStatus(from);
        if (status == CacheState.QUEUED
                || status == CacheState.DOWNLOADING) {
            Intent intent = new Intent("com.mivorio.dev396765.app388447.FileDownloader.action.CANCEL",
                    null, getApplicationContext(), FileDownloader.class);

            intent.putExtra("com.mivorio.dev396765.app388447.extra.FROM_URI", from);
            intent.putExtra("com.mivorio.dev396765.app388447.extra.TIMESTAMP",
                    System.currentTimeMillis());
            intent.putExtra("com.mivorio.dev396765.app388447.extra.AUDIO_CACHE_FILENAME",
                    currentFileName);
            startService(intent);
        }
    }

    /**
     * Returns false unless a map is current, the URI is non-empty, the network is connected and
     * the map has an entry. Otherwise it returns true at once, while a delete of an existing file
     * runs asynchronously; an empty recorded path leaves the entry unchanged.
     */
    public boolean deleteCached(String from) {
        if (currentMap == null || from == null || from.length() == 0
                || !NetworkState.isConnected() || !currentMap.hasEntry(from)) {
            return false;
        }

        final String key = from;
        final String path = currentMap.getFilePath(key);
        if (path != null && path.length() > 0) {
            File file = new File(path);
            if (file.exists()) {
                // On success the listener clears the flag, resets the entry to READY and
                // broadcasts DELETED; on failure it broadcasts the error message with the path.
                new FileDeleteTask(new FileDeleteTask.DeleteListener() {
                    @Override
                    public void onDeleteResult(boolean deleted) {
                        if (deleted) {
                            currentMap.setFlag(key, false);
                            currentMap.setStatus(key, CacheState.READY);
                            broadcastDeleted(key, path);
                        } else {
                            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                }).execute(path);
            } else {
                // The file is already gone, so the entry is reset directly and no DELETED
                // broadcast is sent.
                currentMap.setFlag(key, false);
                currentMap.setStatus(key, CacheState.READY);
            }
        }

        return true;
    }

    /**
     * isComplete asks the map's contains and isCached its hasEntry; both return false while no map
     * is current.
     */
    public boolean isComplete(String from) {
        return currentMap != null ? currentMap.contains(from) : false;
    }

    public boolean isCached(String from) {
        return currentMap != null ? currentMap.hasEntry(from) : false;
    }

    /**
     * Both path getters return an empty string while no map is current.
     */
    public String getFilePath(String from) {
        return currentMap != null ? currentMap.getFilePath(from) : "";
    }

    public String getFinalPath(String key) {
        return currentMap != null ? currentMap.getFinalPath(key) : "";
    }
}
