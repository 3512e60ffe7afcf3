/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Each step records a PlaylistStatus twice: in a
 * volatile field and in a private SharedPreferences file. The stored copy lets the static checks
 * read progress from any context without a service instance. The resulting playlist is kept in a
 * static field: a load sets it, an expand reads and replaces it, and a save writes it out. A
 * cancel request is caught in onStartCommand on the main thread before it is queued, and it sets
 * flags that the worker checks after loading or expanding.
 */
package com.mivorio.dev396765.app388447;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio164200_PlaylistManager extends IntentService {
    // Actions
    private static final String ACTION_LOAD = "com.mivorio.dev396765.app388447.Radio164200.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev396765.app388447.Radio164200.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev396765.app388447.Radio164200.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev396765.app388447.Radio164200.PlaylistManager.action.CANCEL";

    // Broadcasts
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev396765.app388447.Radio164200.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev396765.app388447.Radio164200.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev396765.app388447.Radio164200.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev396765.app388447.Radio164200.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev396765.app388447.Radio164200.PlaylistManager.broadcast.ERROR";

    // Extras
    private static final String EXTRA_FILENAME = "com.mivorio.dev396765.app388447.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app388447.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app388447.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev396765.app388447.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app388447.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app388447.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app388447.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app388447.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app388447.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Name of the SharedPreferences file that holds the status. Every action and broadcast string
     * above begins with this name plus a dot, but the extra keys do not.
     */
    static final String PREFS_FILENAME = "com.mivorio.dev396765.app388447.Radio164200.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static, so it outlives each service instance and is shared with callers of the static
     * accessors. The worker thread replaces it only after a fresh load or a successful expand.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onHandleIntent changes it on the worker thread while onDestroy reads it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load and by each save. The main thread marks it CANCELLED from
     * onStartCommand and onDestroy.
     */
    private volatile Playlist.PlaylistLoader fileLoader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by a cancel request and never reset in this class. Any load or expand that this instance
     * handles afterwards is treated as cancelled; save requests do not check it.
     */
    private volatile boolean cancelled;

    public Radio164200_PlaylistManager() {
        super("Radio164200_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns UNKNOWN when the prefs hold no STATUS key, for example before any request has run.
     */
    static PlaylistStatus readStatus(ContextWrapper appContext) {
        PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences playlistManagerPrefs = appContext.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
        if (playlistManagerPrefs != null && playlistManagerPrefs.contains(PREF_STATUS)) {
            String prefStatus = playlistManagerPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            readStatus = PlaylistStatus.valueOf(prefStatus);
        }
        return readStatus;
    }

    /**
     * A max age of 0 turns off the freshness check in loadPlaylist, so the file is accepted
     * however old it is.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Radio164200_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * These checks read the stored status, not the field, so they see the last status written by
     * any instance of the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper appContext) {
        final PlaylistStatus playlistStatus = Radio164200_PlaylistManager.readStatus(appContext);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper appContext) {
        final PlaylistStatus playlistStatus = Radio164200_PlaylistManager.readStatus(appContext);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper appContext) {
        final PlaylistStatus playlistStatus = Radio164200_PlaylistManager.readStatus(appContext);
        return playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * For example, the result is PREFS_FILENAME followed by ".", which ACTION_LOAD and
     * BROADCAST_ERROR both start with.
     */
    public static String getActionPrefix() {
        return PREFS_FILENAME + ".";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any loading or expanding
        // However, cannot cancel saving
        if (status != PlaylistStatus.SAVING) {
            if (fileLoader != null && (fileLoader.isRunning() || fileLoader.isPending())) {
                fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                // Don't wait for loader to finish
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Check if this is a cancel request
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // Cancel loader. Don't wait for it to finish
                if (fileLoader != null) {
                    fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                // Cancel expander
                if (expander != null) {
                    expander.cancel();
                }
                // Tell service to stop
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no max-age extra this defaults to one day: 24*60*60*1000 = 86,400,000 ms.
                // Intents from createLoadIntent always carry 0.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                // A missing or empty filename fails at once with ERROR_LOADING, before any loader
                // is created.
                if (filename == null || "".equals(filename)) {
                    // Filename is null or empty
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // loadPlaylist sets its own status and returns null unless the file loaded and
                    // was fresh enough.
                    final Playlist newPlaylist = loadPlaylist(filename, maxAgeMillisecs);

                    // Bail out if the service, the loader or the expander was cancelled
                    if (!cancelled && (fileLoader == null || !fileLoader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        // Playlist loaded?
                        if (newPlaylist != null) {
                            if (newPlaylist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // The shared playlist is replaced only by a fresh, uncancelled
                                // load, and before listeners are told.
                                currentPlaylist = newPlaylist;

                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // No playlist was loaded
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
                            // apart. It still reads LOADING if the loader failed or was cancelled
                            // without throwing.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // A cancel overrides the status set by loadPlaylist and drops any playlist
                        // it returned, leaving currentPlaylist unchanged.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist newPlaylist = null;
                // Read once, so the whole expansion works on one playlist even if
                // setCurrentPlaylist runs meanwhile.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // Each resource id defaults to 0 when its extra is missing. The ids name
                    // string arrays in the app's resources.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Needs both the flag and a filename that is not empty. A null filename passes
                    // this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before this request started stops it before any
                    // expander is built.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander starts from the playlist's id and title and carries
                            // over its current index, repeat mode and shuffle mode.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.currentIndex = playlist.currentIndex;
                                expander.repeatMode = playlist.repeatMode;
                                expander.shuffleMode = playlist.shuffleMode;
                                expander.currentIndex = playlist.currentIndex;

                                // A cancel from the main thread while expand runs is caught by the
                                // isCancelled check below, which wins over any result.
                                newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Bail out if the expander was cancelled
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        // Expanded the current playlist
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the playlist as it was before expanding;
                        // currentPlaylist is replaced only after this call.
                        AudioService.onPlaylistExpanded(playlist);
                        if (newPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = newPlaylist;

                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs in this same request, so SAVED or ERROR_SAVING follows
                        // EXPANDED before the next queued intent is handled.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No current playlist exists, so the error broadcast carries neither a
                    // filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current when this request runs, which may be one
                // expanded by an earlier queued request.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Ignore, handled in onStartCommand()
            }
        }
    }

    /**
     * The loader is stored in fileLoader before loading so that a cancel can reach it mid-load. A
     * playlist is returned only when the status becomes FRESH; every other outcome returns null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist newPlaylist = null;
        fileLoader = new Playlist.PlaylistLoader();
        if (fileLoader != null) {
            try {
                // Age is measured from just before the load. With a max age of 86,400,000 and a
                // file timestamp 90,000,000 ms earlier, the age is over the limit, so the status
                // is STALE and null is returned.
                long now = System.currentTimeMillis();
                fileLoader.load(this, filename);
                // A cancelled or failed load sets no status here, leaving LOADING in place.
                if (!fileLoader.isCancelled() && !fileLoader.hasFailed()) {
                    // Fresh enough to load?
                    final long fileLastModified = fileLoader.timestamp;
                    final long age = now - fileLastModified;
                    // A negative age, meaning a timestamp later than now, also counts as STALE
                    // unless the max age is 0 or less.
                    if (maxAgeMillisecs <= 0 || age >= 0 && age <= maxAgeMillisecs) {
                        newPlaylist = fileLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(newPlaylist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }

    private void savePlaylist(Playlist newPlaylist, String filename) {
        // A missing playlist or filename reports ERROR_SAVING and opens no file.
        if (newPlaylist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Saving replaces fileLoader with a loader that wraps the playlist. While status is
            // SAVING, onDestroy leaves it alone.
            fileLoader = new Playlist.PlaylistLoader(newPlaylist);
            if (fileLoader != null) {
                try {
                    fileLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Keeps the field and the stored copy in step. The field feeds EXTRA_STATUS in broadcasts, and
     * the stored copy feeds the static checks.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        putStatus(PREF_STATUS, newStatus);
    }

    private void putStatus(String name, PlaylistStatus value) {
        final SharedPreferences playlistManagerPrefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
        if (playlistManagerPrefs != null) {
            SharedPreferences.Editor editor = playlistManagerPrefs.edit();
            if (editor != null) {
                editor.putString(name, value.name());
                // commit writes synchronously on the worker thread, so the stored status is in
                // place before the broadcast that follows each setStatus.
                editor.commit();
            }
        }
    }

    /**
     * All failures and cancels share this one action, and receivers tell them apart by
     * EXTRA_STATUS. Filename and playlist id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent only after save returned without an IOException.
     */
    private void broadcastPlaylistSaved(String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
