/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Progress is kept as a PlaylistStatus in a volatile
 * field and in private SharedPreferences, so static helpers such as readStatus and isLoading can
 * query it from other components without binding. A successful load or expand replaces the
 * process-wide static currentPlaylist, which later expand and save requests read. An expand can be
 * followed by a save to the file named in the intent. Cancel intents are intercepted in
 * onStartCommand on the main thread, which sets a flag and cancels the active loader or expander.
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

import static com.mivorio.dev396765.app388447.PlaylistStatus.*;

public class Radio85993_PlaylistManager extends IntentService {
    /**
     * These four fields are volatile because onStartCommand and onDestroy read and write them on
     * the main thread while onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Assigned in onCreate, which runs before any intent is handled; every broadcast helper
     * depends on it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives each service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    private static final String PACKAGE_PREFIX = "com.mivorio.dev396765.app388447.Radio85993.PlaylistManager.";
    private static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = PACKAGE_PREFIX + "broadcast.ERROR";

    /**
     * The action prefix minus its trailing dot: "...PlaylistManager." becomes
     * "...PlaylistManager", which names the preferences file holding the status.
     */
    private static final String SHARED_PREFERENCES = PACKAGE_PREFIX.substring(0, PACKAGE_PREFIX.length() - 1);

    private static final String STATUS_KEY = "STATUS";

