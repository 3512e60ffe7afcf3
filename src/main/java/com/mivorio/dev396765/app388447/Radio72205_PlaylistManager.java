/*
 * Runs playlist work on the IntentService worker thread: a load intent reads a playlist file and
 * checks its age, an expand intent builds a new playlist from four resource string arrays on top
 * of the current one, and a save intent writes the current playlist to a file. Each step records a
 * PlaylistStatus both in the status field and in private shared preferences, so the static is*
 * helpers can query progress from any ContextWrapper. Results go out as local broadcasts carrying
 * filename, playlist id or status extras. The loaded or expanded playlist is kept in a static
 * field shared across service instances, and cancel intents are acted on in onStartCommand.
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
 * Intents are handled one at a time on a single worker thread, while onStartCommand and onDestroy
 * run on the main thread, which is why the fields shared between them are volatile.
 */
public class Radio72205_PlaylistManager extends IntentService {

	// *** Actions ***
	// prefix used to create action values
	public static final String ACTION_PREFIX = "com.mivorio.dev396765.app388447.Radio72205.PlaylistManager.";
	// parts to add to ACTION_PREFIX to get action values
	private static final String ACTION_PART_LOAD = "action.LOAD";
	private static final String ACTION_PART_EXPAND = "action.EXPAND";
	private static final String ACTION_PART_CANCEL = "action.CANCEL";
	private static final String ACTION_PART_SAVE = "action.SAVE";	
	// full string values of the above 
	public static final String ACTION_LOAD = (ACTION_PREFIX + ACTION_PART_LOAD);
	public static final String ACTION_EXPAND = (ACTION_PREFIX + ACTION_PART_EXPAND);
	public static final String ACTION_CANCEL = (ACTION_PREFIX + ACTION_PART_CANCEL);
	public static final String ACTION_SAVE = (ACTION_PREFIX + ACTION_PART_SAVE);
		
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	// *** Actions ***
	
	// *** Broadcast actions ***	
	// Prefix used to create broadcast values
	private static final String BROADCAST_ACTION_PREFIX = "com.mivorio.dev396765.app388447.Radio72205.PlaylistManager.broadcast.";
	// parts to add to BROADCAST_ACTION_PREFIX to get broadcast values
	private static final String BROADCAST_ACTION_PART_LOADED = "PLAYLIST_LOADED";
	private static final String BROADCAST_ACTION_PART_NOT_LOADED = "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ACTION_PART_EXPANDED = "PLAYLIST_EXPANDED";
	private static final String BROADCAST_ACTION_PART_SAVED = "PLAYLIST_SAVED";	
	private static final String BROADCAST_ACTION_PART_ERROR = "ERROR";	
	// full string values of the above 
	public static final String BROADCAST_ACTION_LOADED = (BROADCAST_ACTION_PREFIX + BROADCAST_ACTION_PART_LOADED);
	public static final String BROADCAST_ACTION_NOT_LOADED = (BROADCAST_ACTION_PREFIX + BROADCAST_ACTION_PART_NOT_LOADED);
	public static final String BROADCAST_ACTION_EXPANDED = (BROADCAST_ACTION_PREFIX + BROADCAST_ACTION_PART_EXPANDED);
	public static final String BROADCAST_ACTION_SAVED = (BROADCAST_ACTION_PREFIX + BROADCAST_ACTION_PART_SAVED);
	public static final String BROADCAST_ACTION_ERROR = (BROADCAST_ACTION_PREFIX + BROADCAST_ACTION_PART_ERROR);	
	// *** Broadcast actions ***	

	// *** Extras ***
	// Prefix used to create extra values
	private static final String EXTRA_PREFIX = "com.mivorio.dev396765.app388447.PlaylistManager.extra.";
	// parts to add to EXTRA_PREFIX to get extra values
	private static final String EXTRA_PART_FILENAME = "FILENAME";
	private static final String EXTRA_PART_FILES_RES_ID = "FILES_RES_ID";
	private static final String EXTRA_PART_TITLES_RES_ID = "TITLES_RES_ID";
	private static final String EXTRA_PART_DESCRIPTIONS_RES_ID = "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_PART_TRACK_TYPES_RES_ID = "TRACK_TYPES_RES_ID";
	private static final String EXTRA_PART_PLAYLIST_ID = "PLAYLIST_ID";
	private static final String EXTRA_PART_STATUS = "STATUS";
	private static final String EXTRA_PART_SAVE_AFTER_EXPANDING = "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PART_MAX_AGE_MILLISECS = "MAX_AGE_MILLISECS";	

