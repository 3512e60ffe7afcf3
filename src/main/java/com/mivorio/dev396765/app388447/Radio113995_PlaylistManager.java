/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Each step writes a PlaylistStatus to the status
 * field and to private shared preferences, so the static helpers such as isLoading can read
 * progress from any context without binding to the service. A successful load or expansion
 * replaces the static currentPlaylist, which later expand and save requests take as their input,
 * so an expand needs a prior load or a setCurrentPlaylist call. Cancel intents are caught in
 * onStartCommand on the main thread, which flags the running loader or expander while the worker
 * is busy.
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

public class Radio113995_PlaylistManager extends IntentService {
    public static final String ACTION_LOAD = "com.mivorio.dev396765.app388447.Radio113995.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.mivorio.dev396765.app388447.Radio113995.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = "com.mivorio.dev396765.app388447.Radio113995.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "com.mivorio.dev396765.app388447.Radio113995.PlaylistManager.action.CANCEL";

    public static final String EXTRA_FILENAME = "com.mivorio.dev396765.app388447.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app388447.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app388447.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev396765.app388447.PlaylistManager.extra.STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app388447.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app388447.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app388447.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app388447.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app388447.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String BCAST_PLAYLIST_LOADED = "com.mivorio.dev396765.app388447.Radio113995.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev396765.app388447.Radio113995.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BCAST_PLAYLIST_EXPANDED = "com.mivorio.dev396765.app388447.Radio113995.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BCAST_PLAYLIST_SAVED = "com.mivorio.dev396765.app388447.Radio113995.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BCAST_ERROR = "com.mivorio.dev396765.app388447.Radio113995.PlaylistManager.broadcast.ERROR";

    private final static String PREFS_NAME = "com.mivorio.dev396765.app388447.Radio113995.PlaylistManager";
    private final static String PREFS_KEY_STATUS = "STATUS";

    /**
     * Static, so it outlives each service instance and is shared with callers of
     * getCurrentPlaylist; expand and save requests read it as their input.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * writes these fields on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set to true only by a cancel intent in onStartCommand, and checked after a load finishes and
     * before an expansion starts.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private LocalBroadcastManager broadcastManager;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * A max age of 0 makes loadPlaylist accept the file whatever its timestamp, unlike the one-day
     * default used when the extra is absent.
     */
    static Intent createLoadIntent(
			final Context context,
			final String fileName) {

		final Intent intent = new Intent(ACTION_LOAD, null, context, Radio113995_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

    /**
     * Status comes from shared preferences, so it reflects the last status any instance wrote,
     * even one from an earlier run.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts as loading.
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus st = getStatus(contextWrapper);
        return ((st == PlaylistStatus.LOADING) || (st == PlaylistStatus.EXPANDING));
    }

    /**
     * EXPANDING also counts as saving, since an expansion can end with a save.
     */
    static boolean isSaving(final ContextWrapper contextWrapper) {
        final PlaylistStatus st = getStatus(contextWrapper);
        return ((st == PlaylistStatus.SAVING) || (st == PlaylistStatus.EXPANDING));
    }

    /**
     * Returns null on failure, cancellation or staleness. It sets FRESH, STALE, NOT_FOUND or
     * ERROR_LOADING, but a failed or cancelled loader leaves the status at LOADING.
     */
    private Playlist loadPlaylist(
			final String fileName,
            final long maxAgeMillis) {

        playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before loading, so the age is measured from the start of the
				// load, not its end.
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, fileName);
                if ((playlistLoader.hasFailed()) || (playlistLoader.isCancelled())) {
                    return null;
                } else {
                    final long age = now - playlistLoader.timestamp;
                    // With maxAgeMillis 86400000 and a timestamp two days old, age is 172800000,
                    // which is over the limit, so the result is STALE. A timestamp in the future
                    // gives a negative age and is also stale unless maxAgeMillis is 0 or less.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        final Playlist result = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the load before onHandleIntent sends the loaded
                        // broadcast.
                        AudioService.onPlaylistLoaded(result);
                        return result;
                    } else {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }
			} catch (final FileNotFoundException fileNotFoundException) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get its own NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}
    
