/*
 * Loads, expands and saves a playlist in the background, each request arriving as an Intent whose
 * action picks the work. IntentService runs onHandleIntent for one intent at a time on a worker
 * thread, while onStartCommand runs on the main thread, so CANCEL acts at once through the
 * volatile cancelled, loader and expander fields. Every step records a PlaylistStatus in a field
 * and in private SharedPreferences, which the static helpers read back, and LOAD, EXPAND and SAVE
 * report their outcome as a local broadcast. The playlist lives in a static field: LOAD and EXPAND
 * replace it on success, and EXPAND and SAVE work on it.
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

public class Radio85995_PlaylistManager extends IntentService {
    /**
     * Actions that onHandleIntent dispatches on; CANCEL is acted on in onStartCommand and does
     * nothing once it reaches the queue.
     */
    private static final String ACTION_CANCEL = "com.mivorio.dev396765.app388447.Radio85995.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.mivorio.dev396765.app388447.Radio85995.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.mivorio.dev396765.app388447.Radio85995.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev396765.app388447.Radio85995.PlaylistManager.action.SAVE";
    /**
     * Outcome broadcasts sent through LocalBroadcastManager; the sending code adds filename,
     * playlist id or status extras as each case knows them.
     */
    private static final String BROADCAST_ERROR = "com.mivorio.dev396765.app388447.Radio85995.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev396765.app388447.Radio85995.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev396765.app388447.Radio85995.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev396765.app388447.Radio85995.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev396765.app388447.Radio85995.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app388447.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = "com.mivorio.dev396765.app388447.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app388447.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLIS = "com.mivorio.dev396765.app388447.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app388447.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app388447.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev396765.app388447.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app388447.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app388447.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PREFIX = "com.mivorio.dev396765.app388447.Radio85995.PlaylistManager.";
    /**
     * The last status name is stored under this file and key, so static callers can query it
     * without holding the service instance.
     */
    private static final String PREFS_NAME = "com.mivorio.dev396765.app388447.Radio85995.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    /**
     * Process-wide playlist shared with callers through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * The work objects of the running request, kept in fields so onStartCommand and onDestroy can
     * cancel them mid-run.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Mirrors the stored preference; setStatus keeps the two in step.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio85995_PlaylistManager() {
        super("Radio85995_PlaylistManager");
    }

    /**
     * Builds a LOAD request with a max age of 0, which loadPlaylist treats as no age limit, so a
     * stored playlist of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio85995_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLIS, 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist, or null when the loader was cancelled or failed, or the file is
     * stale, missing or unreadable; a cancelled or failed loader changes no status, so LOADING
     * stays in place.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.loader == null) {
            return null;
        }
        try {
            // The time is taken before loading, so the age is measured from the start of the
            // request.
            long now = System.currentTimeMillis();
            this.loader.load(this, filename);
            if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                long age = now - this.loader.timestamp;
                // A positive limit rejects files older than it or stamped in the future; with one
                // day (86400000) and a timestamp two days back, age is 172800000, so the status
                // becomes STALE and null is returned.
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = this.loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
            return playlist;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e2) {
            e2.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been written; Enum.valueOf throws
     * IllegalArgumentException if the stored name matches no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and an
     * error broadcast; success returns early after SAVED and a saved broadcast, skipping that
     * error path.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Field and preference are updated together, so broadcasts that read status.name() and
     * components that read the preference see the same value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatusPref(PREF_STATUS, status);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit() writes synchronously, so the status is stored before the worker goes on to
     * broadcast.
     */
    private void writeStatusPref(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status, so setStatus must run first; filename and playlist
     * id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the stored preference, not the field, so any component with a
     * ContextWrapper can use them.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any request runs, since every outcome is sent through this manager.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // An unfinished load is cancelled when the service is torn down, but not while SAVING,
        // because the same loader field also performs saves.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Resources resources;
        // A null intent is ignored, and an unknown action falls through every branch and does
        // nothing.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first so isLoadingOrExpanding reports true while the file is
                // read.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is one day (86400000 ms); createLoadIntent always
                // passes 0 instead.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation outranks the load result: the service flag, a cancelled loader
                    // or a cancelled expander each lead to CANCELLED_LOADING and an error
                    // broadcast rather than a loaded or not-loaded one.
                    if (!this.cancelled && (this.loader == null || !this.loader.isCancelled())) {
                        if (this.expander == null || !this.expander.isCancelled()) {
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory("android.intent.category.DEFAULT");
                                // The static playlist changes only on success, so a failed load
                                // leaves the previous one for a later EXPAND or SAVE.
                                currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                this.broadcastManager.sendBroadcast(broadcast);
                            } else {
                                Intent broadcast2 = new Intent();
                                broadcast2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                                broadcast2.addCategory("android.intent.category.DEFAULT");
                                // The status extra lets receivers tell STALE or NOT_FOUND from
                                // ERROR_LOADING, or from LOADING when the loader failed.
                                broadcast2.putExtra(EXTRA_STATUS, this.status.name());
                                broadcast2.putExtra(EXTRA_FILENAME, filename);
                                this.broadcastManager.sendBroadcast(broadcast2);
                            }
                            return;
                        }
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Reached for a null or empty filename.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion needs a playlist already in currentPlaylist from a prior LOAD or
                // setCurrentPlaylist; without one it ends in ERROR_EXPANDING with no ids in the
                // broadcast.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist loadedPlaylist = currentPlaylist;
                if (loadedPlaylist != null) {
                    String playlistId = loadedPlaylist.id;
                    // A missing resource-id extra defaults to 0, which Resources.getStringArray
                    // rejects with NotFoundException, so callers must pass all four ids.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename2 = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving follows only when the flag is set and the filename is not empty; a
                    // null filename still passes this test and then fails in savePlaylist with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename2) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist;
                    // A cancel that arrived before expansion began is reported without building
                    // anything.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    } else if (loadedPlaylist == null || (resources = getResources()) == null) {
                        expandedPlaylist = null;
                    } else {
                        // The loaded playlist's title, category, description and image URL are
                        // copied onto the expander before it builds the expanded playlist from the
                        // four resource arrays.
                        this.expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
                        if (this.expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            Playlist.PlaylistExpander playlistExpander = this.expander;
                            playlistExpander.title = loadedPlaylist.title;
                            playlistExpander.category = loadedPlaylist.category;
                            playlistExpander.description = loadedPlaylist.description;
                            playlistExpander.imageUrl = loadedPlaylist.imageUrl;
                            expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                        } else {
                            expandedPlaylist = null;
                        }
                    }
                    // A cancel during expansion outranks any playlist the builder returned.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(loadedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcast3 = new Intent();
                            broadcast3.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast3.addCategory("android.intent.category.DEFAULT");
                            // The expanded playlist replaces the loaded one, so a later SAVE
                            // writes the expanded version.
                            currentPlaylist = expandedPlaylist;
                            broadcast3.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            this.broadcastManager.sendBroadcast(broadcast3);
                        }
                        if (saveAfterExpanding) {
                            // Saving runs inside this request, so its SAVING and then SAVED or
                            // ERROR_SAVING status overwrites EXPANDED.
                            savePlaylist(expandedPlaylist, filename2);
                            return;
                        }
                        return;
                    }
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds at this moment; when it is null,
                // savePlaylist reports ERROR_SAVING.
                Playlist loadedPlaylist2 = currentPlaylist;
                String filename3 = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(loadedPlaylist2, filename3);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so it reaches work already running
        // on the worker: it sets the cancel flag, cancels the current loader and expander, then
        // asks the service to stop.
        if (intent != null && "com.mivorio.dev396765.app388447.Radio85995.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        // Every intent, CANCEL included, is still passed to IntentService, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
