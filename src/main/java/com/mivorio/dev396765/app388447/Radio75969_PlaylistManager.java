/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread. Each
 * stage's status is kept in a volatile field and also persisted to private SharedPreferences, so
 * the static helpers can query progress from any context. Results go out as local broadcasts
 * carrying the filename, the playlist id or the status name. A loaded or expanded playlist is kept
 * in a static field that later expand and save requests work on, so a load (or setCurrentPlaylist)
 * must come first. Cancel requests are caught in onStartCommand on the main thread and set flags
 * that the worker checks after its long steps.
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

public class Radio75969_PlaylistManager extends IntentService
{
	private static final String ACTION_PREFIX = "com.mivorio.dev396765.app388447.Radio75969.PlaylistManager.";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	/**
	 * SharedPreferences file holding a single entry under the STATUS key, whose value is always a
	 * PlaylistStatus name written by saveStatus.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev396765.app388447.Radio75969.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";
	public static final String EXTRA_PREFIX = "com.mivorio.dev396765.app388447.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	/**
	 * Same value as ACTION_PREFIX, so receivers can match every action and broadcast name by this
	 * prefix through getActionPrefix.
	 */
	public static final String INTENT_ACTION_PREFIX = ACTION_PREFIX;
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	/** Most recently accessed Playlist instance */
	private static Playlist currentPlaylist = null;

	/**
	 * Assigned in onCreate; every broadcast helper depends on it.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker assigns these while onStartCommand and onDestroy, on the main
	 * thread, read and cancel them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL request and never cleared in this class; the service stops itself at the
	 * same time.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the persisted status, read when building the status extra of broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio75969_PlaylistManager()
	{
		super("Radio75969_PlaylistManager");
	}

	/**
	 * Sends the current status name so receivers can tell which stage failed; a null filename or
	 * id is left out rather than sent as an extra.
	 */
	private void broadcastError(String fileName, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
			intent.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}

	static Intent createLoadIntent(Context context, String fileName)
	{
		// A max age of 0 turns off the staleness test in loadPlaylist, so the stored playlist is
		// accepted whatever its age.
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio75969_PlaylistManager.class);
		intent.putExtra(Radio75969_PlaylistManager.EXTRA_FILENAME, fileName);
		intent.putExtra(Radio75969_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getActionPrefix()
	{
		return INTENT_ACTION_PREFIX;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * These checks read the persisted status rather than the service, so they work without a
	 * reference to a running instance and reflect only the last status written.
	 */
	static boolean isExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns a playlist only when the load is neither cancelled nor failed and is fresh enough.
	 * Otherwise it returns null, with the status set to STALE, NOT_FOUND or ERROR_LOADING, or left
	 * at LOADING when the loader reports a cancel or failure.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeInMilliSeconds)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Taken before the load so the age is measured from the moment of the request.
				long timeOfRequest = System.currentTimeMillis();
				loader.load(this, fileName);
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long ageOfPlaylist = (timeOfRequest - loader.timestamp);
					// Example: with maxAge 86400000 and a timestamp 90000000 ms before the
					// request, the age is 90000000, which is over the limit, so the result is
					// STALE and null. A negative age, meaning a timestamp after the request, is
					// also stale. A maxAge of 0 or less skips the test.
					if (maxAgeInMilliSeconds > 0 && (ageOfPlaylist < 0 || ageOfPlaylist > maxAgeInMilliSeconds))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException ex)
			{
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to yield NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing is stored. valueOf turns the stored name back into the enum,
	 * and it throws IllegalArgumentException for a name that is not a constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS))
		{
			String sStatus = prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(sStatus);
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Only a non-null playlist and a non-empty file name lead to a save. Any other input, or an
	 * IOException, falls through to ERROR_SAVING and an error broadcast. Success returns early
	 * after SAVED and a saved broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{
		if (playlist != null && fileName != null && !"".equals(fileName))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces any loader left from a load; while the status is SAVING, onDestroy does not
			// cancel it.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
			{
				return;
			}
			try
			{
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);
				return;
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	private void saveStatus(String key, PlaylistStatus status)
	{
		// commit() writes synchronously on the calling worker thread and returns once the value is
		// stored.
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Keeps the broadcast copy and the copy read by the static checks in step; every status change
	 * should go through here.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus(PREFS_STATUS, status);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Shut down if we're still going
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
		{
			// A loader is spared while saving so a save in progress is not cut short; an expander
			// that is pending or running is cancelled in any state.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// LOADING is set before the filename is checked, so an empty name still passes
				// through LOADING on its way to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Set default max age to 1 day
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A missing max-age extra gives one day, whereas createLoadIntent passes 0 to skip
				// the age test.
				if (fileName == null || "".equals(fileName))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(fileName, maxAge);
					// A cancel outranks the load result: even a loaded playlist is dropped and
					// reported as CANCELLED_LOADING. A cancelled expander left from an earlier
					// expand also counts.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else
					{
						if (playlist != null)
						{
							// Stored before the broadcast, so receivers calling getCurrentPlaylist
							// get this playlist.
							currentPlaylist = playlist;
							Intent notification = new Intent();
							notification.setAction(BROADCAST_PLAYLIST_LOADED);
							notification.addCategory(Intent.CATEGORY_DEFAULT);
							notification.putExtra(EXTRA_FILENAME, fileName);
							notification.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(notification);
						}
						else
						{
							// Null covers STALE, NOT_FOUND, ERROR_LOADING and loader failures that
							// leave LOADING; the status extra tells them apart.
							Intent notification = new Intent();
							notification.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							notification.addCategory(Intent.CATEGORY_DEFAULT);
							notification.putExtra(EXTRA_STATUS, status.name());
							notification.putExtra(EXTRA_FILENAME, fileName);
							broadcastManager.sendBroadcast(notification);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on currentPlaylist; with none it ends in ERROR_EXPANDING and an
				// error broadcast with no filename or id.
				Playlist playlist = currentPlaylist;
				if (playlist != null)
				{
					// An absent id defaults to 0, and getStringArray throws
					// Resources.NotFoundException for 0, so callers must supply all four ids.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					boolean save = false;
					// A save is considered only when the filename is not empty. A null filename
					// still passes this test and reaches savePlaylist, which then reports
					// ERROR_SAVING.
					if (!"".equals(fileName))
					{
						save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					String playlistId = playlist.id;
					Playlist newPlaylist = null;
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = playlist.description;
								expander.copyright = playlist.copyright;
								expander.author = playlist.author;
								expander.imageUrl = playlist.imageUrl;
								newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel during expansion outranks a built result.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (newPlaylist != null)
					{
						// EXPANDED is set and broadcast before any save, so listeners hear of the
						// expansion even if the save later fails.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (newPlaylist != null)
						{
							currentPlaylist = newPlaylist;
							Intent notification = new Intent();
							notification.setAction(BROADCAST_PLAYLIST_EXPANDED);
							notification.addCategory(Intent.CATEGORY_DEFAULT);
							notification.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(notification);
						}
						if (save)
						{
							// Runs inline on this worker thread, moving the status through SAVING
							// to SAVED or ERROR_SAVING.
							savePlaylist(newPlaylist, fileName);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds; with none, savePlaylist reports
				// ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, fileName);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// CANCEL still handled by onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Because this runs on the main thread, a cancel reaches the loader and expander while the
		// worker is still busy. The intent is still passed to super, which queues it for
		// onHandleIntent, where it has no effect.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			// Process these on a different thread from the processing thread
			cancelled = true;
			if (loader != null)
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}
			// onDestroy follows and repeats the cancel on any loader or expander still pending or
			// running.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
