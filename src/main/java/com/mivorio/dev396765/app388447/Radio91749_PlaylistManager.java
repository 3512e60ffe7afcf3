/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread. Each
 * outcome is reported twice: as a PlaylistStatus, kept in a volatile field and in private
 * SharedPreferences, and as a local broadcast whose action starts with getActionPrefix().
 * onHandleIntent picks the job by action: LOAD goes through loadPlaylist, EXPAND rebuilds the
 * current playlist from four string-array resources with a PlaylistExpander, and SAVE writes it
 * out through savePlaylist. The static currentPlaylist is the state shared between jobs: LOAD and
 * EXPAND replace it on success, and EXPAND and SAVE read it, so a successful LOAD or a
 * setCurrentPlaylist call must come first. CANCEL is acted on in onStartCommand on the main
 * thread, which flags the running loader or expander while the worker is still busy.
 */
package com.mivorio.dev396765.app388447;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio91749_PlaylistManager extends IntentService
{
    /**
     * Shared by every instance and by the static accessors; it is set only after a successful load
     * or expand, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    // -- Constants --
    private static final String PREFS_NAME = "com.mivorio.dev396765.app388447.Radio91749.PlaylistManager";
    /**
     * Key under which setStatus stores the enum constant's name in the PREFS_NAME preferences
     * file.
     */
    private static final String PREF_STATUS = "STATUS";

    // -- Actions --
    private static final String ACTION_LOAD = "com.mivorio.dev396765.app388447.Radio91749.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev396765.app388447.Radio91749.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev396765.app388447.Radio91749.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev396765.app388447.Radio91749.PlaylistManager.action.CANCEL";

    // -- Extras --
    private static final String EXTRA_FILENAME = "com.mivorio.dev396765.app388447.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app388447.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev396765.app388447.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app388447.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app388447.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app388447.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app388447.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app388447.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app388447.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // -- Object variables --
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * loader and expander are written on the worker thread and read by onStartCommand and
     * onDestroy on the main thread, hence volatile; each load or save replaces the loader, so only
     * the latest one can be cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the last value written to preferences; broadcasts copy its name, so setStatus must
     * run before any broadcast that reports it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never reset on this instance, so later LOAD jobs end as
     * CANCELLED_LOADING and later EXPAND jobs with a current playlist end as CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;

    /** Used to name the worker thread, important only for debugging. */
    public Radio91749_PlaylistManager() {
        super("Radio91749_PlaylistManager");
    }

    // -- Methods --

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD",
                null, context, com.mivorio.dev396765.app388447.Radio91749_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads a playlist file. If the playlist is too old, then the playlist is
     * not loaded
     *
     * @param filename The playlist's filename.
     * @param maxAgeMillisecs the maximum age of the playlist. If the playlist is
     * older than this age then <code>null</code> will be returned.
     * If maxAge is <code>0</code> then the age does not matter.
     * @return <code>null</code> If a playlist could not loaded, if the age was
     * exceeded, or if the playlist file was too old, else the loaded playlist.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // startTime is taken before load, so the age is measured from when the request
                // began, not from when reading finished.
                long startTime = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed load sets no status here, so the caller's LOADING stays
                // stored and null is returned.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = (startTime - loader.timestamp);

                    // A limit of 0 or less accepts any age; otherwise the file timestamp must not
                    // lie after startTime and must be at most maxAgeMillisecs older. Example: with
                    // a limit of 86,400,000 and a timestamp 7,200,000 ms before startTime, age is
                    // 7,200,000 and the playlist is FRESH; a timestamp 90,000,000 ms earlier is
                    // STALE.
                    if (maxAgeMillisecs <= 0 ||
                            (age >= 0 && age <= maxAgeMillisecs)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told before onHandleIntent stores the playlist in
                        // currentPlaylist and broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // A missing file is NOT_FOUND; any other IOException becomes ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Writes theCurrentPlaylist through a PlaylistLoader that wraps it. A null playlist, a null or
     * empty filename, or an IOException all fall through to ERROR_SAVING plus an error broadcast;
     * only success returns early with SAVED and PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist theCurrentPlaylist, String filename) {
        if (theCurrentPlaylist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(theCurrentPlaylist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                // Broadcast an intent that the playlist has been saved
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every action string used here starts with this prefix; receivers register for prefix plus
     * "broadcast.ERROR", "broadcast.PLAYLIST_LOADED", "broadcast.PLAYLIST_NOT_LOADED",
     * "broadcast.PLAYLIST_EXPANDED" or "broadcast.PLAYLIST_SAVED".
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev396765.app388447.Radio91749.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts go through LocalBroadcastManager, so only receivers inside this app's process
        // get them.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread before the intent is queued for onHandleIntent, so a CANCEL takes
     * effect while a job is still running instead of waiting behind it. The CANCEL intent is still
     * passed to super, and it later reaches onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Determine if the action is a stop action
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping leads to onDestroy, which repeats the cancellation for any loader or
                // expander still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Updates the field and the preferences together; commit writes synchronously on the calling
     * worker thread.
     */
    private void setStatus(PlaylistStatus newValue) {
        status = newValue;
        putStatus(PREF_STATUS, newValue);
    }

    private void putStatus(String prefKey, PlaylistStatus value) {
        SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                // The enum name is stored, and getStatus parses it back with valueOf, so renaming
                // or removing a PlaylistStatus constant makes an already stored value throw
                // IllegalArgumentException there.
                editor.putString(prefKey, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the stored status rather than the field, so callers need only a Context, not the
     * service instance; with nothing stored it returns UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = wrapper.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains(PREF_STATUS)) {
            result = PlaylistStatus.valueOf(sharedPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Carries the status name as set just before the call, plus whichever of filename and playlist
     * ID is non-null: load and save errors pass the filename, expand errors pass the playlist ID.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    /**
     * These checks read the persisted status, so they reflect the last state the service wrote,
     * which stays stored after the service stops.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        return (getStatus(wrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status;

        status = getStatus(wrapper);
        return ((status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return ((status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onDestroy() {
        // If we're busy saving a file then DO NOT CANCEL IT!
        if ((status != PlaylistStatus.SAVING) && (loader != null)
                && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // The expander is cancelled even during a save; only the loader is spared then.
        if ((expander != null) && (expander.isRunning()
                || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents are handled one at a time on the worker thread, so jobs never overlap. The
        // loader, expander and cancelled fields can still change meanwhile through onStartCommand.
        Playlist playlist = null;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the limit defaults to one day: 1000 * 60 * 60 * 24 =
                // 86,400,000 ms.
                final long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);

                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMS);

                    // Cancellation is checked first, so a playlist loaded just before a CANCEL is
                    // not stored as current, and PLAYLIST_LOADED is not sent.
                    if (cancelled || ((loader != null && loader.isCancelled()))
                            || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            // Broadcast an intent that a playlist has been loaded.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored as current before the broadcast goes out, so receivers that
                            // call getCurrentPlaylist get the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Reached for NOT_FOUND, STALE and ERROR_LOADING, and for a silent loader
                        // failure, in which case the status sent still reads LOADING.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                boolean saveAfterExpanding = false;
                setStatus(PlaylistStatus.EXPANDING);
                Playlist thePlaylist = getCurrentPlaylist();
                if (thePlaylist != null) {
                    final String theCurrentPlaylistID = thePlaylist.id;
                    // Absent resource extras default to 0, which getStringArray cannot resolve, so
                    // callers must supply all four IDs.
                    final int filesResourceID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResourceID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResourceID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResourceID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns the save step off, but a missing one does not: null
                    // makes the check true, and savePlaylist then reports ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A CANCEL received before this job started ends it here, before any resources
                    // are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, thePlaylist.id);
                        return;
                    } else if (thePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the current playlist's id and title and
                            // then gets its mode, flags, options and extras copied, so the built
                            // playlist keeps these settings.
                            expander = new Playlist.PlaylistExpander(thePlaylist.id, thePlaylist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResourceID);
                                String[] titles = resources.getStringArray(titlesResourceID);
                                String[] descriptions = resources.getStringArray(descriptionsResourceID);
                                String[] trackTypes = resources.getStringArray(trackTypesResourceID);

                                expander.mode = thePlaylist.mode;
                                expander.flags = thePlaylist.flags;
                                expander.options = thePlaylist.options;
                                expander.extras = thePlaylist.extras;

                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, theCurrentPlaylistID);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(thePlaylist);

                        if (playlist != null) {
                            // Broadcast an intent that the playlist is expanded.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Saving runs only after the expanded playlist is current and broadcast,
                        // so SAVED follows EXPANDED in the stored status.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, theCurrentPlaylistID);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither a filename nor an ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Status reads SAVING from the start of the job, even when savePlaylist then
                // rejects a null playlist or filename and switches to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do.
            }
        }
    }

}
