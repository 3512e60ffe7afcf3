/*
 * Background service that runs three jobs, one queued intent at a time on the IntentService worker
 * thread: loading a playlist file, expanding the loaded playlist with tracks from string-array
 * resources, and saving a playlist. Results reach other components as local broadcasts, while the
 * playlist itself is handed over in-process through the static loadedPlaylist. A successful load
 * or expand replaces loadedPlaylist, and ACTION_SAVE writes it out. Each step records a
 * PlaylistStatus both in a volatile field and under the STATUS key of private SharedPreferences,
 * so the static status checks work from any context. ACTION_CANCEL is caught on the main thread in
 * onStartCommand, which sets the cancelled flag, cancels the current loader and expander, and
 * stops the service.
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

/**
 * An {@link IntentService} subclass that loads, expands and saves a playlist.
 */
public class Radio91748_PlaylistManager extends IntentService {

    /**
     * Jobs dispatched by onHandleIntent; intents with these actions are queued and handled
     * strictly in arrival order.
     */
    static final String ACTION_LOAD = "com.mivorio.dev396765.app388447.Radio91748.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.mivorio.dev396765.app388447.Radio91748.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.mivorio.dev396765.app388447.Radio91748.PlaylistManager.action.SAVE";

    /**
     * Actions of the local broadcasts sent back to in-process receivers. Each carries
     * CATEGORY_DEFAULT, and only the error and not-loaded broadcasts also carry the status name
     * under EXTRA_STATUS.
     */
    static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev396765.app388447.Radio91748.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_ERROR = "com.mivorio.dev396765.app388447.Radio91748.PlaylistManager.broadcast.ERROR";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev396765.app388447.Radio91748.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev396765.app388447.Radio91748.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev396765.app388447.Radio91748.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Acted on at once in onStartCommand; the same intent still reaches onHandleIntent through the
     * queue, which ignores it.
     */
    static final String ACTION_CANCEL = "com.mivorio.dev396765.app388447.Radio91748.PlaylistManager.action.CANCEL";

    static final String EXTRA_FILENAME = "com.mivorio.dev396765.app388447.PlaylistManager.extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app388447.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app388447.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = "com.mivorio.dev396765.app388447.PlaylistManager.extra.STATUS";
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app388447.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app388447.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app388447.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app388447.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app388447.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Name of the private SharedPreferences file that holds the STATUS key written by setStatus
     * and read by readStatus.
     */
    static final String PREFS_NAME = "com.mivorio.dev396765.app388447.Radio91748.PlaylistManager";

    /**
     * Returns the preferences name followed by a dot, e.g. PREFS_NAME + "." for building keys
     * under this service's name.
     */
    public static String getPrefix() {
        return PREFS_NAME + '.';
    }

    /**
     * These fields are shared by the main thread (onStartCommand, onDestroy) and the worker thread
     * (onHandleIntent), hence volatile. cancelled is never cleared, so it only starts false again
     * in a new service instance.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds whichever loader ran last; savePlaylist also stores its saver here, so while SAVING
     * this field refers to the save in progress.
     */
    private volatile Playlist.PlaylistLoader playlistIo;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private LocalBroadcastManager broadcastManager;

