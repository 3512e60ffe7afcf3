/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread. A
 * cancel request is handled in onStartCommand on the main thread, so it can stop a job that is
 * already running. Each job records its progress as a PlaylistStatus, held in a field and also
 * written to private SharedPreferences, so other components can poll it through readStatus and the
 * is… helpers. Results go out as local broadcasts carrying filename, playlist id or status extras.
 * The loaded or expanded playlist is kept in a static field that later EXPAND and SAVE intents
 * work on, so one of those needs a prior load or setCurrentPlaylist.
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

public class Radio72206_PlaylistManager extends IntentService {
	/**
	 * Extra keys are built from this prefix, which lacks the Radio72206 segment that the action
	 * strings and getActionPrefix carry, so senders and receivers must use exactly this prefix for
	 * extras.
	 */
	private static final String NAME_PREFIX = "com.mivorio.dev396765.app388447.PlaylistManager.";
	private static final String ACTION_LOAD = "com.mivorio.dev396765.app388447.Radio72206.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev396765.app388447.Radio72206.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev396765.app388447.Radio72206.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev396765.app388447.Radio72206.PlaylistManager.action.CANCEL";

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * The service can be destroyed once its queue empties, so an instance field would lose the
	 * playlist between a LOAD and a later EXPAND or SAVE.
	 */
	private static Playlist currentPlaylist; //static for sharing between invocations
	/**
	 * Volatile, like the expander and the cancelled flag, because onStartCommand cancels them from
	 * the main thread while the worker thread is using them.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	
	public Radio72206_PlaylistManager() {
		super("Radio72206_PlaylistManager");
	}
	
	/**
	 * Creates an Intent that makes this service load a Playlist. If the service is already 
	 * performing a task this action will be queued.
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, final String playlistFilename) {
		// A max age of 0 fails the maxAgeMillis > 0 test in loadPlaylist, so no staleness check is
		// done and a file of any age is accepted.
		Intent intent = new Intent("com.mivorio.dev396765.app388447.Radio72206.PlaylistManager.action.LOAD", null, context, Radio72206_PlaylistManager.class);
		intent.putExtra(NAME_PREFIX + "extra.FILENAME", playlistFilename);
		intent.putExtra(NAME_PREFIX + "extra.MAX_AGE_MILLISECS", 0L); //never stale, let caller check
		return intent;
	}

	/**
	 * Loads a Playlist from a file
	 * @param playlistFilename Name of the file to load
	 * @return Playlist, or null in case of any error. The status then holds additional 
	 * info, values STALE, NOT_FOUND, or ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String playlistFilename, final long maxAgeMillis) {
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore == null) {
			return playlist;
		}
		try {
			// The time is captured before loading, so elapsed is measured from the file's
			// timestamp to the start of this call.
			long millis = System.currentTimeMillis(); 
			playlistStore.load(this, playlistFilename);
			// If the loader was cancelled or failed, the status stays LOADING and null is
			// returned, leaving onHandleIntent to detect the cancel.
			if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
				long elapsed = millis - playlistStore.timestamp;
				// With a one-day maxAge of 86,400,000 ms and a file saved two days ago, elapsed is
				// 172,800,000, so the result is STALE and null. A timestamp in the future makes
				// elapsed negative and is also treated as stale.
				if (maxAgeMillis > 0 && (elapsed < 0 || elapsed > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = playlistStore.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is notified here, before onHandleIntent sends the
					// PLAYLIST_LOADED broadcast.
					AudioService.onPlaylistLoaded(playlist);
				}
			}
		} catch (final FileNotFoundException e) {
			// Caught before IOException because FileNotFoundException is a subclass and would
			// otherwise be reported as ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (final IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	/**
	 * Reads the persisted status, so it works from any component even when the service is not
	 * running. It returns UNKNOWN when nothing is stored, and valueOf throws
	 * IllegalArgumentException if the stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev396765.app388447.Radio72206.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	public static String getActionPrefix() {
		return "com.mivorio.dev396765.app388447.Radio72206.PlaylistManager.";
	}
	
	/**
	 * Lets callers supply the playlist that EXPAND and SAVE operate on without a LOAD.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(final Playlist playlist, final String playlistFilename) {
		// A null playlist or a null or empty filename skips straight to ERROR_SAVING. An
		// IOException also falls through to the error broadcast, because only success returns
		// early.
		if (playlist != null && playlistFilename != null && !"".equals(playlistFilename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore != null) {
				try {
					playlistStore.save(this, playlistFilename);
	        		setStatus(PlaylistStatus.SAVED);
	        		broadcastPlaylistSaved(playlistFilename);
	        		return;
				} catch (final IOException e) {
	        		e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFilename, null);
	}

	/**
	 * Writing both the field and the preferences keeps the in-process value and the one readStatus
	 * returns the same.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(final String playlistFilename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev396765.app388447.Radio72206.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(NAME_PREFIX + "extra.FILENAME", playlistFilename);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(final String key, final PlaylistStatus status) {
		SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev396765.app388447.Radio72206.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the new status is stored before any broadcast
				// that follows, and a receiver calling readStatus sees it.
				editor.commit();
			}
		}
	}

	private void broadcastError(final String playlistFilename, final String playlistId) {
		//Listener can read the STATUS extra to determine exactly what happened
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev396765.app388447.Radio72206.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Uses the status current at call time, which is why every caller runs setStatus first.
		intent.putExtra(NAME_PREFIX + "extra.STATUS", status.name());
		if (playlistFilename != null) {
			intent.putExtra(NAME_PREFIX + "extra.FILENAME", playlistFilename);
		}
		if (playlistId != null) {
			intent.putExtra(NAME_PREFIX + "extra.PLAYLIST_ID", playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return Radio72206_PlaylistManager.readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * These helpers report the last persisted status, so a state left by an earlier job still
	 * counts until a new status is written.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING 
				|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING 
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set here because broadcasts need it, and onCreate runs before any onHandleIntent call.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is not cancelled while saving, so a save in progress is allowed to finish. A
		// running expander is cancelled in either case.
		if (status != PlaylistStatus.SAVING
				&& playlistStore != null && (playlistStore.isRunning()
						|| playlistStore.isPending())) {
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
    	if (playlistExpander != null
    			&& (playlistExpander.isRunning()
    					|| playlistExpander.isPending())) {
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
				final String playlistFilename = intent.getStringExtra(NAME_PREFIX + "extra.FILENAME");
				// The one-day default applies only when the extra is absent. createLoadIntent
				// always puts 0.
				final long maxAge = intent.getLongExtra(NAME_PREFIX + "extra.MAX_AGE_MILLISECS", 1000L * 60L * 60L * 24L); //one day
				if (playlistFilename != null && !"".equals(playlistFilename)) {
					Playlist playlist = loadPlaylist(playlistFilename, maxAge);
		        	// Any of the three signals marks the load as cancelled, including an expander
		        	// left cancelled by an earlier request.
		        	if (cancelled
		        			|| playlistStore != null && playlistStore.isCancelled()
		        			|| playlistExpander != null && playlistExpander.isCancelled()) {
		        		setStatus(PlaylistStatus.CANCELLED_LOADING);
		        		broadcastError(playlistFilename, null);
		        		return;
		        	}
	        		// A null playlist covers STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the
	        		// loader failed. The STATUS extra tells receivers which one.
	        		if (playlist == null) {
	            		Intent intentNotFound = new Intent();
	            		intentNotFound.setAction("com.mivorio.dev396765.app388447.Radio72206.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	            		intentNotFound.addCategory(Intent.CATEGORY_DEFAULT);
	            		intentNotFound.putExtra(NAME_PREFIX + "extra.STATUS", status.name());
	            		intentNotFound.putExtra(NAME_PREFIX + "extra.FILENAME", playlistFilename);
	            		localBroadcastManager.sendBroadcast(intentNotFound);
	        		} else {
	        			// Flag playlist as loaded
	        			if (playlist != null) {
		            		Intent intentReady = new Intent();
		            	    intentReady.setAction("com.mivorio.dev396765.app388447.Radio72206.PlaylistManager.broadcast.PLAYLIST_LOADED");
		            	    intentReady.addCategory(Intent.CATEGORY_DEFAULT);
	        				// Assigned before the broadcast is sent, so a receiver calling
	        				// getCurrentPlaylist gets the new playlist.
	        				currentPlaylist = playlist;
		            	    intentReady.putExtra(NAME_PREFIX + "extra.FILENAME", playlistFilename);
		            	    intentReady.putExtra(NAME_PREFIX + "extra.PLAYLIST_ID", playlist.id);
	                        localBroadcastManager.sendBroadcast(intentReady);
	        			}
	        		}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
	        		broadcastError(playlistFilename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				if (currentPlaylist != null) {
					// Captured so error broadcasts name the playlist that was being expanded.
					final String originalPlaylistId = currentPlaylist.id;
					// An absent resource id stays 0, which getStringArray rejects with
					// Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(NAME_PREFIX + "extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra(NAME_PREFIX + "extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra(NAME_PREFIX + "extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra(NAME_PREFIX + "extra.TRACK_TYPES_RES_ID", 0);
					final String playlistFilename = intent.getStringExtra(NAME_PREFIX + "extra.FILENAME");
					// A null filename passes the empty-string test. If saving is then requested,
					// savePlaylist rejects the null name and reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(playlistFilename)
							&& intent.getBooleanExtra(NAME_PREFIX + "extra.SAVE_AFTER_EXPANDING", false);

					//Expand playlist
		        	if (cancelled) {
		        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        		broadcastError(null, originalPlaylistId);
		        		return;
		        	} else {
		        		Resources resources;
			        	if (currentPlaylist != null
			        			&& (resources = getResources()) != null) {
			    			// The expander is seeded with the current id, title and metadata, so
			    			// the expanded playlist keeps them.
			    			playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id
			    					, currentPlaylist.title);
			    			if (playlistExpander != null) {
								final String[] files = resources.getStringArray(filesResId);
					    		final String[] titles = resources.getStringArray(titlesResId);
					    		final String[] descriptions = resources.getStringArray(descriptionsResId);
					    		final String[] trackTypes = resources.getStringArray(trackTypesResId);
				    			playlistExpander.description = currentPlaylist.description;
				    			playlistExpander.author = currentPlaylist.author;
				    			playlistExpander.category = currentPlaylist.category;
				    			playlistExpander.artwork = currentPlaylist.artwork;
				    			playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
			    			}
			    		}
		        	}
		        	
		        	//Check if expansion was cancelled
		        	if (playlistExpander != null && playlistExpander.isCancelled()) {
		        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        		broadcastError(null, originalPlaylistId);
		        		return;
		        	}
		        	
		        	//Evaluate expansion results
		        	if (playlist != null) {
	        			setStatus(PlaylistStatus.EXPANDED);
						// At this point currentPlaylist is still the playlist from before
						// expansion, because it is reassigned only below.
						AudioService.onPlaylistExpanded(currentPlaylist);
			        	if (playlist != null) {
		            		Intent intentReady = new Intent();
		            	    intentReady.setAction("com.mivorio.dev396765.app388447.Radio72206.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		            	    intentReady.addCategory(Intent.CATEGORY_DEFAULT);
	        	    		currentPlaylist = playlist;
		            	    intentReady.putExtra(NAME_PREFIX + "extra.PLAYLIST_ID", playlist.id);
	                        localBroadcastManager.sendBroadcast(intentReady);
			        	}
	        			// Saving runs after the EXPANDED broadcast, so the status then moves to
	        			// SAVING and on to SAVED or ERROR_SAVING.
	        			if (saveAfterExpanding) {
	        	        	savePlaylist(playlist, playlistFilename);
	        			}
		        	} else {
		        		setStatus(PlaylistStatus.ERROR_EXPANDING);
		        		broadcastError(null, originalPlaylistId);
		        	}
				} else {
					// With no current playlist there is neither a filename nor an id to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
	        	// A null currentPlaylist makes savePlaylist report ERROR_SAVING.
	        	savePlaylist(currentPlaylist, intent.getStringExtra(NAME_PREFIX + "extra.FILENAME"));
			} else if (ACTION_CANCEL.equals(action)) {
	        	//handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued. The cancel intent is still passed to
	 * super, so it is queued and later reaches onHandleIntent, where nothing is done with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancelling here rather than in onHandleIntent stops a job that is still running.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
	    	cancelled = true;
	    	if (playlistStore != null) {
	    		playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    	}
	    	if (playlistExpander != null) {
	    		playlistExpander.cancel();
	    	}
	        // After stopSelf ends the service, onDestroy cancels any loader or expander that is
	        // still running.
	        stopSelf();
		}
        return super.onStartCommand(intent, flags, startId);
	}
}
