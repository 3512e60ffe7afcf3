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

public class Radio72198_PlaylistManager extends IntentService {

    /**
     * An IntentService must always have a constructor that calls the super constructor. The
     * string supplied to the super constructor is used to give a name to the IntentService's
     * background thread.
     */
    public Radio72198_PlaylistManager() {
        super("Radio72198_PlaylistManager");
    }

    /*
	 * Public Settings/Constants:
	 */

    /**
     * Get the prefix for the actions and broadcasts used by this class.
     */
    public static String getActionPrefix() {
        return sActionPrefix;
    }

    /*
	 * Private Settings/Constants:
	 */

    /** The prefix for the actions and broadcasts used by this class. */
    private static final String sActionPrefix = "com.mivorio.dev396765.app388447.Radio72198.PlaylistManager.";

    /** The filename key used in the Intents processed by this class. */
    private static final String EXTRA_FILENAME = "com.mivorio.dev396765.app388447.PlaylistManager.extra.FILENAME";

    /** The status key used in the Intents we broadcast from this class. */
    private static final String EXTRA_STATUS = "com.mivorio.dev396765.app388447.PlaylistManager.extra.STATUS";

    /** The playlist ID key used in the Intents we broadcast from this class. */
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app388447.PlaylistManager.extra.PLAYLIST_ID";

    /** The Intent action we will use to ask this service to load a playlist. */
    private static final String ACTION_LOAD = sActionPrefix + "action.LOAD";

    /**
     * Broadcast Intent we can send out to notify others that we successfully loaded a playlist.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = sActionPrefix + "broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast Intent we can send out to notify others that we <i>did not</i> successfully load
     * a playlist.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = sActionPrefix + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Extra key used for the maximum age of the playlist before we should consider it stale.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app388447.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /** The Intent action we will use to ask this service to expand a playlist. */
    private static final String ACTION_EXPAND = sActionPrefix + "action.EXPAND";

    /** Extra key used with the resource ID of a String array of track files. */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app388447.PlaylistManager.extra.FILES_RES_ID";

    /** Extra key used with the resource ID of a String array containing track titles. */
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app388447.PlaylistManager.extra.TITLES_RES_ID";

    /** Extra key used with the resource ID of a String array containing track descriptions. */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app388447.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /** Extra key used with the resource ID of a String array containing track types. */
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app388447.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Extra key used to indicate whether (true) or not (false) we should save the playlist after
     * expanding it.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app388447.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Broadcast Intent we can send out to notify others that we successfully expanded a
     * playlist.
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED = sActionPrefix + "broadcast.PLAYLIST_EXPANDED";

    /** The Intent action we will use to ask this service to save the current playlist. */
    private static final String ACTION_SAVE = sActionPrefix + "action.SAVE";

    /** The Intent action we will use to ask this service to cancel its work. */
    private static final String ACTION_CANCEL = sActionPrefix + "action.CANCEL";

    /**
     * Broadcast Intent we send out to notify others that an error has occurred while this class
     * was working on something. We'll include the status as an extra.
     */
    private static final String BROADCAST_ERROR = sActionPrefix + "broadcast.ERROR";

    /**
     * Broadcast Intent we can send out to notify others that we successfully saved the current
     * playlist.
     */
    private static final String BROADCAST_PLAYLIST_SAVED = sActionPrefix + "broadcast.PLAYLIST_SAVED";

    /**
     * The name of the preferences file we'll use to store the status.
     */
    private static final String PLAYLIST_MANAGER_PREFS = "com.mivorio.dev396765.app388447.Radio72198.PlaylistManager";

    /** The preference key under which the status is stored. */
    private static final String STATUS = "STATUS";

    /*
	 * Private Fields:
	 */

    /**
     * The playlist manager status - what we've been telling people we are doing (loading,
     * expanding, etc.). It is also stored in the preferences under {@link #STATUS}.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** A local broadcast manager to help with sending broadcasts. */
    private LocalBroadcastManager broadcastManager;

