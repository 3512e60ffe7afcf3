/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: load intents read a
 * stored playlist file and check its age, expand intents build a fuller playlist from string-array
 * resources, and save intents write the current playlist to a file. Results go out as local
 * broadcasts. Each step's status is kept both in a field and in shared preferences, so the static
 * readStatus helpers can report it without binding. The static currentPlaylist is shared:
 * successful load and expand broadcasts replace it, and expand and save read it. Cancel intents
 * are caught on the main thread and set flags that the worker checks after its work.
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

public class Radio72196_PlaylistManager extends IntentService {
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * reads and writes these on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Once set by a cancel intent it stays true for this service instance, so any later load or
	 * expand it handles reports cancellation.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives a single service instance within the process; replaced by
	 * setCurrentPlaylist and by the loaded and expanded broadcasts.
	 */
	private static Playlist currentPlaylist;

	private static final String ACTION_LOAD = "com.mivorio.dev396765.app388447.Radio72196.PlaylistManager.action.LOAD";
	private static final String ACTION_CANCEL = "com.mivorio.dev396765.app388447.Radio72196.PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND = "com.mivorio.dev396765.app388447.Radio72196.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev396765.app388447.Radio72196.PlaylistManager.action.SAVE";

	private static final String EXTRA_FILENAME = "com.mivorio.dev396765.app388447.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app388447.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app388447.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app388447.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app388447.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app388447.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app388447.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev396765.app388447.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app388447.PlaylistManager.extra.PLAYLIST_ID";
	
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev396765.app388447.Radio72196.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev396765.app388447.Radio72196.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev396765.app388447.Radio72196.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev396765.app388447.Radio72196.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	private static final String BROADCAST_PLAYLIST_ERROR = "com.mivorio.dev396765.app388447.Radio72196.PlaylistManager.broadcast.ERROR";

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, which fits in an int before widening; used
	 * when a load intent carries no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