	// full string values of the above 
	public static final String EXTRA_FILENAME = (EXTRA_PREFIX + EXTRA_PART_FILENAME);
	public static final String EXTRA_FILES_RES_ID = (EXTRA_PREFIX + EXTRA_PART_FILES_RES_ID);
	public static final String EXTRA_TITLES_RES_ID = (EXTRA_PREFIX + EXTRA_PART_TITLES_RES_ID);
	public static final String EXTRA_DESCRIPTIONS_RES_ID = (EXTRA_PREFIX + EXTRA_PART_DESCRIPTIONS_RES_ID);
	public static final String EXTRA_TRACK_TYPES_RES_ID = (EXTRA_PREFIX + EXTRA_PART_TRACK_TYPES_RES_ID);
	public static final String EXTRA_PLAYLIST_ID = (EXTRA_PREFIX + EXTRA_PART_PLAYLIST_ID);
	public static final String EXTRA_STATUS = (EXTRA_PREFIX + EXTRA_PART_STATUS);
	public static final String EXTRA_SAVE_AFTER_EXPANDING = (EXTRA_PREFIX + EXTRA_PART_SAVE_AFTER_EXPANDING);
	public static final String EXTRA_MAX_AGE_MILLISECS = (EXTRA_PREFIX + EXTRA_PART_MAX_AGE_MILLISECS);
	// *** Extras ***

	// name of the shared preferences file
	private static final String PREFERENCES_NAME = "com.mivorio.dev396765.app388447.Radio72205.PlaylistManager";

	// values stored in shared preferences
	public static final String PREFERENCE_STATUS = "STATUS";
	
	/**
	 * Set by whichever of loadPlaylist or savePlaylist ran last, and read from the main thread by
	 * onDestroy and onStartCommand to cancel work in progress.
	 */
	private volatile Playlist.PlaylistLoader loader;	
	/**
	 * Created only by the expand action; calling cancel() on it is how onDestroy and a cancel
	 * intent stop an expansion.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Holds the value last written to preferences by setStatus and starts as UNKNOWN for each new
	 * service instance; broadcasts copy its name into their status extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives the service between intents; load and expand replace it, expand and
	 * save read it, and other classes reach it through the getter and setter.
	 */
	static private Playlist currentPlaylist = null;
	
	// local broadcast manager for sending notifications
	private LocalBroadcastManager broadcastManager;

	// set when a cancel action is received
	private volatile boolean cancelled;
	
	/**
	 * Reads the status persisted by writeStatus; returns UNKNOWN when no status key is stored,
	 * otherwise converts the stored enum name back with valueOf.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus returnValue = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains(PREFERENCE_STATUS))
			{
				returnValue = PlaylistStatus.valueOf(prefs.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
			}			
		}
		
		return returnValue;
	}
			
	/**
	 * A maximum age of 0 switches off the age test in loadPlaylist, so any file that loads is
	 * parsed and reported FRESH.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio72205_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	/**
	 * EXPANDING counts as loading too, so callers see true through both phases; any other status,
	 * including UNKNOWN when nothing is stored, gives false.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus currentStatus = readStatus(context);
		
		if ((currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING))
		{
			return true;
		}
		
		return false;	
	}
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus currentStatus = readStatus(context);
		
		if (currentStatus == PlaylistStatus.EXPANDING)
		{
			return true;
		}
		
		return false;	
	}
	/**
	 * True for SAVING or EXPANDING; LOADING on its own gives false.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus currentStatus = readStatus(context);
		
		if ((currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING))
		{
			return true;
		}		
		
		return false;	
	}
	
	public Radio72205_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Radio72205_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Obtained before any intent is handled because every broadcast sent from the worker
		// thread goes through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}	
	
	/**
	 * While SAVING the loader is left alone so a save in progress is not cut short; otherwise a
	 * pending or running loader is marked CANCELLED. The expander is cancelled whatever the
	 * status.
	 */
	@Override
	public void onDestroy()
	{
        // tell loader and expander to return
        if (status == PlaylistStatus.SAVING)
        {
            // do nothing while saving
        }
		else if ((loader != null) && (loader.isPending() || loader.isRunning()))
        {
        	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning()))
        {
        	expander.cancel();
        }
        