    /**
     * Static so it outlives a service instance; it is set by a successful load or expand and by
     * setLoadedPlaylist, and it is read by ACTION_EXPAND, ACTION_SAVE and getLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;

    /**
     * Creates an intent that starts this service to load the playlist from the given file.
     *
     * @see IntentService
     */
    static Intent createLoadIntent (Context context, String filename) {
        Intent intent = new Intent(Radio91748_PlaylistManager.ACTION_LOAD);
        // An explicit component is set so the intent starts this service rather than being
        // resolved by action alone.
        intent.setClass(context, Radio91748_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // Max age 0: the age of the file is not checked
        return intent;
    }

    public Radio91748_PlaylistManager() {
        super("Radio91748_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created before any intent is handled, because onCreate runs before the first
        // onStartCommand; every broadcast helper dereferences it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While SAVING, playlistIo refers to the saver built in savePlaylist, so the loader-cancel
        // step is skipped and a save in progress is not marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistIo != null &&
                    (playlistIo.isRunning() || playlistIo.isPending())) {
                playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (playlistExpander != null &&
                (playlistExpander.isRunning() ||
                playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the limit is 1000 * 60 * 60 * 24 = 86,400,000 ms, one
                // day; createLoadIntent passes 0, which turns the age check off.
                final long playlistFileMaxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24);
                // A null or empty filename fails at once with an error broadcast, without touching
                // the loader.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    // Returns null when the file is stale, missing, unreadable, failed or
                    // cancelled; the reason is left in status for the broadcasts below.
                    final Playlist savedPlaylist = loadPlaylist(filename, playlistFileMaxAgeMillisecs);

                    // Don't send if stopping/stopped
                    if (cancelled ||
                            (playlistIo != null && playlistIo.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        // broadcastPlaylistLoaded also stores the playlist in loadedPlaylist
                        // before sending.
                        if (savedPlaylist != null) {
                            broadcastPlaylistLoaded(savedPlaylist, filename);
                        }
                        else {
                            // Sent for a null result; EXTRA_STATUS tells receivers whether it was
                            // STALE, NOT_FOUND, ERROR_LOADING or another status.
                            broadcastPlaylistNotLoaded(filename);
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Takes a local copy of the static so the whole expansion works on one playlist
                // even if setLoadedPlaylist is called meanwhile.
                Playlist unexpandedPlaylist = loadedPlaylist;
                Playlist expandedPlaylist = null;
                String unexpandedPlaylistId = null;

                if (unexpandedPlaylist != null) {
                    unexpandedPlaylistId = unexpandedPlaylist.id;

                    // All four resource ids must be supplied; with the default 0,
                    // Resources.getStringArray throws Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // True only when the flag is set and the filename is not ""; a null filename
                    // passes this test, but savePlaylist then rejects it and broadcasts
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before this job started ends it here, before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                        return;
                    }
                    else if (unexpandedPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Instantiate the expander...
                            playlistExpander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
                            if (playlistExpander != null) {
                                // Get the track info
                                String[] resFiles = resources.getStringArray(filesResId);
                                String[] resTitles = resources.getStringArray(titlesResId);
                                String[] resDescriptions = resources.getStringArray(descriptionsResId);
                                String[] resTrackTypes = resources.getStringArray(trackTypesResId);

                                // Add the metadata loaded from the unexpanded playlist
                                playlistExpander.creator = unexpandedPlaylist.creator;
                                playlistExpander.info = unexpandedPlaylist.info;
                                playlistExpander.annotation = unexpandedPlaylist.annotation;
                                playlistExpander.image = unexpandedPlaylist.image;

                                expandedPlaylist = playlistExpander.expand(resFiles, resTitles, resDescriptions, resTrackTypes).build();
                            }
                        }
                    }
                    // Checked before the result so that an expansion cancelled midway is reported
                    // as CANCELLED_EXPANDING and not broadcast as expanded.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        // Cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylistId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(unexpandedPlaylist);
                        // This replaces loadedPlaylist with the expanded playlist, so the optional
                        // save below and any later ACTION_SAVE write the expanded version.
                        broadcastPlaylistExpanded(expandedPlaylist);

                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, unexpandedPlaylistId);
                    }
                }
                else {
                    // Expansion needs a playlist already loaded into the static field; without
                    // one, the error broadcast carries neither filename nor playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever loadedPlaylist holds at this point, whether it came from a load,
                // an expand or setLoadedPlaylist.
                savePlaylist(loadedPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Do nothing
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Runs on the main thread before the intent is queued, so a long load or expansion on
            // the worker thread sees the cancel straight away through the volatile fields.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (playlistIo != null) playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistExpander != null) playlistExpander.cancel();

                stopSelf();
            }
        }
        // The cancel intent is still queued through the superclass.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long playlistFileMaxAgeMillisecs) {
        // A new loader is stored before loading starts, so a cancel from the main thread reaches
        // the loader now running.
        playlistIo = new Playlist.PlaylistLoader();

        Playlist savedPlaylist = null;
        if (playlistIo != null) {
            // Load the playlist in the thread
            try {
                // The clock is read before the load, so the time spent loading does not count
                // toward the file's age.
                long currentDateMillisecs = System.currentTimeMillis();
                playlistIo.load(this, filename);
                if (!playlistIo.isCancelled()) {
                    if (!playlistIo.hasFailed()) {
                        long playlistAgeMillisecs = currentDateMillisecs - playlistIo.timestamp;
                        // Example with a one-day limit of 86,400,000 ms: a file stamped 2 hours
                        // ago has an age of 7,200,000 and is FRESH; a timestamp in the future
                        // gives a negative age and is STALE.
                        if (playlistFileMaxAgeMillisecs <= 0 ||
                                (playlistAgeMillisecs >= 0 && playlistAgeMillisecs <= playlistFileMaxAgeMillisecs)) {
                            savedPlaylist = playlistIo.getPlaylist(this);

                            setStatus(PlaylistStatus.FRESH);
                            AudioService.onPlaylistLoaded(savedPlaylist);
                        } else {
                            setStatus(PlaylistStatus.STALE);
                        }
                    }
                }
            }
            catch (FileNotFoundException fnfe) {
                // A missing file is kept apart from other I/O errors so receivers can tell the two
                // cases apart by status.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return savedPlaylist;
    }

    /**
     * Writes the playlist and broadcasts PLAYLIST_SAVED. A null playlist, a null or empty
     * filename, or an IOException falls through to ERROR_SAVING and an error broadcast carrying
     * the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null &&
                filename != null &&
                !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistIo = new Playlist.PlaylistLoader(playlist);
            if (playlistIo != null) {
                try {
                    playlistIo.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the in-memory status and the persisted copy in step; the persisted copy lets other
     * components read the state through readStatus without holding this service.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = this.getSharedPreferences(Radio91748_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously on this worker thread, so the status is on disk
                // before the broadcast that follows it.
                editor.commit();
            }
        }
    }

    /**
     * Static accessors used by receivers of the loaded and expanded broadcasts, which carry only
     * ids, to reach the playlist in-process.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    private void broadcastError (String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status set just before this call, such as ERROR_LOADING, CANCELLED_LOADING
        // or CANCELLED_EXPANDING.
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }
    private void broadcastPlaylistNotLoaded (String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded (Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // Instant access in-process
            loadedPlaylist = playlist;

            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * These checks read the persisted status rather than the instance field, so they work without
     * a running service instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING also counts as loading here.
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.SAVING ||
        status == PlaylistStatus.EXPANDING;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(Radio91748_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null &&
                prefs.contains("STATUS")) {
            // PlaylistStatus.valueOf throws IllegalArgumentException if the stored name matches no
            // enum constant; an absent key gives UNKNOWN.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    private void broadcastPlaylistExpanded (Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // Instant access in-process
            loadedPlaylist = playlist;

            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved (String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }
}