	private static final String PREFS_NAME = "com.mivorio.dev396765.app388447.Radio72196.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	public static String getActionPrefix() {
		return "com.mivorio.dev396765.app388447.Radio72196.PlaylistManager.";
	}

	/**
	 * EXPANDING counts as both saving and loading, so isSaving and isLoading both return true
	 * while an expand runs.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	public Radio72196_PlaylistManager() {
		super("Radio72196_PlaylistManager");
	}

	/**
	 * Creates an intent for this service that loads the given playlist file
	 * regardless of its age.
	 * 
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio72196_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		// A max age of 0 turns off the staleness check in loadPlaylist, which only applies when
		// maxAgeMillis > 0.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// ensure background loading/expanding is stopped
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null
					&& (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null)
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeMillis = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			// Both null and "" are rejected; for null the error broadcast carries no filename
			// extra.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// a cancel of the service, the loader or the expander wins over
			// the load result
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else if ((playlistLoader != null)
					&& playlistLoader.isCancelled()
					|| ((playlistExpander != null) && playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else if (playlist != null) {
				// Status stays FRESH as set by loadPlaylist; the broadcast also makes this the
				// current playlist.
				broadcastPlaylistLoaded(playlist, filename);
			} else {
				// the status (e.g. stale or not found) is sent with the broadcast
				broadcastPlaylistNotLoaded(filename);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Reads the static playlist once so later replacement by another path does not change
			// what is expanded.
			Playlist playlist = currentPlaylist;

			if (playlist != null) {
				String playlistId = playlist.id;
				Playlist expandedPlaylist = null;

				// All four array ids must be supplied; an id of 0 makes getStringArray throw
				// Resources.NotFoundException.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs both a non-empty filename and the extra set; a null filename still
				// passes here and savePlaylist then reports ERROR_SAVING.
				final boolean save = ("".equals(filename) ? false : intent
						.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

				// It is possible that we have been cancelled before we start
				// expanding
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// We can expand
						playlistExpander = new Playlist.PlaylistExpander(playlist.id,
								playlist.title);
						if (playlistExpander != null) {
							String[] audioFiles = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources
									.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							// Header fields are copied from the source so the built playlist keeps
							// them.
							playlistExpander.creator = playlist.creator;
							playlistExpander.info = playlist.info;
							playlistExpander.annotation = playlist.annotation;
							playlistExpander.image = playlist.image;
							expandedPlaylist = playlistExpander.expand(audioFiles, titles,
									descriptions, trackTypes).build();
						}
					}
				}
				// If cancelled while expanding playlist, report the
				// cancellation instead of a result
				if ((playlistExpander != null) && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else if (expandedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the source playlist, and this happens before the broadcast
				// replaces currentPlaylist with the expanded one.
				AudioService.onPlaylistExpanded(playlist);
				broadcastPlaylistExpanded(expandedPlaylist);
				if (save) {
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever currentPlaylist holds when this intent is handled; a null playlist
			// gives ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand, so that it takes effect
			// while a queued action is still running rather than after it
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here rather than in onHandleIntent so that it
		// runs in parallel with the action currently being processed
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// First set the flag that the load and expand actions check
				cancelled = true;

				// Second mark the playlistLoader as cancelled
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				// Third cancel the playlistExpander
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}

				// stopSelf() without an id stops the service even with intents still queued, so
				// those are dropped and onDestroy cancels work in flight.
				stopSelf();
			}
		}

		// The cancel intent is still queued to the worker, where onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	private void savePlaylist(Playlist playlistToSave, String filename) {
		if (playlistToSave == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replacing the field means a later cancel or onDestroy acts on this saving loader.
		playlistLoader = new Playlist.PlaylistLoader(playlistToSave);
		if (playlistLoader == null)
			return;
		try {
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} catch (IOException eIO) {
			eIO.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null) {
			return null;
		}

		try {
			// Taken before loading so time spent reading the file does not add to the age.
			final long now = System.currentTimeMillis();
			playlistLoader.load(this, filename);
			// For our purpose on loading - stop if interrupted
			if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
				return null;
			}
			final long loaderTimeMillis = playlistLoader.timestamp;
			final long ageMillis = now - loaderTimeMillis;
			// Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before now, age
			// exceeds maxAge and the file is stale; a timestamp in the future gives a negative age
			// and is also stale; a maxAge of 0 never marks it stale.
			final boolean stale = ((ageMillis < 0 || ageMillis > maxAgeMillis) && maxAgeMillis > 0);
			if (stale) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}

			playlist = playlistLoader.getPlaylist(this);
			// FRESH is stored before AudioService is told, so status reads from its callback
			// already see it.
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException eNF) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException eIO) {
			eIO.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		// Null on every failure path; the stored status tells the caller which one.
		return playlist;
	}

	/**
	 * The field feeds this service's broadcasts; the preference lets other components read the
	 * same value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		putStatus(PREF_STATUS, newStatus);
	}

	private void putStatus(String pref, PlaylistStatus value) {
		SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings == null)
			return;
		SharedPreferences.Editor editor = settings.edit();
		if (editor == null) {
			return;
		}
		editor.putString(pref, value.name());
		// commit writes synchronously, so a readStatus call made after setStatus returns sees the
		// new value.
		editor.commit();
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		// default to unknown
		PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;

		// Read the status in a static method so it can be called from
		// elsewhere without binding to the service.
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(PREF_STATUS)) {
			// valueOf throws IllegalArgumentException on a string that is not a constant name;
			// putStatus only ever writes name(), so values it stored parse.
			currentStatus = PlaylistStatus.valueOf(settings.getString(
					PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return currentStatus;
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status lets receivers tell a cancellation from a loading, expanding or
		// saving error.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist == null)
			return;
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Set before sending so receivers calling getCurrentPlaylist get this playlist.
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist == null)
			return;
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}
}