		super.onDestroy();
	}
	
	/**
	 * Returns the parsed playlist only when the load succeeded and the file is young enough. Every
	 * other outcome returns null, after setting STALE, NOT_FOUND or ERROR_LOADING, or with the
	 * caller's LOADING status left in place when the loader reports itself cancelled or failed.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
        // called in worker thread
		Playlist returnValue = null;
                    		
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
            	// Taken before loading, so the file's age is measured from when the request began
            	// rather than after reading finished.
            	long startTime = System.currentTimeMillis();
            	
            	loader.load(this, filename);
                
                // check that we haven't been cancelled
                if (loader.isCancelled() || loader.hasFailed())
                {
                    // returnValue already null, just return                     
                }
                else
                {
                	// have file on disk, but check age ...
                	long ageMillis = startTime - loader.timestamp;
                	// Example: with maxAgeMillis 86,400,000 a timestamp 90,000,000 ms before
                	// startTime is STALE; a timestamp later than startTime gives a negative age
                	// and is also STALE; maxAgeMillis 0 skips the test.
                	if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis))
                	{
                		// too old, even though succesfully loaded (just needed to know reported age)
                		setStatus(PlaylistStatus.STALE);
                	}
                	else
                	{
                		// successfully loaded file from disk, parse it
                		returnValue = loader.getPlaylist(this);
                    
                		// set fresh
                		setStatus(PlaylistStatus.FRESH);
                		// AudioService is notified here, before the caller stores the playlist as
                		// current and sends the LOADED broadcast.
                		AudioService.onPlaylistLoaded(returnValue);
                	}
                }
            }
            catch (FileNotFoundException ee)
            {
                // FileNotFoundException is a subclass of IOException, so its catch must come first
                // or the second catch would make it unreachable and fail to compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ee)
            {
                ee.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }      
        
        return returnValue;
	}
	
	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast at
	 * once; otherwise the status moves through SAVING to SAVED with a SAVED broadcast, or to
	 * ERROR_SAVING if the write throws.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// called in worker thread
		
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);		
            return;
		}
		
        setStatus(PlaylistStatus.SAVING);
		
        // Replaces the loader field, so a cancel intent arriving now marks this saving loader
        // CANCELLED, while onDestroy leaves it alone because the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null)
        {
            return;
        }
        try
        {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
            // Returning here keeps the error status and broadcast below for the exception path
            // only.
            return;
        }
        catch (IOException ee)
        {
            ee.printStackTrace();
        }
        
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
	}
		
	/**
	 * Keeps the field and the stored preference in step: the field feeds broadcast extras and the
	 * preference feeds the static is* checks.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		writeStatus(PREFERENCE_STATUS, status);			
	}
	/**
	 * The current status name is always included, so receivers can tell which failure happened;
	 * filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
        	intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);	
        
	}	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);			
	}
	  
	
	/**
	 * Stores the enum name, which readStatus turns back into a PlaylistStatus with valueOf.
	 */
	private void writeStatus(String key, PlaylistStatus value)
	{
    	SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
    	if (prefs != null)
    	{
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null)
    		{
    			editor.putString(key, value.name());
    			// synchronously write
    			editor.commit();
    		}
    	}
	}
	
	/**
	 * Dispatches on the intent action; a null intent or an unrecognised action does nothing.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
			
                // called in worker thread
                setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is 1000 * 60 * 60 * 24 = 86,400,000 ms, one day;
				// createLoadIntent always supplies 0 instead.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
				Playlist loadedPlaylist = null;
                
				// validate filename
                if (filename == null || "".equals(filename))
                {
                    // A missing or empty name fails at once, so loadPlaylist is never called with
                    // it.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {

                	// load playlist from file
                	loadedPlaylist = loadPlaylist(filename, maxAgeMillis);

                	// check for cancellation
                	if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                		// cancelled
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
                		// Cancellation overrides whatever status loadPlaylist set, including
                		// FRESH, and the loaded playlist is not stored.
                		broadcastError(filename, null);
                	} else {

                		// Null covers STALE, NOT_FOUND and ERROR_LOADING, and also a loader that
                		// reported failure, in which case the status extra still reads LOADING.
                		if (loadedPlaylist == null) {
                			// failed, status already set
                			Intent notLoadedIntent = new Intent();
                			notLoadedIntent.setAction(BROADCAST_ACTION_NOT_LOADED);
                			notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                			notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                			notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                			broadcastManager.sendBroadcast(notLoadedIntent);
                		} else {
                			// success (status already set)                                            
                			Intent loadedIntent = new Intent();
                			loadedIntent.setAction(BROADCAST_ACTION_LOADED);
                			loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                			// The current playlist is stored before the broadcast is sent, so
                			// receivers calling getCurrentPlaylist see the new one.
                			setCurrentPlaylist(loadedPlaylist);
                			loadedIntent.putExtra(EXTRA_FILENAME, filename);
                			loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                			broadcastManager.sendBroadcast(loadedIntent);
                		}
                	}
                }
			} 
			else if (ACTION_EXPAND.equals(action)) {
		        // load and expand audio files
				
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion builds on the playlist left by an earlier load or expand; if there is
				// none, it ends below with ERROR_EXPANDING.
				Playlist playlistToExpand = Radio72205_PlaylistManager.currentPlaylist;
				
				
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving afterwards needs the flag set and a filename other than the empty string;
                // a missing filename still passes here and then ends in savePlaylist with
                // ERROR_SAVING.
                final boolean saveAfterExpanding = new Boolean("".equals(filename) == false && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				
		        Playlist playlistAfterExpanding = null;
		        
		        if (playlistToExpand == null)
		        {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;			        
		        }		        

				// Captured first so error broadcasts carry the source playlist's id; on success it
				// is replaced with the expanded playlist's id.
				String playlistId = playlistToExpand.id;

    			// Catches a cancel that arrived before this intent's work began; a cancel during
    			// expansion is detected afterwards through the expander.
    			if (cancelled)
    			{
    				// cancelled, don't bother loading and expanding
    				setStatus(PlaylistStatus.CANCELLED_EXPANDING); 
    				broadcastError(null, playlistToExpand.id);
    				return;
    			}
    			else if (playlistToExpand != null)
    			{
    				Resources resources = getResources();
    				if (resources != null)
    				{	                
    					// create expander and expand
    					expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                    
    					if (expander != null)
    					{
    						String[] files = resources.getStringArray(filesResId);
    						String[] titles = resources.getStringArray(titlesResId);
    						String[] descriptions = resources.getStringArray(descriptionsResId);
    						String[] trackTypes = resources.getStringArray(trackTypesResId);
                        
    						// fill in the default values
    						expander.defaultArtist = playlistToExpand.defaultArtist;
    						expander.defaultImage = playlistToExpand.defaultImage;
    						expander.defaultAlbum = playlistToExpand.defaultAlbum;
    						expander.defaultTrackType = playlistToExpand.defaultTrackType;

    						// build() produces a separate playlist; the source stays the current
    						// playlist unless the success branch below replaces it.
    						playlistAfterExpanding = expander.expand(files, titles, descriptions, trackTypes).build();
    					}
    				}
    			}

                // check that we haven't been cancelled
                if (expander != null && expander.isCancelled())
                {
                    // Cancellation takes priority even when expand returned a playlist, which is
                    // then discarded.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (playlistAfterExpanding != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlistToExpand);
                    // success (status already set)
                        
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction(BROADCAST_ACTION_EXPANDED);
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);          

                    // set current playlist to playlist after expanding
                    setCurrentPlaylist(playlistAfterExpanding);
                    
                    playlistId = playlistAfterExpanding.id;
                    expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
                    
                    broadcastManager.sendBroadcast(expandedIntent);                                       
                    
                    // The save runs only after the EXPANDED broadcast, so receivers see EXPANDED
                    // first and then SAVED or an error.
                    if (saveAfterExpanding)
                    {
                    	savePlaylist(playlistAfterExpanding, filename);
                    }
                }
                else 
                {
                    // Reached when no expanded playlist was produced.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

			} 
			else if (ACTION_SAVE.equals(action))
			{
				// SAVING is set here and set again inside savePlaylist once its inputs pass
				// validation.
				setStatus(PlaylistStatus.SAVING);
				// Always saves the static current playlist; the intent only chooses the filename.
				Playlist playlistToSave = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(playlistToSave, filename);
				
			}
			else if (ACTION_CANCEL.equals(action)) {
				
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while an
	 * earlier intent is still being processed instead of waiting its turn.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			// Only ever set to true, so any load or expand this instance handles afterwards
			// reports cancelled; a new instance starts with it false.
			cancelled = true;
			if (loader != null)
			{			
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null)
			{			
				expander.cancel();
			}
			// Stopping the service leads to onDestroy, which repeats the cancellation of the
			// loader and expander.
			stopSelf();
		}
		
	    // The cancel intent is still passed on and queued, where onHandleIntent ignores it.
	    return super.onStartCommand(intent, flags, startId);
    }
}