    /**
     * Extra keys use their own prefix rather than PACKAGE_PREFIX, so senders and receivers must
     * use these constants.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev396765.app388447.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app388447.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app388447.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app388447.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app388447.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app388447.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app388447.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app388447.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev396765.app388447.PlaylistManager.extra.STATUS";


	/**
	 * A max age of 0 turns off the age check in loadPlaylist, which compares only when it is above
	 * 0. Without this extra, onHandleIntent falls back to 24 hours.
	 */
	static Intent createLoadIntent(Context context, String path) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio85993_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, path);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}
	
    /**
     * Stores the loader in a field so cancellation from the main thread can reach it. The result
     * is non-null only when the load completes and passes the age check. Status ends as FRESH,
     * STALE, NOT_FOUND or ERROR_LOADING, or stays LOADING when the loader reports failure without
     * throwing.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
    	loader = new Playlist.PlaylistLoader();
    	Playlist playlist = null;
    	if (loader != null) {
	    	try {
	            // The time is taken before loading, so time spent reading the file does not count
	            // toward the playlist's age.
	            long currentTimestamp = System.currentTimeMillis();
	            loader.load(this, filename);
	        	// Builds only when the loader reports neither cancelled nor failed; any other state
	        	// leaves the result null with status unchanged.
	        	if (!loader.isCancelled() && !loader.hasFailed()) {
		            long playlistAge = currentTimestamp - loader.timestamp;
		            // A playlist stamped in the future also counts as stale. With maxAge 86400000,
		            // a timestamp two days old gives an age near 172800000, and one 1000 ms ahead
		            // gives -1000; both set STALE.
		            if (maxAgeMilliseconds > 0 && (playlistAge < 0 || playlistAge > maxAgeMilliseconds)) {
		            	setStatus(STALE);
	            	} else {
			            playlist = loader.getPlaylist(this);
		            	setStatus(FRESH);
		            	// AudioService is told before onHandleIntent stores the playlist in
		            	// currentPlaylist and broadcasts it.
		            	AudioService.onPlaylistLoaded(playlist);
	            	}
	        	}
	    	} catch (FileNotFoundException e) {
	    		setStatus(NOT_FOUND);
	    	} catch (IOException e) {
	    		e.printStackTrace();
	    		setStatus(ERROR_LOADING);
	    	}
    	}
        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. Enum valueOf throws
     * IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Helper to form a fully qualified intent action name
     * @return prefix string for intents
     */
    public static String getPackagePrefix() {
        return PACKAGE_PREFIX;
    }

    /**
     * @return the last playlist that was loaded, expanded or set
     */
    static Playlist getCurrentPlaylist() {
            return currentPlaylist;
    }

    /**
     * Sets the playlist to be used.
     *
     * @param playlist the new playlist to use
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Radio85993_PlaylistManager.currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == LOADING || status == EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == SAVING || status == EXPANDING;
    }

    public Radio85993_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio85993_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader held while the status is SAVING is left alone, so a save in progress is not
        // marked cancelled when the service is destroyed.
        if (status != SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Each branch sets an in-progress status first, so readStatus callers see the work as
        // started before it finishes.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The 86400000 ms default, 24 hours, applies only when the extra is absent.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist loaded = null;
                // A null filename is left out of the error broadcast because broadcastError skips
                // null. An empty one is sent as "".
                if (filename == null || "".equals(filename)) {
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    loaded = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result, so a cancelled request never
                    // replaces currentPlaylist even if loading finished.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loaded != null) {
                        if (loaded != null) {
                            Intent bcIntent = new Intent();
                            bcIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Updated before sending, so receivers that call getCurrentPlaylist
                            // get the new playlist.
                            currentPlaylist = loaded;
                            bcIntent.putExtra(EXTRA_FILENAME, filename);
                            bcIntent.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
                            broadcastManager.sendBroadcast(bcIntent);
                        }
                    } else {
                        Intent bcIntent = new Intent();
                        bcIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries whatever status loadPlaylist left behind, such as STALE or
                        // NOT_FOUND, so receivers can tell why nothing loaded.
                        bcIntent.putExtra(EXTRA_STATUS, status.name());
                        bcIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(bcIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(EXPANDING);
                // Works on a snapshot of the shared playlist. A null one goes to ERROR_EXPANDING
                // with neither filename nor id in the broadcast.
                Playlist playlist = currentPlaylist;
                Playlist expanded = null;
                final String playlistId;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // The four resource ids default to 0 when missing, so callers must supply
                    // every array id for getStringArray to succeed.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test. If the flag is set, savePlaylist then
                    // rejects it, ending in ERROR_SAVING.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // The flag set by onStartCommand is checked before any resources are read.
                    // This early return leaves currentPlaylist unchanged.
                    if (cancelled) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expander holds the current playlist's arrays when expand
                                // receives the resource arrays, and build produces a new Playlist
                                // object.
                                expander.files = playlist.files;
                                expander.titles = playlist.titles;
                                expander.descriptions = playlist.descriptions;
                                expander.trackTypes = playlist.trackTypes;
                                expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation takes priority over a finished result, as in the load branch.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        setStatus(EXPANDED);
                        // AudioService receives the playlist as it was before expansion, and
                        // currentPlaylist is then replaced with the expanded one.
                        AudioService.onPlaylistExpanded(playlist);
                        if (expanded != null) {
                            Intent bcIntent = new Intent();
                            bcIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            bcIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(bcIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so receivers see EXPANDED
                        // and then either SAVED or an error.
                        if (save) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(SAVING);
                // Saves whatever is currently shared. A null playlist or a missing filename ends
                // in ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    // Cancel requests are handled here because onHandleIntent runs them only after the current work.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel intents still go to super, so they are also queued and later reach
        // onHandleIntent. stopSelf leads to onDestroy, which repeats the cancellation for anything
        // still running.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Wraps the playlist in a new loader stored in the field, so onDestroy sees SAVING and does
     * not cancel it. Success returns early, so the ERROR_SAVING tail runs only for a null
     * playlist, a null or empty filename, or an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            boolean saved = false;
            try {
                loader.save(this, filename);
                setStatus(SAVED);
                broadcastPlaylistSaved(filename);
                saved = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (saved) return;
        }
        setStatus(ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and persists the status, so the in-process value and the one other
     * components read stay the same.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so readStatus sees the new
                // value once setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Always includes the current status name, so receivers can tell which stage failed. Filename
     * and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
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
}
