/*
 * Loads, expands and saves a playlist as an IntentService, handling one queued intent at a time on
 * its worker thread. Each step records its progress as a status, both in a field and in
 * SharedPreferences, so other components can query it through the static helpers. Results go out
 * as local broadcasts. The latest loaded or expanded playlist is kept in a static field that
 * callers read and write. Cancel requests are caught in onStartCommand before they are queued, so
 * they can stop a load or expansion that is already running.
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


public class Radio75965_PlaylistManager extends IntentService {
	
	/**
	 * Preference key under which setStatus persists the status name and from which readStatus
	 * reads it back.
	 */
	private static final String KEY_STATUS = "STATUS";
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread, while onHandleIntent
	 * updates this field on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel request in onStartCommand and checked by load and expand handling, both
	 * before and after the work.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Current loader, used for both loading and saving; kept so that a cancel request or onDestroy
	 * can mark it CANCELLED.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so it outlives each service instance. The loaded and expanded broadcasts set it,
	 * expand and save requests read it, and the static getter and setter expose it.
	 */
	private static Playlist sharedPlaylist;

	
	public Radio75965_PlaylistManager() {
		super("Radio75965_PlaylistManager");
	}
	
	/**
	 * Prefix of the action and broadcast strings below; the EXTRA keys use a different prefix.
	 */
	public static String getActionPrefix(){
		return "com.mivorio.dev396765.app388447.Radio75965.PlaylistManager.";
	}
	
	private static final String PREFS_NAME = "com.mivorio.dev396765.app388447.Radio75965.PlaylistManager";
	
	/**
	 * One day in milliseconds (24 × 60 × 60 × 1000). It applies only when a load intent has no
	 * max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLIS = 86400000L;
	
	private static final String ACTION_LOAD = "com.mivorio.dev396765.app388447.Radio75965.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.mivorio.dev396765.app388447.Radio75965.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev396765.app388447.Radio75965.PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND = "com.mivorio.dev396765.app388447.Radio75965.PlaylistManager.action.EXPAND";
	
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev396765.app388447.Radio75965.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev396765.app388447.Radio75965.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev396765.app388447.Radio75965.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev396765.app388447.Radio75965.PlaylistManager.broadcast.ERROR";		
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev396765.app388447.Radio75965.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app388447.PlaylistManager.extra.MAX_AGE_MILLISECS";		
	private static final String EXTRA_FILENAME = "com.mivorio.dev396765.app388447.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app388447.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app388447.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app388447.PlaylistManager.extra.TRACK_TYPES_RES_ID";	
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app388447.PlaylistManager.extra.FILES_RES_ID";		
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app388447.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.mivorio.dev396765.app388447.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app388447.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Requests a load with max age 0, which loadPlaylist treats as accepting a stored playlist of
	 * any age.
	 */
	static Intent createLoadIntent(Context context, String filename){
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio75965_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);		
		return intent;
	}
	
	/**
	 * Returns a playlist only if the load was neither cancelled nor failed and it is young enough.
	 * Otherwise it returns null and records STALE, NOT_FOUND or ERROR_LOADING. If the loader stops
	 * without throwing, the caller's LOADING status is left unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis){
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null){
			try {
				// Taken before the load, so age runs from the loader's timestamp up to the start
				// of this load.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()){
					long age = now - loader.timestamp;
					// Example: with maxAge 86,400,000 and a timestamp 1,000 ms before now, age is
					// 1,000, so the result is FRESH. A negative age, meaning a timestamp in the
					// future, counts as STALE unless maxAge is 0 or less.
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)){
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before the caller broadcasts the result.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Keeps the field and the persisted copy in step. commit() writes synchronously, so readStatus
	 * in another component sees the new value before any broadcast that follows.
	 */
	private void setStatus(PlaylistStatus newStatus){
		status = newStatus;
		writeStatusPref(KEY_STATUS, newStatus);		
	}
	
	private void writeStatusPref(String key, PlaylistStatus value){
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null){
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null){
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}	
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet. The stored string goes through the enum's
	 * valueOf, so it must match a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context){
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null){
			if (preferences.contains(KEY_STATUS)){
				result = PlaylistStatus.valueOf(preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}
	
	/**
	 * These helpers read the persisted status, so they work without a reference to the running
	 * service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context){
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context){
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}	
	
	static boolean isSavingOrExpanding(ContextWrapper context){
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}	
	
	static Playlist getSharedPlaylist(){
		return sharedPlaylist;
	}
	
	static void setSharedPlaylist(Playlist playlist){
		sharedPlaylist = playlist;
	}
	
	/**
	 * Creates the broadcast manager before any intent is handled, since every result path sends
	 * through it.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Runs on the worker thread and dispatches on the action. Each branch first sets an
	 * in-progress status (LOADING, EXPANDING or SAVING) so readers can see work under way.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra falls back to one day; intents from createLoadIntent always
				// carry 0.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLIS);
				// A null or empty filename ends with ERROR_LOADING without the loader ever being
				// created.
				if (filename != null && !"".equals(filename)){
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation counts whether it comes from the service flag, the loader or an
					// existing expander. It yields CANCELLED_LOADING and an error broadcast even
					// when a playlist was read.
					if(!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())){
						if (playlist != null) {
							broadcastPlaylistLoaded(playlist, filename);
						} else {
							// This broadcast carries the status that loadPlaylist left behind:
							// STALE, NOT_FOUND, ERROR_LOADING, or LOADING if the loader stopped
							// without an exception.
							broadcastPlaylistNotLoaded(filename);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)){
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion works on the shared playlist. Without one it ends with ERROR_EXPANDING
				// and an error broadcast that has neither a filename nor an id.
				Playlist currentPlaylist = sharedPlaylist;
				if (currentPlaylist != null) {
					String playlistId = currentPlaylist.id;

					// Each resource id defaults to 0 when its extra is missing.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving after expansion needs the flag and a filename that is not empty. A
					// null filename passes this check, but savePlaylist then rejects it and ends
					// with ERROR_SAVING.
					boolean savePlaylist = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist playlist = null;

					// A cancel that arrives before expansion starts ends here, without building an
					// expander.
					if (cancelled){
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else {
						Resources resources = getResources();
						if(resources != null) {
							// The new expander takes the id and title. The four resource arrays
							// supply the per-track data, and the metadata copied below carries
							// over from the current playlist.
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
							if (expander != null) {
								String[] trackNames = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								expander.description = currentPlaylist.description;
								expander.album = currentPlaylist.album;
								expander.artist = currentPlaylist.artist;
								expander.genre = currentPlaylist.genre;

								playlist = expander.expand(trackNames, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation during expansion takes priority over any result that was built.
					if (expander != null && expander.isCancelled()){
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {	
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService receives the playlist as it was before expansion. The next
						// call then replaces sharedPlaylist with the expanded one.
						AudioService.onPlaylistExpanded(currentPlaylist);
						
						broadcastPlaylistExpanded(playlist);
						
						if (savePlaylist){
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)){
				// Saves whatever playlist is currently shared. savePlaylist handles a null
				// playlist or filename.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(sharedPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)){
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Saves by wrapping the playlist in a new PlaylistLoader, which also replaces the loader
	 * field. Success leads to SAVED and a saved broadcast. A null playlist, a null or empty
	 * filename, or an IOException leads to ERROR_SAVING and an error broadcast carrying the
	 * filename.
	 */
	private void savePlaylist(Playlist playlist, String filename){
		if (playlist != null && filename != null && !"".equals(filename)){
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}		
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);		
	}
	
	/**
	 * Updates sharedPlaylist before sending, so receivers that call getSharedPlaylist find the new
	 * playlist.
	 */
	private void broadcastPlaylistLoaded(Playlist playlist, String filename){
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			sharedPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastPlaylistSaved(String filename){
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}	
	
	private void broadcastPlaylistNotLoaded(String filename){
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Includes the status name so receivers can tell why nothing was loaded.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist){
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			sharedPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastError(String filename, String playlistId){
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Every error broadcast carries the current status; the filename and playlist id are added
		// only when they are not null.
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null){
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null){
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}		
		broadcastManager.sendBroadcast(intent);
	}	
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while
	 * onHandleIntent is still busy. The cancel intent is still passed to super and queued, where
	 * onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null){
			if (ACTION_CANCEL.equals(intent.getAction())){
				cancelled = true;
				if (loader != null){
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null){
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}	
	
	/**
	 * A pending or running loader is marked cancelled unless a save is in progress, so a save in
	 * progress can finish. A pending or running expander is always cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())){
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())){
			expander.cancel();
		}		
		super.onDestroy();
	}
	
}
