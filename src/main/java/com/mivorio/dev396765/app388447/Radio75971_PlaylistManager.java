/*
 * Runs playlist load, expand and save requests on the IntentService worker thread and reports each
 * outcome as a local broadcast. The last playlist that was loaded or expanded is kept in a static
 * field shared by all requests. An expand needs an earlier load, and a save writes whatever that
 * field holds. Every step records a PlaylistStatus both in memory and in private
 * SharedPreferences, so other components can query progress through readStatus and the is*
 * helpers. A cancel request is caught in onStartCommand on the calling thread. It sets flags that
 * onHandleIntent checks after the load or expand returns.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio75971_PlaylistManager extends IntentService
{
	/**
	 * Base for the action and broadcast strings below; those constants copy its value once, when
	 * the class is initialised.
	 */
	private static String ACTION_PREFIX = "com.mivorio.dev396765.app388447.Radio75971.PlaylistManager.";

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * These extras appear both in request intents sent to this service and in the broadcasts it
	 * sends back.
	 */
	static final String EXTRA_FILENAME = "com.mivorio.dev396765.app388447.PlaylistManager.extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app388447.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev396765.app388447.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app388447.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app388447.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app388447.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app388447.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app388447.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app388447.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * The most recently loaded or expanded {@link Playlist}.
	 */
	private static Playlist loadedPlaylist;

	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist loadedPlaylist)
	{
		Radio75971_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}

	/**
	 * Volatile because the worker thread creates these, while onStartCommand and onDestroy read
	 * and cancel them from the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;

	private volatile Playlist.PlaylistExpander playlistExpander;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Mirrors the last value written to preferences; broadcastError and the not-loaded broadcast
	 * send its name as EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled; // == true if the user has cancelled the task

	private static final String STATUS_PREFERENCES_NAME = "com.mivorio.dev396765.app388447.Radio75971.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

	/**
	 * Keeps the in-memory field and the persisted copy in step; commit is synchronous, so
	 * readStatus elsewhere sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;

		putStatus(STATUS_KEY, status);
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; otherwise the stored string is the enum
	 * name written by putStatus, which valueOf maps back.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus resultPlaylistStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(STATUS_PREFERENCES_NAME, Context.MODE_PRIVATE);

		if (sharedPreferences != null && sharedPreferences.contains(STATUS_KEY))
		{
			resultPlaylistStatus = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}

		return resultPlaylistStatus;
	}

	private void putStatus(String key, PlaylistStatus playlistStatus)
	{
		SharedPreferences sharedPreferences = getSharedPreferences(STATUS_PREFERENCES_NAME, Context.MODE_PRIVATE);

		if (sharedPreferences != null)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();

			if (editor != null)
			{
				editor.putString(key, playlistStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Creates an {@link Intent} that asks this service to load the given playlist file.
	 *
	 * @return the intent
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		// An explicit intent, so it is delivered only to this service, where onHandleIntent
		// matches ACTION_LOAD.
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio75971_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 disables the max age check of the saved playlist

		return intent;
	}

	public Radio75971_PlaylistManager()
	{
		super("Radio75971_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent the limit is 86,400,000 ms, one day; a value of 0 or
				// less turns the age check off in loadPlaylist.
				final long maxLoadMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if (playlistFilename != null && !"".equals(playlistFilename))
				{
					// loadPlaylist sets the status itself (FRESH, STALE, NOT_FOUND or
					// ERROR_LOADING), and this branch reports it.
					Playlist playlist = loadPlaylist(playlistFilename, maxLoadMillisecs);

					// Check if the task was cancelled
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
					{
						// Cancellation is reported even if a playlist was returned, and
						// loadedPlaylist is then left unchanged.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
					}
					else if (playlist != null)
					{
						// Broadcast the playlist load success
						Intent loadSucceededIntent = new Intent();
						loadSucceededIntent.setAction(ACTION_PLAYLIST_LOADED);
						loadSucceededIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast so receivers can fetch it with
						// getLoadedPlaylist.
						loadedPlaylist = playlist;
						loadSucceededIntent.putExtra(EXTRA_FILENAME, playlistFilename);
						loadSucceededIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						localBroadcastManager.sendBroadcast(loadSucceededIntent);
					}
					else
					{
						// Broadcast a playlist not loaded intent
						Intent playlistNotLoadedIntent = new Intent();
						playlistNotLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Receivers read this status to learn why nothing was loaded, for example
						// STALE when the saved copy is older than the max age.
						playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, playlistFilename);
						localBroadcastManager.sendBroadcast(playlistNotLoadedIntent);
					}
				}
				else
				{
					// Reached when the filename extra is missing or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion builds on the playlist from an earlier load; without one, the request
				// fails at once.
				if (loadedPlaylist != null)
				{
					final String loadedPlaylistId = loadedPlaylist.id;
					// Each resource id defaults to 0 when its extra is missing.
					final int tracksResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					final String saveAsFilename = intent.getStringExtra(EXTRA_FILENAME);
					final boolean saveAsRequested = (!"".equals(saveAsFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					Playlist expandedPlaylist = null;

					// A cancel that arrived before this point stops the request before any
					// resources are read.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					}
					else if (loadedPlaylist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							playlistExpander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
							if (playlistExpander != null)
							{
								String[] trackFiles = resources.getStringArray(tracksResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								// The expander starts from the loaded playlist's own lists, and
								// expand then receives the four resource arrays.
								playlistExpander.fileUris = loadedPlaylist.fileUris;
								playlistExpander.descriptions = loadedPlaylist.descriptions;
								playlistExpander.titles = loadedPlaylist.titles;
								playlistExpander.trackTypes = loadedPlaylist.trackTypes;

								expandedPlaylist = playlistExpander.expand(trackFiles, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Catches a cancel that reached the expander while expand was running.
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylistId);
						return;
					}

					if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService is told before loadedPlaylist is replaced below, so it
						// receives the playlist as it was before expansion.
						AudioService.onPlaylistExpanded(loadedPlaylist);

						if (expandedPlaylist != null)
						{
							// Broadcast that the playlist has been expanded
							Intent loadSucceededIntent = new Intent();
							loadSucceededIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							loadSucceededIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replacing the shared playlist means a later SAVE or EXPAND works on
							// the expanded version.
							loadedPlaylist = expandedPlaylist;
							loadSucceededIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							localBroadcastManager.sendBroadcast(loadSucceededIntent);
						}

						// The save runs only after the expanded broadcast has gone out; its own
						// SAVED or ERROR broadcast follows.
						if (saveAsRequested)
						{
							// Save the playlist
							savePlaylist(expandedPlaylist, saveAsFilename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, loadedPlaylistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// No playlist was loaded, so the error carries neither a filename nor a
					// playlist id.
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Saves the shared playlist; savePlaylist reports ERROR_SAVING if it is null or
				// the filename is empty.
				savePlaylist(loadedPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = null;

		if (intent != null)
		{
			action = intent.getAction();
		}

		// onStartCommand runs on the main thread while onHandleIntent may be busy on the worker.
		// Setting these flags here lets the worker's checks after load or expand see the cancel.
		// The cancel intent is still queued by super.onStartCommand, and onHandleIntent ignores
		// it.
		if (intent != null && ACTION_CANCEL.equals(action))
		{
			cancelled = true;
			if (playlistLoader != null)
			{
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null)
			{
				playlistExpander.cancel();
			}

			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		// While status is SAVING the loader holds a playlist being written, so its state is left
		// untouched; otherwise a pending or running load is marked CANCELLED.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
		{
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
		{
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * These helpers read the persisted status, so any component with a context can query progress
	 * without reaching this service instance.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns a playlist only when the load is neither cancelled nor failed and the saved copy
	 * passes the age check; otherwise it returns null.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxLoadMillisecs)
	{
		Playlist playlist = null;

		// Stored in the field so onStartCommand and onDestroy can cancel this load.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
		{
			try
			{
				long loadStartTime = System.currentTimeMillis();
				playlistLoader.load(this, playlistFilename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
				{
					// Load is complete. Check if it is stale or not.

					long loadDuration = loadStartTime - playlistLoader.timestamp;

					// The age is load start time minus the loader's timestamp. Example: saved
					// 1,800,000 ms before the load began gives 1,800,000, below the one-day
					// default, so FRESH. A negative age, a timestamp later than the start, counts
					// as stale.
					if (maxLoadMillisecs > 0 && (loadDuration < 0 || loadDuration > maxLoadMillisecs))
					{
						// The saved playlist is older than the allowed max age.

						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						// The saved playlist is recent enough

						playlist = playlistLoader.getPlaylist(Radio75971_PlaylistManager.this);

						setStatus(PlaylistStatus.FRESH);

						// Only a fresh load is passed to AudioService; a stale one is not.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException extends IOException, so it must be caught first to map to
				// NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Each failure path falls through to the ERROR_SAVING broadcast at the end: a null playlist,
	 * an empty filename or an IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);

			// Replaces playlistLoader with a loader wrapping the playlist; onDestroy leaves it
			// alone while status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null)
			{
				return;
			}

			try
			{
				playlistLoader.save(this, filename);

				setStatus(PlaylistStatus.SAVED);

				// Broadcast that the playlist has been saved
				broadcastPlaylistSaved(filename);
				// Returning here skips the error broadcast below.
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	// Send a PLAYLIST_SAVED broadcast event with some basic information
	private void broadcastPlaylistSaved(String playlistFilename)
	{
		Intent loadSucceededIntent = new Intent();
		loadSucceededIntent.setAction(ACTION_PLAYLIST_SAVED);
		loadSucceededIntent.addCategory(Intent.CATEGORY_DEFAULT);
		loadSucceededIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		localBroadcastManager.sendBroadcast(loadSucceededIntent);
	}

	// Send an ERROR broadcast event with some basic information
	private void broadcastError(String playlistFilename, String loadedPlaylistId)
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction(ACTION_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read from the field, so callers must call setStatus before broadcastError
		// to send the right reason.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFilename != null)
		{
			errorIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		}
		if (loadedPlaylistId != null)
		{
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylistId);
		}
		localBroadcastManager.sendBroadcast(errorIntent);
	}
}
