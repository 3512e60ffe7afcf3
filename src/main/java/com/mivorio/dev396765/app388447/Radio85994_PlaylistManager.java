/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and records each step as a PlaylistStatus both in a field and in private SharedPreferences so
 * other components can poll it through readStatus and the is* helpers. Results go out as local
 * broadcasts whose action names start with getPrefix(). Loaded and expanded playlists are also
 * kept in the static sharedPlaylist, which the EXPAND and SAVE actions read. A CANCEL intent is
 * caught in onStartCommand on the main thread, which flags the current loader or expander and
 * stops the service; onHandleIntent checks those flags after its work returns.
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

public class Radio85994_PlaylistManager extends IntentService
{
	/**
	 * Volatile because the worker thread writes it in setStatus while onDestroy reads it on the
	 * main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Used for both loading and saving; volatile so that onStartCommand and onDestroy on the main
	 * thread see the instance the worker is using.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it outlives each service instance; set by the loaded and expanded broadcasts and
	 * by setSharedPlaylist, and read by EXPAND and SAVE.
	 */
	private static Playlist sharedPlaylist;
	/**
	 * Set only by a CANCEL intent and never reset on this instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager localBroadcastManager;

	public Radio85994_PlaylistManager()
	{
		super("Radio85994_PlaylistManager");
	}

	public static String getPrefix()
	{
		return "com.mivorio.dev396765.app388447.Radio85994.PlaylistManager.";
	}

	static Intent createLoadIntent(Context context, String filename)
	{
		// A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
		// accepted.
		Intent intent = new Intent(getPrefix() + "action.LOAD", null, context, Radio85994_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here, and isSaving also counts it as saving.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getSharedPlaylist()
	{
		return sharedPlaylist;
	}
	
	static void setSharedPlaylist(Playlist playlist)
	{
		Radio85994_PlaylistManager.sharedPlaylist = playlist;
	}
	
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev396765.app388447.Radio85994.PlaylistManager", MODE_PRIVATE);

		if (prefs != null && prefs.contains("STATUS"))
		{
			// writeStatus stores this key as an enum name(), so valueOf finds the constant; any
			// other stored string would make valueOf throw IllegalArgumentException.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is left running so the file write is not cut short; only a pending or
		// running load is marked cancelled.
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if(expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Returns the playlist only when the load finished without being cancelled or failing and
	 * passed the age check. Otherwise it returns null and records STALE, NOT_FOUND or
	 * ERROR_LOADING; a cancelled or failed load leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();

		if(loader != null)
		{
			try
			{
				// Taken before loading, so the age is measured from the time of the request.
				long timestampMillis = System.currentTimeMillis();
				loader.load(this, filename);

				if(!loader.isCancelled() && !loader.hasFailed())
				{
					long age = timestampMillis - loader.timestamp;
					// Example: with maxAge 86400000 and a file timestamp 90000000 ms before now,
					// age is 90000000, which is greater than maxAge, so the result is STALE and
					// null. A timestamp in the future gives a negative age and is also STALE.
					if(maxAge > 0 && (age < 0 || age > maxAge))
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
			catch(FileNotFoundException fileNotFound)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Sets SAVING before writing so that isSaving reports true during the write. A null playlist,
	 * or a null or empty filename, skips the write and reports ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if(playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);

			if(loader == null) return;

			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			}
			catch(IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent == null) return;

		String action = intent.getAction();

		if((getPrefix() + "action.LOAD").equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.FILENAME");
			// Intents without this extra fall back to 86400000 ms (24 hours); createLoadIntent
			// passes 0 instead.
			final long maxAge = intent.getLongExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

			if(filename != null && !"".equals(filename))
			{
				Playlist playlist = loadPlaylist(filename, maxAge);

				// Checked after the load returns, because a CANCEL can arrive on the main thread
				// while the load runs. The expander test also covers an expander left over from an
				// earlier EXPAND on this instance.
				if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					if(playlist != null)
					{
						broadcastPlaylistLoaded(filename, playlist);	
					}
					else
					{
						// Reached for a stale, missing or unreadable file, or for a failed load;
						// the broadcast carries whatever status loadPlaylist left.
						broadcastPlaylistNotLoaded(filename);
					}
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		}
		else if((getPrefix() + "action.EXPAND").equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion works on the playlist that was last loaded or expanded; with none,
			// ERROR_EXPANDING is reported with no id.
			Playlist playlist = sharedPlaylist;

			if(playlist != null)
			{
				String playlistId = playlist.id;
				// Each resource id must name a string array; with the default of 0, getStringArray
				// throws Resources.NotFoundException.
				int filesResId = intent.getIntExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descsResId = intent.getIntExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int typesResId = intent.getIntExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.FILENAME");
				// Saving after expansion needs the flag set and a filename other than the empty
				// string.
				boolean save = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				final Playlist expandedPlaylist;
				
				if(cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else
				{
					if(playlist != null)
					{
						Resources resources = getResources();

						if(resources != null)
						{
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

							if(expander != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descs = resources.getStringArray(descsResId);
								String[] types = resources.getStringArray(typesResId);

								// The expander starts from the current playlist's arrays; expand
								// then receives the resource arrays, and build produces the
								// result.
								expander.files = playlist.files;
								expander.titles = playlist.titles;
								expander.descriptions = playlist.descriptions;
								expander.trackTypes = playlist.trackTypes;

								expandedPlaylist = expander.expand(files, titles, descs, types).build();
							}
							else
							{
								expandedPlaylist = null;
							}
						}
						else
						{
							expandedPlaylist = null;
						}
					}
					else
					{
						expandedPlaylist = null;
					}
				}

				if(expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if(expandedPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the playlist that was expanded, and
					// broadcastPlaylistExpanded then puts the expanded result into sharedPlaylist.
					AudioService.onPlaylistExpanded(playlist);
					broadcastPlaylistExpanded(expandedPlaylist);

					if(save)
					{
						// The save runs inline after the EXPANDED broadcast and moves the status
						// on to SAVING, then to SAVED or ERROR_SAVING.
						savePlaylist(expandedPlaylist, filename);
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
		else if((getPrefix() + "action.SAVE").equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever sharedPlaylist holds at this moment; if it holds nothing,
			// savePlaylist reports ERROR_SAVING.
			savePlaylist(sharedPlaylist, intent.getStringExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.FILENAME"));
		}
		else if((getPrefix() + "action.CANCEL").equals(action))
		{
			// Cancellation is handled in onStartCommand.
		}
	}

	/**
	 * Keeps the field and the stored value in step. The broadcasts read the field, so the status
	 * must be set before any broadcast that reports it.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		writeStatus("STATUS", status);
	}

	private void writeStatus(String key, PlaylistStatus value)
	{
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev396765.app388447.Radio85994.PlaylistManager", MODE_PRIVATE);

		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if(editor != null)
			{
				editor.putString(key, value.name());
				// commit writes synchronously, so a readStatus call that runs after this returns
				// sees the new value.
				editor.commit();
			}
		}
	}
	
	private void broadcastPlaylistLoaded(String filename, Playlist playlist)
	{
		if(playlist != null)
		{
			Intent broadcast = new Intent();
			broadcast.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// Stored before sending so that receivers can fetch the playlist through
			// getSharedPlaylist; the broadcast itself carries only the id.
			sharedPlaylist = playlist;
			broadcast.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.FILENAME", filename);
			broadcast.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			localBroadcastManager.sendBroadcast(broadcast);
		}
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist)
	{
		if(playlist != null)
		{
			Intent broadcast = new Intent();
			broadcast.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			sharedPlaylist = playlist;
			broadcast.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			localBroadcastManager.sendBroadcast(broadcast);
		}
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(broadcast);
	}
		
	private void broadcastPlaylistNotLoaded(String filename)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.STATUS", status.name());
		broadcast.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(broadcast);
	}
	
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(getPrefix() + "broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the status set just before the call, such as CANCELLED_LOADING or ERROR_SAVING.
		broadcast.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.STATUS", status.name());

		if(filename != null)
		{
			broadcast.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.FILENAME", filename);
		}
		
		if(playlistId != null)
		{
			broadcast.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		
		localBroadcastManager.sendBroadcast(broadcast);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread before the intent is queued, so a cancel reaches work already
		// running on the worker thread instead of waiting behind it.
		if(intent != null && (getPrefix() + "action.CANCEL").equals(intent.getAction()))
		{
			cancelled = true;

			if(loader != null)
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if(expander != null)
			{
				expander.cancel();
			}

			stopSelf();
		}

		// The CANCEL intent is still passed on to be queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