    /**
     * Returns UNKNOWN when the key was never written. PlaylistStatus.valueOf throws
     * IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains(PREFS_KEY_STATUS))) {
			result = PlaylistStatus.valueOf(prefs.getString(
					PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
    }
    
    public static String getPrefix() {
		return PREFS_NAME + ".";
	}
    
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    public Radio113995_PlaylistManager() {
        super("Radio113995_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast below goes through this manager, so it must be set before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written before the file name is checked, so even a rejected request
                // passes through this state.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty file name skips loading and is reported as ERROR_LOADING.
                if ((fileName != null) && (!"".equals(fileName))) {
                    final Playlist playlist = loadPlaylist(fileName, maxAgeMillis);

                    // Cancellation can arrive on the main thread while the load runs, so the flag
                    // and both workers are checked before any result is reported.
                    if ((!cancelled)
                            && ((playlistLoader == null) || (! playlistLoader.isCancelled()))
                            && ((playlistExpander == null) || (! playlistExpander.isCancelled()))) {

                        // A null playlist sends PLAYLIST_NOT_LOADED, carrying the status
                        // loadPlaylist left behind, for example STALE or NOT_FOUND.
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent bcast = new Intent();
                                bcast.setAction(BCAST_PLAYLIST_LOADED);
                                bcast.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced before the broadcast goes out, so
								// receivers that call getCurrentPlaylist see the new playlist.
								currentPlaylist = playlist;
                                bcast.putExtra(EXTRA_FILENAME, fileName);
                                bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(bcast);
                            }
                        } else {
                            final Intent bcast = new Intent();
                            bcast.setAction(BCAST_PLAYLIST_NOT_LOADED);
                            bcast.addCategory(Intent.CATEGORY_DEFAULT);
                            bcast.putExtra(EXTRA_STATUS, status.name());
                            bcast.putExtra(EXTRA_FILENAME, fileName);
                            broadcastManager.sendBroadcast(bcast);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendError(fileName, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A snapshot, so a setCurrentPlaylist call made during expansion does not change
                // the source.
                final Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    Playlist result = null;
                    final String playlistId = sourcePlaylist.id;
                    // Missing extras default to 0, and Resources.getStringArray rejects 0 with
                    // Resources.NotFoundException, so callers must supply all four array ids.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes the empty-string test. If the flag is set,
                    // savePlaylist then rejects the null name and reports ERROR_SAVING.
                    boolean doSave =
                            (!"".equals(fileName))
                                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            playlistExpander =
                                    new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                            if (playlistExpander != null) {
                                final String[] arrFiles = resources.getStringArray(filesResId);
                                final String[] arrTitles = resources.getStringArray(titlesResId);
                                final String[] arrDescriptions = resources.getStringArray(descriptionsResId);
                                final String[] arrTrackTypes = resources.getStringArray(trackTypesResId);
								// The expander takes the source playlist's directories and files,
								// so the built playlist keeps the same locations.
								playlistExpander.sourceDir = sourcePlaylist.sourceDir;
								playlistExpander.targetDir = sourcePlaylist.targetDir;
								playlistExpander.sourceFile = sourcePlaylist.sourceFile;
								playlistExpander.targetFile = sourcePlaylist.targetFile;
                                result = playlistExpander.expand(
                                        arrFiles, arrTitles, arrDescriptions, arrTrackTypes
                                ).build();
                            }
                        }
                    }
                    // Cancellation is checked before the result, so a cancelled expansion reports
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlistId);
                    } else if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the source playlist, before currentPlaylist is
                        // replaced by the result.
                        AudioService.onPlaylistExpanded(sourcePlaylist);
                        if (result != null) {
                            final Intent bcast = new Intent();
                            bcast.setAction(BCAST_PLAYLIST_EXPANDED);
                            bcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = result;
                            bcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
                            broadcastManager.sendBroadcast(bcast);
                        }
                        // The save happens after the expanded broadcast, so the status moves
                        // EXPANDED, SAVING, then SAVED or ERROR_SAVING.
                        if (doSave) {
                            savePlaylist(result, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds at this moment. A null playlist or name
                // ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do.
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // This runs on the main thread while the worker may still be busy. Cancelling here reaches
        // the running loader or expander, and super still queues the cancel intent, which
        // onHandleIntent ignores.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While saving, playlistLoader holds the saver, so it is left alone and the save is not
        // cut short. A pending or running expander is always cancelled.
        if ((status != PlaylistStatus.SAVING) &&
                (playlistLoader != null) &&
                (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((playlistExpander != null) &&
                (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * The field supplies the status name in broadcasts, and the preference serves getStatus, so
     * both are updated together.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        putStatus(PREFS_KEY_STATUS, status);
    }

    /**
     * On success it sets SAVED and sends PLAYLIST_SAVED, then returns. A null playlist, a null or
     * empty name, or an IOException falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        if ((playlist != null) &&
                (fileName != null) &&
                (!"".equals(fileName))) {
            setStatus(PlaylistStatus.SAVING);
            // This replaces playlistLoader, so a later cancel or onDestroy acts on this saver
            // rather than on an earlier loader.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                sendPlaylistSaved(fileName);
                return;
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendError(fileName, null);
    }

    private void sendPlaylistSaved(final String fileName) {
        final Intent bcast = new Intent();
        bcast.setAction(BCAST_PLAYLIST_SAVED);
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(bcast);
    }

    /**
     * The status extra comes from the status field, so callers call setStatus before this. The
     * file name and playlist id extras are added only when they are non-null.
     */
    private void sendError(final String fileName, final String playlistId) {
        final Intent bcast = new Intent();
        bcast.setAction(BCAST_ERROR);
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            bcast.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            bcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(bcast);
    }

    private void putStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(key, status.name());
                // commit writes synchronously on the worker thread, so getStatus in another
                // component sees the new value once setStatus returns.
                edit.commit();
            }
        }
    }
}
