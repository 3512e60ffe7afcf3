/*
 * Handles playlist load, expand and save requests one at a time on an IntentService worker thread
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus both in a
 * volatile field and in shared preferences, which lets the static isLoading, isSaving and
 * isExpanding checks read the state from other components. A loaded or expanded playlist is kept
 * in a static field that expand and save then work on, so a load or setCurrentPlaylist must come
 * first. Cancel requests are acted on in onStartCommand, ahead of the worker queue.
 */
package com.mivorio.dev396765.app388447;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev396765.app388447.Playlist.PlaylistExpander;
import com.mivorio.dev396765.app388447.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio75970_PlaylistManager extends IntentService {
	final static String ACTION_PREFIX = "com.mivorio.dev396765.app388447.Radio75970.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String EXTRA_FILENAME = "com.mivorio.dev396765.app388447.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app388447.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app388447.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app388447.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app388447.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app388447.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app388447.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app388447.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String KEY_STATUS = "STATUS";
	public static final String EXTRA_STATUS = "com.mivorio.dev396765.app388447.PlaylistManager.extra.STATUS";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	/**
	 * One day: 24*60*60*1000 = 86,400,000 ms, the max age used when a LOAD intent carries no
	 * EXTRA_MAX_AGE_MILLISECS.
	 */
	private final static long LOAD_CACHE_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

	/**
	 * Static so the playlist outlives a service instance, which IntentService stops once its queue
	 * is empty.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy read it on the main thread while
	 * onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager localBroadcastManager;
	private volatile PlaylistLoader playlistLoader = null;
	private volatile PlaylistExpander playlistExpander = null;
	/**
	 * Set by a cancel request and never reset on this instance, so later load and expand requests
	 * handled by the same instance end as cancelled.
	 */
	private volatile boolean cancelled = false;

	public Radio75970_PlaylistManager() {
		super(Radio75970_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Max age 0 makes loadPlaylist skip the age check, so this request accepts a stored playlist
	 * of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context,
				Radio75970_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	/**
	 * Returns the playlist only when the loader neither failed nor was cancelled and the stored
	 * copy is young enough. Otherwise it returns null, and the status is STALE, NOT_FOUND or
	 * ERROR_LOADING, or stays LOADING after a cancel or failure.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before load, so the age compares the stored timestamp with the time the
				// request began.
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled()
						&& !playlistLoader.hasFailed()) {
					final long age = now - playlistLoader.timestamp;
					// A max age of 0 or less turns the check off, and a negative age counts as
					// stale. Example: max 86,400,000 and age 90,000,000 gives STALE and null.
					if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (final FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the value setStatus stores, so callers see the last recorded state even when no
	 * service is running. It returns UNKNOWN when nothing is stored, and valueOf throws if the
	 * stored name matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper.getSharedPreferences(
				"com.mivorio.dev396765.app388447.Radio75970.PlaylistManager", 0);
		if ((settings != null) && settings.contains(KEY_STATUS)) {
			status = PlaylistStatus.valueOf(settings.getString(KEY_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	/**
	 * The parameter shadows the static field. A null playlist, a null or empty filename, or an
	 * IOException ends in ERROR_SAVING and an error broadcast, while success ends in SAVED and a
	 * saved broadcast.
	 */
	private void savePlaylist(final Playlist currentPlaylist,
			final String filename) {
		if ((currentPlaylist != null) && (filename != null)
				&& !"".equals(filename)) {
			boolean success = false;
			// While the status is SAVING, onDestroy leaves this loader's state alone.
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new PlaylistLoader(currentPlaylist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					success = true;
				} catch (final IOException ioe) {
					ioe.printStackTrace();
				}
			}
			if (success) {
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	/**
	 * Every state change goes through here, so the field and the stored preference stay in step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(KEY_STATUS, status);
	}
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences settings = getSharedPreferences(
				"com.mivorio.dev396765.app388447.Radio75970.PlaylistManager", 0);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit blocks until the write completes, which runs on the worker thread for
				// every caller here.
				editor.commit();
			}
		}
	}
	/**
	 * Carries the current status name so receivers can tell which step ended it. The filename and
	 * playlist id are added only when known.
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
		localBroadcastManager.sendBroadcast(intent);
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static boolean isExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}
	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so a caller polling either one
	 * sees the service busy during expansion.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING);
	}
	static boolean isSaving(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING);
	}
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager, so it must be set before any intent is
		// handled.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy() {
		// On teardown, a pending or running loader is marked cancelled unless a save is under way,
		// and a pending or running expander is always cancelled.
		if (status != PlaylistStatus.SAVING) {
			if ((playlistLoader != null)
					&& (playlistLoader.isRunning() || playlistLoader
							.isPending())) {
				playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((playlistExpander != null)
				&& (playlistExpander.isPending() || playlistExpander
						.isRunning())) {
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
				final long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, LOAD_CACHE_MAX_AGE_MILLISECS);
				if ((filename != null) && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename,
							maxAgeMillis);
					// The request counts as cancelled if the instance flag or either worker
					// reports it. The expander checked here may be one left by an earlier expand
					// request.
					if (cancelled
							|| ((playlistLoader != null) && playlistLoader
									.isCancelled())
							|| ((playlistExpander != null) && playlistExpander
									.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								final Intent intent2 = new Intent();
								intent2.setAction(BROADCAST_PLAYLIST_LOADED);
								intent2.addCategory(Intent.CATEGORY_DEFAULT);
								// Publishing the playlist statically lets later EXPAND and SAVE
								// requests work on it.
								currentPlaylist = playlist;
								intent2.putExtra(EXTRA_FILENAME, filename);
								intent2.putExtra(EXTRA_PLAYLIST_ID,
										playlist.id);
								localBroadcastManager.sendBroadcast(intent2);
							}
						} else {
							// Without a cancel, a null playlist means STALE, NOT_FOUND,
							// ERROR_LOADING or a failed load that left LOADING, and EXTRA_STATUS
							// tells receivers which one.
							final Intent intent2 = new Intent();
							intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							intent2.putExtra(EXTRA_STATUS, status.name());
							intent2.putExtra(EXTRA_FILENAME, filename);
							localBroadcastManager.sendBroadcast(intent2);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The current playlist supplies the id, title, avatar and default track type, and
				// the expander fills in tracks from four resource arrays named by the intent.
				final Playlist playlistPlaceholder = currentPlaylist;
				if (playlistPlaceholder != null) {
					final String currentPlaylistId = playlistPlaceholder.id;
					final int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent
							.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename turns saving off here; a null filename reaches
					// savePlaylist, which rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = ("".equals(filename) ? false
							: intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
									false));
					Playlist expandedPlaylist = null;
					// A cancel that arrived before this request began ends it here, before any
					// resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistPlaceholder.id);
						return;
					} else if (playlistPlaceholder != null) {
						final Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new PlaylistExpander(
									playlistPlaceholder.id,
									playlistPlaceholder.title);
							if (playlistExpander != null) {
								final String[] filenames = resources
										.getStringArray(filesResId);
								final String[] titles = resources
										.getStringArray(titlesResId);
								final String[] descriptions = resources
										.getStringArray(descriptionsResId);
								final String[] trackTypes = resources
										.getStringArray(trackTypesResId);
								playlistExpander.avatarResId = playlistPlaceholder.avatarResId;
								playlistExpander.androidResId = playlistPlaceholder.androidResId;
								playlistExpander.defaultTrackType = playlistPlaceholder.defaultTrackType;
								playlistExpander.avatarFileName = playlistPlaceholder.avatarFileName;
								expandedPlaylist = playlistExpander.expand(
										filenames, titles, descriptions,
										trackTypes).build();
							}
						}
					}
					// Cancellation takes priority over a built result, so a playlist expanded just
					// before a cancel is discarded.
					if ((playlistExpander != null)
							&& playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the placeholder playlist, and currentPlaylist is
						// replaced only afterwards.
						AudioService.onPlaylistExpanded(playlistPlaceholder);
						if (expandedPlaylist != null) {
							final Intent intent2 = new Intent();
							intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							intent2.putExtra(EXTRA_PLAYLIST_ID,
									expandedPlaylist.id);
							localBroadcastManager.sendBroadcast(intent2);
						}
						if (saveAfterExpanding) {
							// Saving runs inline, so SAVED or ERROR_SAVING replaces EXPANDED as
							// the stored status.
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever was last loaded, expanded or set; with none, savePlaylist reports
				// ERROR_SAVING.
				final Playlist playlistToSave = currentPlaylist;
				savePlaylist(playlistToSave, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}
	/**
	 * This runs on the main thread as each intent arrives, so a cancel reaches the loader and
	 * expander of the job in progress instead of waiting behind it in the queue. The intent still
	 * goes to super, so it also reaches onHandleIntent, where CANCEL does nothing.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
