/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time. LOAD reads a
 * playlist file and checks its age, EXPAND builds a fuller playlist from four string-array
 * resources, and SAVE writes the current playlist. Each step records a PlaylistStatus both in a
 * field and in shared preferences, where the static helpers read it back, and results go out as
 * local broadcasts. The loaded or expanded playlist is kept in a static field shared with other
 * classes. A CANCEL intent is acted on when it is delivered, in onStartCommand, ahead of the
 * queue.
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

public class Radio72195_PlaylistManager extends IntentService {
	/**
	 * Shared by every instance of the service and by callers through getCurrentPlaylist and
	 * setCurrentPlaylist; LOAD and EXPAND replace it on success, and SAVE and EXPAND read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Written only through setStatus; volatile because onDestroy and onStartCommand run on the
	 * main thread while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent and checked by the load and expand handlers; nothing in this class
	 * sets it back to false.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the loader of the latest load or save, so the cancel paths on the main thread can
	 * reach it.
	 */
	private volatile Playlist.PlaylistLoader fileLoader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Reads the status saved by setStatus, so any component with a ContextWrapper can query it
	 * without binding to the service; with no saved value it returns UNKNOWN, and a stored name
	 * that matches no constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev396765.app388447.Radio72195.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(statusStr);
			}
		}
		return result;
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev396765.app388447.Radio72195.PlaylistManager.";
	}

	public Radio72195_PlaylistManager() {
		super("Radio72195_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist accept the file whatever its timestamp; leaving the extra
	 * out would apply the one-day default read in onHandleIntent instead.
	 */
	static Intent createLoadIntent(Context context, String fileName){
		Intent intent = new Intent("com.mivorio.dev396765.app388447.Radio72195.PlaylistManager.action.LOAD", null, context, Radio72195_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.FILENAME", fileName);
		long maxAgeMillisecs = 0;
		intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		return intent;
	}


	static boolean isExpanding(final ContextWrapper context){
		return (getStatus(context)== PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(Radio72195_PlaylistManager.this);
	}

	@Override
	public void onDestroy() {
		// The loader is not marked cancelled while the status is SAVING, so a save in progress is
		// left to run; a load or expansion that is still running or pending is cancelled.
		if ((status != PlaylistStatus.SAVING) && fileLoader != null && (fileLoader.isRunning() || fileLoader.isPending())) {
			fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev396765.app388447.Radio72195.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.FILENAME");
				// Default when the extra is missing: 1000 * 60 * 60 * 24 = 86,400,000 ms, one day.
				final long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000L * 60L * 60L * 24L);

				// A null or empty filename skips loading; the error broadcast then carries
				// ERROR_LOADING, and no filename extra when the name is null.
				if (filename != null && !"".equals(filename)) {
					handleLoadPlaylist(filename, maxAgeMillisecs);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.mivorio.dev396765.app388447.Radio72195.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final int filesResId = intent.getIntExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String savePlaylistTo = intent.getStringExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.FILENAME");
				// Only an empty name turns saving off here; a null name still passes, and
				// savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = (!"".equals(savePlaylistTo)) && intent.getBooleanExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				handleExpandPlaylist(filesResId, titlesResId, descriptionsResId, trackTypesResId, saveAfterExpanding, savePlaylistTo);
			} else if ("com.mivorio.dev396765.app388447.Radio72195.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String savePlaylistTo = intent.getStringExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.FILENAME");
				// Saves whatever playlist the last successful load or expand left in the static
				// field; if there is none, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, savePlaylistTo);
			} else if ("com.mivorio.dev396765.app388447.Radio72195.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService handles queued intents one by one, so a CANCEL is caught here on delivery
		// instead of waiting behind the work it is meant to stop.
		if (intent != null && "com.mivorio.dev396765.app388447.Radio72195.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (fileLoader != null) {
				fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The CANCEL intent is still passed on and queued, which is why onHandleIntent has an
		// empty branch for it.
		return super.onStartCommand(intent, flags, startId);
	}

	private void handleLoadPlaylist(final String fileName, final long maxAgeMillisecs) {
		Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
		// Cancellation takes priority over a result, so a playlist loaded just as a cancel arrived
		// is dropped and currentPlaylist stays unchanged.
		if (cancelled || (fileLoader != null && fileLoader.isCancelled()) || (expander != null && expander.isCancelled())) {
			setStatus(PlaylistStatus.CANCELLED_LOADING);
			broadcastError(fileName, null);
		} else if (playlist == null) {
			Intent intent = new Intent();
			intent.setAction(
					"com.mivorio.dev396765.app388447.Radio72195.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist, or
			// still LOADING when the loader reported failure without throwing.
			intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.STATUS", status.name());
			intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.FILENAME", fileName);
			localBroadcastManager.sendBroadcast(intent);
		} else if (playlist != null){
			Intent intent = new Intent();
			intent.setAction(
					"com.mivorio.dev396765.app388447.Radio72195.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Only a successful load replaces the shared playlist.
			currentPlaylist = playlist;
			intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.FILENAME", fileName);
			intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			localBroadcastManager.sendBroadcast(intent);
		}
	}

	private void handleExpandPlaylist(final int filesResId, final int titlesResId, final int descriptionsResId, final int trackTypesResId, final boolean saveAfterExpanding, final String savePlaylistTo) {
		Playlist playlist = null;
		// Work on a local reference, since currentPlaylist is replaced once expanding succeeds.
		final Playlist playlistToExpand = currentPlaylist;
		if (playlistToExpand == null) {
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, null);
			return;
		}
		final String playlistId = playlistToExpand.id;
		if (cancelled) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, playlistId);
			return;
		} else if (playlistToExpand != null) {
			final Resources resources = getResources();
			if (resources != null) {
				// The expanded playlist keeps the source id and title, and copies the source's
				// author, description, artwork URL and category below.
				expander = new Playlist.PlaylistExpander(playlistId, playlistToExpand.title);
				if (expander != null) {
					// A resource id left at 0 by a missing extra names no resource, and
					// getStringArray throws Resources.NotFoundException for it.
					final String[] files = resources.getStringArray(filesResId);
					final String[] titles = resources.getStringArray(titlesResId);
					final String[] descriptions = resources.getStringArray(descriptionsResId);
					final String[] trackTypes = resources.getStringArray(trackTypesResId);
					expander.author = playlistToExpand.author;
					expander.description = playlistToExpand.description;
					expander.artworkUrl = playlistToExpand.artworkUrl;
					expander.category = playlistToExpand.category;
					playlist = expander.expand(files, titles, descriptions, trackTypes).build();
				}
			}
		}
		// Cancellation is checked before the result, so a cancelled expansion never becomes the
		// current playlist.
		if (expander != null && expander.isCancelled()) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, playlistId);
		} else if (playlist != null) {
			setStatus(PlaylistStatus.EXPANDED);
			AudioService.onPlaylistExpanded(playlistToExpand);
			if (playlist != null){
				Intent intent = new Intent();
				intent.setAction(
						"com.mivorio.dev396765.app388447.Radio72195.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				// The expanded playlist replaces the shared one before the broadcast goes out, so
				// receivers that call getCurrentPlaylist see it.
				currentPlaylist = playlist;
				intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
				localBroadcastManager.sendBroadcast(intent);
			}
			if (saveAfterExpanding) {
				// Saving runs after the broadcast, so listeners get PLAYLIST_EXPANDED first and
				// then PLAYLIST_SAVED or ERROR.
				savePlaylist(playlist, savePlaylistTo);
			}
		} else {
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, playlistId);
		}
	}

	/**
	 * Returns the playlist only when the load completes and the file is fresh enough, and returns
	 * null otherwise; a null caused by a loader that reports cancelled or failed leaves the status
	 * as it was, while the other cases set STALE, NOT_FOUND or ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String fileNameOrUrl, final long maxAgeMillisecs) {
		fileLoader = new Playlist.PlaylistLoader();
		if (fileLoader != null) {
			try {
				final long start = System.currentTimeMillis();
				fileLoader.load(Radio72195_PlaylistManager.this, fileNameOrUrl);
				if (fileLoader.isCancelled() || fileLoader.hasFailed()) {
					return null;
				}
				final long fileTime = fileLoader.timestamp;
				// Age runs from the loader's timestamp to the start of this load; for example, a
				// file stamped 2 hours earlier gives 7,200,000 ms, which is within the 86,400,000
				// ms default, so the result is FRESH.
				final long ageMilisecs = start - fileTime;
				// A max age of 0 or less accepts any file; a negative age, meaning a timestamp
				// later than the start, counts as STALE.
				if (maxAgeMillisecs <= 0L || (ageMilisecs >= 0 && ageMilisecs <= maxAgeMillisecs)) {
					Playlist playlist = fileLoader.getPlaylist(Radio72195_PlaylistManager.this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
					return playlist;
				} else {
					setStatus(PlaylistStatus.STALE);
				}

			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	private void savePlaylist(final Playlist playlist, final String saveAs) {
		if (playlist == null || saveAs == null || "".equals(saveAs)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(saveAs, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the field so that a CANCEL reaches the saving loader; onDestroy leaves it
			// alone while the status is SAVING.
			fileLoader = new Playlist.PlaylistLoader(playlist);
			if (fileLoader == null) {
				return;
			}
			try {
				fileLoader.save(this, saveAs);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(saveAs);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(saveAs, null);
			}
		}
	}

	private void setStatus(final PlaylistStatus status) {
		// The field and the preferences are updated together; commit writes synchronously, so a
		// getStatus call elsewhere sees the new value once this returns.
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(final String filename) {
		Intent intent = new Intent();
		intent.setAction(
				"com.mivorio.dev396765.app388447.Radio72195.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(final String filename, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(
				"com.mivorio.dev396765.app388447.Radio72195.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status at the time of the call, which is why every caller sets the error
		// status before calling this.
		intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(final String key, final PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev396765.app388447.Radio72195.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

}
