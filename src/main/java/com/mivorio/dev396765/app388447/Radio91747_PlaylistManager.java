/*
 * Handles playlist load, expand and save requests one at a time on the IntentService worker
 * thread. Each step's PlaylistStatus is saved in private SharedPreferences, so readStatus,
 * isLoading, isExpanding and isBusy can report progress, and results go out through
 * LocalBroadcastManager. onHandleIntent dispatches on the action: LOAD goes through loadPlaylist,
 * EXPAND combines the static loadedPlaylist with resource string arrays through a PlaylistExpander
 * and may then save, and SAVE writes loadedPlaylist. CANCEL is acted on in onStartCommand, which
 * flags the running loader or expander through volatile fields; onDestroy does much the same.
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

public class Radio91747_PlaylistManager extends IntentService {

    // Prefix of the manager's actions and broadcasts.
    private static final String EXTRA_PREFIX = "com.mivorio.dev396765.app388447.Radio91747.PlaylistManager.";
    /**
     * Obtained in onCreate; every broadcast helper uses it, so none of them can run before
     * onCreate.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * SharedPreferences file holding the last status under PREFS_KEY_STATUS, stored as the enum
     * constant's name.
     */
    private static final String PREFS_NAME = "com.mivorio.dev396765.app388447.Radio91747.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";
    /**
     * Written on the main thread by onStartCommand and read by the worker thread in
     * onHandleIntent, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Loader of the current load or save, kept so that onStartCommand and onDestroy can mark it
     * CANCELLING from another thread; savePlaylist replaces it with a loader wrapping the playlist
     * being saved.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * In-memory copy of the last value passed to setStatus; broadcastError and the not-loaded
     * broadcast send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Expander of the current EXPAND request, kept so that onStartCommand and onDestroy can cancel
     * it from another thread.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Static, so the last loaded, expanded or set playlist is shared by every action and outlives
     * a single service instance within the process.
     */
    private static Playlist loadedPlaylist;

    public Radio91747_PlaylistManager() {
        super("Radio91747_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent for this service. A MAX_AGE of 0 disables the staleness check
     * in loadPlaylist, so any successfully read playlist is accepted whatever its timestamp.
     */
    static Intent createLoadIntent(final Context context, final String playlistFilename) {

        final Intent load = new Intent(ACTION_LOAD, null, context, Radio91747_PlaylistManager.class);

        load.putExtra(EXTRA_FILENAME, playlistFilename);
        load.putExtra(EXTRA_MAX_AGE, (long) 0);

        return(load);
    }


    // Playlist manager actions.
    private static final String ACTION_LOAD = EXTRA_PREFIX + "action.LOAD";
    private static final String EXTRA_FILENAME = "com.mivorio.dev396765.app388447.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE = "com.mivorio.dev396765.app388447.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Returns the playlist read from filename, or null when loading was cancelled, failed, found
     * the playlist too old or threw. The status then ends as FRESH, STALE, NOT_FOUND or
     * ERROR_LOADING, or stays LOADING when the loader reports cancelled or failed without
     * throwing.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {

        Playlist result = null;
        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {

            PlaylistStatus loadStatus;

            try {

                boolean ok;

                // Taken before load, so the time spent reading the file does not count towards the
                // playlist's age.
                long baseTime = System.currentTimeMillis();
                playlistLoader.load(Radio91747_PlaylistManager.this, filename);

                // ok ends up true when the loader was cancelled, or failing that, has failed; only
                // when neither holds is the playlist used.
                if (!(ok = playlistLoader.isCancelled())) {
                    ok = playlistLoader.hasFailed();
                }

                if (!ok) {

                    long timestamp = playlistLoader.timestamp;
                    long age = baseTime - timestamp;

                    // A maxAge of zero or less skips this check. Otherwise a future timestamp
                    // (negative age) or one older than maxAge is stale: with maxAge 86400000,
                    // baseTime 200000000 and timestamp 100000000, age is 100000000 and the
                    // playlist is rejected.
                    if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
                        setStatus(PlaylistStatus.STALE);
                        return(result);
                    }

                    result = playlistLoader.getPlaylist(Radio91747_PlaylistManager.this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told here, before onHandleIntent checks for cancellation.
                    AudioService.onPlaylistLoaded(result);
                }

                return(result);
            }
            catch (FileNotFoundException e) {
                loadStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e) {
                e.printStackTrace();
                loadStatus = PlaylistStatus.ERROR_LOADING;
            }

            setStatus(loadStatus);
        }

        return(result);
    }

    /**
     * Returns UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException for a stored
     * string that is not a PlaylistStatus name; putStatus only ever writes name() values.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {

        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = context.getSharedPreferences(Radio91747_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {

            if (prefs.contains(Radio91747_PlaylistManager.PREFS_KEY_STATUS)) {

                result = PlaylistStatus.valueOf(prefs.getString(Radio91747_PlaylistManager.PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return(result);
    }

    /**
     * Lets receivers build this service's broadcast action names, such as the prefix followed by
     * broadcast.PLAYLIST_LOADED.
     */
    public static String getExtraPrefix() {return(Radio91747_PlaylistManager.EXTRA_PREFIX);}

    /**
     * Replaces the shared playlist that EXPAND and SAVE act on.
     */
    static void setPlaylist(final Playlist playlistToLoad) {
        Radio91747_PlaylistManager.loadedPlaylist = playlistToLoad;
    }

    // Playlist manager actions.
    private static final String ACTION_SAVE = EXTRA_PREFIX + "action.SAVE";
    /**
     * Writes playlist to filename through a PlaylistLoader that wraps it. A null playlist or a
     * null or empty filename skips the write and goes straight to ERROR_SAVING with an error
     * broadcast. An IOException ends the same way, while success sets SAVED and broadcasts
     * PLAYLIST_SAVED.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {

        boolean ok;

        if ((playlist != null) && ((filename != null) && (!"".equals(filename)))) {
            PlaylistStatus saveStatus = PlaylistStatus.SAVING;
            setStatus(saveStatus);
            // Stored in the field so onStartCommand can reach it; onDestroy leaves it alone while
            // the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            ok = true;
        } else {
            ok = false;
        }

        if (ok) {

            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                ok = true;
                broadcastSaved(filename);
            }
            catch (IOException e) {
                e.printStackTrace();
                ok = false;
            }
        }

        if (!ok) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every status change goes through here, so the field and the stored preference stay equal.
     */
    private void setStatus(final PlaylistStatus statusToSet) {

        status = statusToSet;

        putStatus(PREFS_KEY_STATUS, status);
    }

    private void broadcastSaved(final String filename) {

        final Intent intent = new Intent();
        intent.setAction(EXTRA_PREFIX + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(final String key, final PlaylistStatus value) {

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs != null) {

            android.content.SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the new status is stored before setStatus
                // returns and the next step runs.
                editor.commit();
            }
        }
    }

    private static final String ACTION_CANCEL = EXTRA_PREFIX + "action.CANCEL";
    /**
     * Carries the current status name, so callers set the failing status first. The filename and
     * playlist ID extras are added only when non-null, which lets receivers tell load failures
     * apart from expand failures.
     */
    private void broadcastError(final String filename, final String playlistID) {

        final Intent intent = new Intent();
        intent.setAction(EXTRA_PREFIX + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistID != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }

        broadcastManager.sendBroadcast(intent);
    }

    private static final String EXTRA_STATUS = "com.mivorio.dev396765.app388447.PlaylistManager.extra.STATUS";
    static Playlist getPlaylist() {return(loadedPlaylist);}

    /**
     * Reads the persisted status rather than the instance field, so static callers need no service
     * instance.
     */
    static boolean isExpanding(final ContextWrapper context) {

        PlaylistStatus status = readStatus(context);
        boolean result = (status == PlaylistStatus.EXPANDING);
        return(result);
    }

    /**
     * LOADING and EXPANDING both count as loading.
     */
    static boolean isLoading(final ContextWrapper context) {

        PlaylistStatus status = readStatus(context);
        boolean result = ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
        return(result);
    }

    /**
     * SAVING and EXPANDING count as busy; LOADING does not.
     */
    static boolean isBusy(final ContextWrapper context) {

        PlaylistStatus status = readStatus(context);
        boolean result = ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
        return(result);
    }

    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app388447.PlaylistManager.extra.PLAYLIST_ID";
    private static final String ACTION_EXPAND = EXTRA_PREFIX + "action.EXPAND";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app388447.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app388447.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app388447.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app388447.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app388447.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    @Override
    public void onCreate() {

        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A loader that is saving is not cancelled, so a write in progress can finish; the
        // expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {

            if (playlistLoader != null) {

                if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLING;
                }
            }
        }

        if (playlistExpander != null) {

            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                // Set before the extras are read, so isLoading reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);

                // A missing or empty filename goes to ERROR_LOADING without creating a loader.
                if ((filename != null) && (!"".equals(filename))) {

                    Playlist loaded = loadPlaylist(filename, maxAge);

                    // Any of the three cancellation signals wins over a loaded result and reports
                    // CANCELLED_LOADING.
                    if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) ||
                            ((playlistExpander != null) && playlistExpander.isCancelled())) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (loaded != null) {

                        if (loaded != null) {

                            final Intent saved = new Intent();
                            saved.setAction(EXTRA_PREFIX + "broadcast.PLAYLIST_LOADED");
                            saved.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before broadcasting, so a receiver that calls getPlaylist
                            // sees the new playlist.
                            loadedPlaylist = loaded;
                            saved.putExtra(EXTRA_FILENAME, filename);
                            saved.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
                            broadcastManager.sendBroadcast(saved);
                        }
                    }
                    else {

                        final Intent notLoaded = new Intent();
                        notLoaded.setAction(EXTRA_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                        notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is whatever loadPlaylist left: STALE, NOT_FOUND,
                        // ERROR_LOADING, or LOADING if the loader was cancelled or failed without
                        // an exception.
                        notLoaded.putExtra(EXTRA_STATUS, status.name());
                        notLoaded.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoaded);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);
                // Expands whichever playlist was last loaded, expanded or set; with none, the else
                // branch reports ERROR_EXPANDING with neither a filename nor an ID.
                final Playlist toExpand = loadedPlaylist;

                if (toExpand != null) {

                    // Captured up front so error broadcasts carry the ID of the playlist being
                    // expanded.
                    final String playlistToExpandID = toExpand.id;
                    Playlist expanded = null;

                    // An absent extra reads as 0, which getStringArray cannot resolve to a
                    // resource.
                    final int filesResID = intent.getIntExtra(Radio91747_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    final int titlesResID = intent.getIntExtra(Radio91747_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    final int descrResID = intent.getIntExtra(Radio91747_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypeResID = intent.getIntExtra(Radio91747_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String saveAfterExpand = intent.getStringExtra(Radio91747_PlaylistManager.EXTRA_FILENAME);
                    // Saving needs the SAVE_AFTER_EXPANDING flag and a filename that is not empty.
                    // A null filename passes this test, but savePlaylist then reports
                    // ERROR_SAVING.
                    boolean save = !"".equals(saveAfterExpand);
                    save &= intent.getBooleanExtra(Radio91747_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before expansion started ends the request here,
                    // without expanding or saving.
                    if (cancelled) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, toExpand.id);
                        return;
                    }
                    else if (toExpand != null) {

                        final Resources resources = getResources();

                        if (resources != null) {

                            playlistExpander = new Playlist.PlaylistExpander(toExpand.id, toExpand.folder);

                            if (playlistExpander != null) {

                                final String[] files = resources.getStringArray(filesResID);
                                final String[] titles = resources.getStringArray(titlesResID);
                                final String[] descriptions = resources.getStringArray(descrResID);
                                final String[] trackTypes = resources.getStringArray(trackTypeResID);

                                final Playlist.PlaylistExpander expander = playlistExpander;
                                // The expander starts from the current playlist's entries; expand
                                // is then given the resource arrays, and build produces the new
                                // Playlist.
                                expander.files = toExpand.files;
                                expander.titles = toExpand.titles;
                                expander.descriptions = toExpand.descriptions;
                                expander.trackTypes = toExpand.trackTypes;

                                expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    boolean success = false;

                    // A cancelled expander takes precedence over a built result.
                    if ((playlistExpander != null) && (playlistExpander.isCancelled())) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpandID);
                    }
                    else if (expanded != null) {

                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives toExpand, the playlist as it was before expansion,
                        // while loadedPlaylist becomes the expanded one.
                        AudioService.onPlaylistExpanded(toExpand);
                        success = true;

                        if (expanded != null) {

                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction(EXTRA_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = expanded;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistToExpandID);
                    }

                    // Saving follows only a successful, uncancelled expansion, and it writes the
                    // expanded playlist.
                    if (success && save) {
                        savePlaylist(expanded, saveAfterExpand);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {

                // Set here and again inside savePlaylist; a null loadedPlaylist or a missing
                // filename ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist toSave = loadedPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(toSave, filename);
            }
            else {

                if (ACTION_CANCEL.equals(action)) {
                    // Cancelling is handled in onStartCommand.
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {

            String action = intent.getAction();

            // Handled here because this runs on the main thread as the intent arrives, while an
            // earlier intent may still be running on the worker thread. onHandleIntent only
            // reaches the queued CANCEL after that earlier work finishes.
            if (ACTION_CANCEL.equals(action)) {

                // Cancel loading/expanding/saving.
                cancelled = true;

                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLING;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // stopSelf asks the service to stop; onDestroy then cancels any loader or expander
                // that is still pending or running.
                stopSelf();
            }
        }

        // The CANCEL intent is still queued for onHandleIntent, where it does nothing.
        return (super.onStartCommand(intent, flags, startId));
    }
}
