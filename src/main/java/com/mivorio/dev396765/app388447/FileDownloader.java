/*
 * Downloads one URL per request to a file on the IntentService worker thread, reporting each stage
 * through local broadcasts that carry the request's extras back: DOWNLOADING, then PROGRESS
 * through ProgressReporter, then DOWNLOADED, CANCELLED or ERROR. Cancel requests are handled in
 * onStartCommand on the main thread, before the intent is queued, so they can act while a download
 * is running. They set the shared cancelled flags on the service and on activeReporter, and
 * compare against sourceUri and timestamp. The worker thread writes those two fields for the
 * request it is working on.
 */
package com.mivorio.dev396765.app388447;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@linkplain IntentService} subclass for handling downloads in the
 * background with progress reporting.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_PREFIX = "com.mivorio.dev396765.app388447.FileDownloader.action.";

    // Incoming actions
    public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

    private static final String BROADCAST_PREFIX = "com.mivorio.dev396765.app388447.FileDownloader.broadcast.";

    // Outgoing broadcasts
    // Includes from_url, to_path
    public static final String BROADCAST_DOWNLOADED = BROADCAST_PREFIX + "DOWNLOADED";
    public static final String BROADCAST_CANCELLED = BROADCAST_PREFIX + "CANCELLED";
    // Includes from_url, error_message
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    // Includes from_url, progress_bytes, total_bytes (includes to_path if known)
    public static final String BROADCAST_PROGRESS = BROADCAST_PREFIX + "PROGRESS";
    // Includes from_url, to_path
    public static final String BROADCAST_DOWNLOADING = BROADCAST_PREFIX + "DOWNLOADING";

    private static final String EXTRA_PREFIX = "com.mivorio.dev396765.app388447.extra.";

    public static final String EXTRA_FROM_URI = EXTRA_PREFIX + "FROM_URI";
    public static final String EXTRA_TO_PATH = EXTRA_PREFIX + "TO_PATH";
    public static final String EXTRA_OVERWRITE = EXTRA_PREFIX + "OVERWRITE";
    public static final String EXTRA_ACCEPT_HEADER = EXTRA_PREFIX + "ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";
    public static final String EXTRA_PROGRESS_BYTES = EXTRA_PREFIX + "PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = EXTRA_PREFIX + "TOTAL_BYTES";
    public static final String EXTRA_TIMESTAMP = EXTRA_PREFIX + "TIMESTAMP";

    /**
     * Set in onCreate, which runs before any intent reaches onStartCommand or onHandleIntent, so
     * every broadcast helper can use it.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Written on the worker thread in onHandleIntent and read on the main thread in
     * onStartCommand, hence volatile.
     */
    private volatile String sourceUri;
    private volatile long timestamp;
    private volatile boolean cancelled;

    /**
     * Reporter of the download in progress, kept so the cancel paths can flag it directly.
     */
    ProgressReporter activeReporter;

    /**
     * Callback handed to HttpUtils.download; it turns byte counts into PROGRESS broadcasts until
     * cancelled.
     */
    final class ProgressReporter implements HttpUtils.ProgressCallback {
        private String fromUri;
        private long totalBytes;
        private Intent originalIntent;
        /**
         * Set from the main thread by onStartCommand or onDestroy.
         */
        boolean cancelled;

        ProgressReporter(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final int getChunkSize() {
            // Larger of 5% of the total and 2 MiB: 104857600 total bytes gives 5242880, 10485760
            // gives 524288 so 2097152 wins, and an unset total of 0 also gives 2097152. Casting a
            // double above the int range to int yields Integer.MAX_VALUE.
            return Math.max((int) (0.05 * (double) totalBytes), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Broadcasts stop once cancelled, and the return value is true from then on.
            if (!cancelled) {
                broadcastProgress(fromUri, progressBytes, totalBytes, originalIntent);
            }

            return cancelled;
        }
    }

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and the running reporter so a download still in progress sees the
        // stop.
        cancelled = true;

        if (activeReporter != null) {
            activeReporter.cancelled = true;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents were already acted on in onStartCommand and are queued only to keep the
        // start bookkeeping intact.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        sourceUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String filePath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptedMimetypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true when the extra is absent.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        // A null source URI is still passed on, so the ERROR broadcast can carry a null from_url.
        if (sourceUri == null || filePath == null) {
            broadcastError(sourceUri, getString(R.string.error_invalid_parameters), intent);
        } else {
            File downloadedFile = downloadFile(sourceUri, filePath, acceptHeader, unacceptedMimetypes, overwrite, intent);
            // Cancellation is checked first, so a cancelled download reports CANCELLED even if a
            // file was returned. A null result here comes from the IOException path in
            // downloadFile, which has already broadcast ERROR.
            if (cancelled) {
                broadcastCancelled(sourceUri, intent);
            } else if (downloadedFile != null) {
                broadcastDownloaded(sourceUri, downloadedFile.getAbsolutePath(), intent);
            }
        }
    }

    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        if (fromUri == null || toPath == null) {
            return null;
        }

        File toFile = new File(toPath);
        // For a directory target, the file name is guessed from the URL. If no name can be
        // guessed, IllegalArgumentException is thrown and is not caught by the IOException
        // handler.
        if (toFile.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }

            toFile = new File(toFile, filename);
        }

        // With overwrite off and the file present, the existing file is returned at once: no
        // network access and no DOWNLOADING broadcast, but onHandleIntent still sends DOWNLOADED.
        if (!overwrite && toFile.exists()) {
            return toFile;
        }

        WifiManager.WifiLock wifiLock = null;
        try {
            // The Wi-Fi lock keeps the radio awake for the length of the transfer and is released
            // in the finally block.
            wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
            if (wifiLock != null) {
                // Not reference counted, so the single release in finally frees it whatever
                // happened.
                wifiLock.setReferenceCounted(false);
                try {
                    // A failed acquire is only logged; the download goes ahead without the lock.
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            String toPathWithFilename = toFile.getAbsolutePath();
            // DOWNLOADING carries the resolved path, including a guessed file name.
            broadcastDownloading(fromUri, toPathWithFilename, intent);

            // The reporter gets a copy of the request so its progress broadcasts carry the same
            // extras.
            ProgressReporter progressReporter = activeReporter = new ProgressReporter(fromUri, new Intent(intent));

            if (fromUri == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }

            // HttpUtils receives 30000 and 60000 as its two timeout arguments.
            final HttpURLConnection conn = HttpUtils.openConnection(fromUri, acceptHeader, null,
                    30 * 1000, 60 * 1000);
            if (conn != null) {
                // A rejected content type is raised as FileNotFoundException, an IOException, so
                // it ends in the ERROR broadcast below with that message.
                if (unacceptableMimeTypes != null && HttpUtils.isUnacceptableContentType(conn, unacceptableMimeTypes)) {
                    throw new FileNotFoundException("Unacceptable content-type.");
                }

                HttpUtils.download(conn, toFile, progressReporter);
            }

            return toFile;
        } catch (IOException e) {
            e.printStackTrace();
            // The exception message becomes error_message and may be null.
            broadcastError(fromUri, e.getMessage(), intent);
        } finally {
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return null;
    }

    private void broadcastDownloaded(String uri, String toPath, Intent originalIntent) {
        final String DOWNLOADED = BROADCAST_DOWNLOADED;

        Intent intent = new Intent();
        intent.setAction(DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Original extras are copied first, so the from_url and to_path values put afterwards
        // replace any same-keyed extras from the request.
        if (originalIntent != null && originalIntent.getExtras() != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, toPath);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String uri, String toPath, Intent originalIntent) {
        final String DOWNLOADING = BROADCAST_DOWNLOADING;

        Intent intent = new Intent();
        intent.setAction(DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null && originalIntent.getExtras() != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, toPath);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastCancelled(String uri, Intent originalIntent) {
        final String CANCELLED = BROADCAST_CANCELLED;

        Intent intent = new Intent();
        intent.setAction(CANCELLED);
        // CANCELLED carries only from_url on top of the request's extras.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null && originalIntent.getExtras() != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, uri);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String uri, String errorMessage, Intent originalIntent) {
        final String ERROR = BROADCAST_ERROR;

        Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // error_message is added after the copied extras, so it wins over any same-keyed extra
        // from the request.
        if (originalIntent != null && originalIntent.getExtras() != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastProgress(String uri, long progressBytes, long totalBytes, Intent originalIntent) {
        final String PROGRESS = BROADCAST_PROGRESS;

        Intent intent = new Intent();
        // Each call builds a fresh intent, so each progress step is a separate broadcast with the
        // latest byte counts.
        intent.setAction(PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null && originalIntent.getExtras() != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(FileDownloader.EXTRA_FROM_URI, uri);
        intent.putExtra(FileDownloader.EXTRA_PROGRESS_BYTES, progressBytes);
        intent.putExtra(FileDownloader.EXTRA_TOTAL_BYTES, totalBytes);

        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is passed straight to the superclass.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // Examples for a cancel naming the current URI: a running download stamped 200 is
                // kept alive by a cancel stamped 150 and stopped by one stamped 250. A 0 on either
                // side skips the time test.
                boolean doCancel = true;
                // A request without a source URI always cancels
                if (fromUri != null) {
                    // Take timestamp into account if it is available
                    if (timestamp != 0 && this.timestamp != 0 && timestamp < this.timestamp) {
                        doCancel = false;
                    }
                    // Don't cancel if the source URI doesn't match the one we're working on
                    if (fromUri.length() == 0 || !fromUri.equals(sourceUri)) {
                        doCancel = false;
                    }
                }
                if (doCancel) {
                    cancelled = true;

                    if (activeReporter != null) {
                        activeReporter.cancelled = true;
                    }

                    // The broadcast uses the URI actually running, not the one in the cancel
                    // request, which may be absent.
                    broadcastCancelled(sourceUri, intent);
                    // stopSelf leads to onDestroy, which sets the same flags again.
                    stopSelf();
                }
            }
        }

        // The cancel intent still goes to the superclass and is queued so the stop bookkeeping
        // stays intact; onHandleIntent skips it without touching the active download state.
        return super.onStartCommand(intent, flags, startId);
    }
}