    /** The current playlist. */
    private static Playlist currentPlaylist;

    /** We'll use this to load and save the playlist. */
    private volatile Playlist.PlaylistLoader loader;

    /** We'll use this to expand the playlist. */
    private volatile Playlist.PlaylistExpander expander;

    /** True if the user asked us to cancel whatever we were doing. */
    private volatile boolean cancelled;

    /*
	 * Public Methods:
	 */

    /**
     * Create an Intent asking this service to load the playlist stored in the given file.
     */
    static Intent createLoadIntent(final Context contextWrapper, final String plainFileUrl) {
        Intent intent = new Intent(
                ACTION_LOAD, null, contextWrapper,
                Radio72198_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, plainFileUrl);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);	// No age limit.
        return intent;
    }

    /**
     * The IntentService calls this method from the default worker thread with the intent that
     * started the service. When this method returns, IntentService stops the service, as
     * appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                // Get the file name we need from the Intent:
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the limit defaults to 86400000 ms, which is 24 h;
                // createLoadIntent always sets 0 instead, so its loads never go stale.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && ! "".equals(filename)) {
                    // Handle the loading of the playlist and let anybody who
                    // wants to know related local broadcasts:
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked only after loadPlaylist returns, so a cancelled load
                    // still reports CANCELLED_LOADING even if the file was read, and the loaded
                    // playlist is dropped without becoming current.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent newIntent = new Intent();
                                newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Make sure everybody in the process knows
                                // what playlist is currently in use:
                                currentPlaylist = playlist;
                                newIntent.putExtra(EXTRA_FILENAME, filename);
                                newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(newIntent);
                            }
                        } else {
                            // Broadcast our *NOT* loaded message:
                            final Intent newIntent = new Intent();
                            newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status sent here is the one loadPlaylist left behind (STALE,
                            // NOT_FOUND or ERROR_LOADING), which tells receivers why nothing was
                            // loaded.
                            newIntent.putExtra(EXTRA_STATUS, status.name());
                            newIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(newIntent);
                        }
                    }
                } else {
                    // A null or empty filename never reaches the loader and is reported as a plain
                    // loading error.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Get the expansion-related resource IDs and information we need to
                // work with from our intent:
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // A missing resource ID stays 0, and getStringArray throws for 0, so callers
                    // must supply all four arrays.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename turns saving off here; a null filename still passes,
                    // and savePlaylistFile then reports it as ERROR_SAVING.
                    boolean saveAfterExpanding = "".equals(filename) ? false : intent
                            .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            final Resources res = getResources();
                            if (res != null) {
                                // Get the data we need to expand the current playlist and expand it:
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                                if (expander != null) {
                                    final String[] files = res.getStringArray(filesResId);
                                    final String[] titles = res.getStringArray(titlesResId);
                                    final String[] descriptions = res.getStringArray(descriptionsResId);
                                    final String[] trackTypesStrings = res.getStringArray(trackTypesResId);
                                    expander.title = playlist.title;
                                    expander.author = playlist.author;
                                    expander.description = playlist.description;
                                    expander.imageUrl = playlist.imageUrl;
                                    expandedPlaylist = expander.expand(files, titles, descriptions,
                                            trackTypesStrings).build();
                                }
                            }
                        }
                    }
                    // The expander's own cancelled flag wins over a result, so a cancel that lands
                    // during expand suppresses the expanded broadcast and the save.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is passed the playlist from before expansion, not
                        // expandedPlaylist.
                        AudioService.onPlaylistExpanded(playlist);

                        // Broadcast our expanded message:
                        if (expandedPlaylist != null) {
                            final Intent newIntent = new Intent();
                            newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Make sure everybody in the process knows what playlist is currently in use:
                            currentPlaylist = expandedPlaylist;
                            newIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(newIntent);
                        }

                        // Finally, do we need to save the just-expanded playlist?
                        if (saveAfterExpanding) {
                            savePlaylistFile(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Can't expand 'null'
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Get the playlist details and try to save it:
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylistFile(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /*
	 * Overridden Framework Methods:
	 */

    @Override
    public void onCreate() {
        super.onCreate();
        // Initialize our broadcast manager:
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; only loads and expansions still pending or running
        // are cancelled when the service is destroyed.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /*
	 * Overridden IntentService Methods:
	 */

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread while onHandleIntent is busy on the worker, so
        // setting the volatile flags here is how a cancel reaches work already in progress.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Handled here rather than in onHandleIntent, since queued intents
                // are only processed after the current work has finished.
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is still handed to IntentService, so CANCEL also reaches
        // onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /*
	 * Public Static Methods:
	 */

    /**
     * Read the last status we published as a preference (IntentService instances generally only
     * run answering a single Intent, then disappear, so we keep track of status by writing it
     * down as we work).
     */
    static PlaylistStatus readStatus(android.content.ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Status is kept in preferences because each service instance is short-lived and these
        // static queries can run with no instance alive.
        final SharedPreferences sharedPref = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            if (sharedPref.contains(STATUS)) {
                final String prefString = sharedPref.getString(STATUS, PlaylistStatus.UNKNOWN.name());
                // valueOf throws if the stored string no longer names a PlaylistStatus constant.
                result = PlaylistStatus.valueOf(prefString);
            }
        }
        return result;
    }

    /** Is the playlist manager expanding a playlist? */
    static boolean isExpanding(android.content.ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Is the playlist manager loading or expanding a playlist?
     */
    static boolean isLoadingOrExpanding(android.content.ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /** Is the playlist manager saving or expanding a playlist? */
    static boolean isSavingOrExpanding(android.content.ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Return the current playlist. If the caller wants the playlist but it hasn't been loaded
     * yet (i.e. 'null'), the caller should listen for broadcasts to know when the current
     * playlist has actually been loaded or updated.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Remember the current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Radio72198_PlaylistManager.currentPlaylist = playlist;
    }

    /*
	 * Private Methods:
	 */

    /**
     * Load a playlist from the given file. Returns null if it couldn't be loaded or is older
     * than {@code maxAgeMillis} (when that is positive).
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before reading so that a slow read does not age the playlist.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long ageMillis = now - loader.timestamp;
                    // A maxAgeMillis of zero or less means no limit. A timestamp in the future
                    // gives a negative age and counts as stale. For example, with a limit of
                    // 86400000 ms, a file written 90000000 ms ago is STALE and null is returned.
                    if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
                        result = loader.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND rather than as a general I/O error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Save a playlist to a local file. A 'null' playlist or an empty filename is reported as an
     * error.
     */
    private void savePlaylistFile(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // Indicate that we're working:
            setStatus(PlaylistStatus.SAVING);

            // Reusing the loader field for saving lets the existing cancel paths reach it,
            // although onDestroy skips loader cancellation while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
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
     * Update the status locally (in memory) <i>and</i> remember it as a preference so the
     * static methods can read it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatusPref(STATUS, status);
    }

    /**
     * Store the given status in the preferences under the given key.
     */
    private void putStatusPref(String key, PlaylistStatus status) {
        SharedPreferences sharedPref = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
            if (sharedPrefEditor != null) {
                sharedPrefEditor.putString(key, status.name());
                // commit writes synchronously, so readStatus in another component sees the new
                // value as soon as this returns.
                sharedPrefEditor.commit();
            }
        }
    }

    /**
     * Broadcast an intent with the last status we were using if we can't do what we've been
     * asked.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent newIntent = new Intent();
        newIntent.setAction(BROADCAST_ERROR);
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read at send time, so callers must call setStatus before broadcastError.
        newIntent.putExtra(EXTRA_STATUS, status.name());

        // The filename and/or playlist ID are only added if we have them.
        if (filename != null) {
            newIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            newIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(newIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent newIntent = new Intent();
        newIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        newIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(newIntent);
    }
}
