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
import com.mivorio.dev396765.app388447.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Deals with loading, saving and expanding playlists and notifies registered 
 * receivers about results and internal state.
 */
public class Radio75964_PlaylistManager extends IntentService
{
    /** Broadcasted when a playlist has successfully been loaded. */
    public static final String ACTION_PLAYLIST_LOADED =
        getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    
    /** Broadcasted when a playlist has successfully been saved. */
    public static final String ACTION_PLAYLIST_SAVED =
        getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    
    /** Broadcasted when a playlist has successfully been expanded. */
    public static final String ACTION_PLAYLIST_EXPANDED =
        getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    
    
    /** Broadcasted when a playlist could not be loaded/saved/expanded. */
    public static final String ACTION_ERROR =
        getActionPrefix() + "broadcast.ERROR";
    
    
    /**
     * Broadcasted when no playlist has been loaded from the file, e.g. because
     * it is stale. The intent contains the status and the filename of the
     * playlist that could not be loaded.
     */
    public static final String ACTION_PLAYLIST_NOT_LOADED =
        getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    
    /** Start loading the playlist specified in the intent extra. */
    public static final String ACTION_LOAD =
        getActionPrefix() + "action.LOAD";
    
    /** Start expanding the current playlist. */
    public static final String ACTION_EXPAND =
        getActionPrefix() + "action.EXPAND";
    
    /** Start saving the current playlist under the specified filename. */
    public static final String ACTION_SAVE =
        getActionPrefix() + "action.SAVE";
    
    /**
     * Cancel all actions in progress, i.e. stop loading, expanding or saving
     * a playlist immediately.
     */
    public static final String ACTION_CANCEL =
        getActionPrefix() + "action.CANCEL";
    
    
    /** Extra field containing the name of the playlist file. */
    public static final String EXTRA_FILENAME =
        "com.mivorio.dev396765.app388447.PlaylistManager.extra.FILENAME";
    
    /** Extra field containing the max age of the playlist in milliseconds. */
    public static final String EXTRA_MAX_AGE_MILLISECS =
        "com.mivorio.dev396765.app388447.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    /**
     * Extra field of the ACTION_EXPAND intent. Containing the resource id of
     * the files array. 
     */
    public static final String EXTRA_FILES_RES_ID =
        "com.mivorio.dev396765.app388447.PlaylistManager.extra.FILES_RES_ID";
    
    /**
     * Extra field of the ACTION_EXPAND intent. Containing the resource id of
     * the titles array.
     */
    public static final String EXTRA_TITLES_RES_ID =
        "com.mivorio.dev396765.app388447.PlaylistManager.extra.TITLES_RES_ID";
    
    /**
     * Extra field of the ACTION_EXPAND intent. Containing the resource id of
     * the descriptions array.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.mivorio.dev396765.app388447.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    
    /**
     * Extra field of the ACTION_EXPAND intent. Containing the resource id of
     * the track types array.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.mivorio.dev396765.app388447.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    /** 
     * Extra field of the ACTION_EXPAND intent. Sets whether the playlist
     * should be saved after expanding (extra field contains the filename 
     * that should be used for saving).
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.mivorio.dev396765.app388447.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; 
    
    
    /** Extra field of the ACTION_ERROR broadcast intent. Contains the status. */
    public static final String EXTRA_STATUS =
        "com.mivorio.dev396765.app388447.PlaylistManager.extra.STATUS";
    
    /**
     * Extra field of the ACTION_PLAYLIST_LOADED broadcast intent. Contains the
     * id of the loaded playlist.
     */
    public static final String EXTRA_PLAYLIST_ID =
        "com.mivorio.dev396765.app388447.PlaylistManager.extra.PLAYLIST_ID";
    	
	
	/**
	 * Status is mirrored into this private preferences file so activities in the same app can read
	 * it through getStatus without binding to the service.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev396765.app388447.Radio75964.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
 
    
    /** The current playlist. */
	private static Playlist currentPlaylist = null;

    /** The playlist store or null; kept so that it can be cancelled. */
    private volatile PlaylistLoader playlistStore;
    
    /** Playlist expander or null; kept so that it can be cancelled. */
    private volatile PlaylistExpander playlistExpander;
    
    /** True if an action has been cancelled. */
    private volatile boolean cancelled = false;
    
    
    /** Local broadcast manager to send out local notifications. */
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Per-instance copy of the status; broadcasts read this field, so setStatus must run before
     * any broadcast that reports a status.
     */
    private volatile PlaylistStatus status;
    {
        this.status = PlaylistStatus.UNKNOWN;
    }
    
	
    public Radio75964_PlaylistManager() 
    {
        super("Radio75964_PlaylistManager");
    }

	
    /**
     * A static method rather than a constant so the ACTION_ fields above can use it during static
     * initialization without depending on field order.
     */
    public static String getActionPrefix()
    {
        return "com.mivorio.dev396765.app388447.Radio75964.PlaylistManager.";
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
     * Gets the playlist status from shared prefs.
     * 
     * @param contextWrapper Used to get access to
     *                       the shared preferences. 
     * @return the playlist status.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        // A missing key or missing preferences yield UNKNOWN; a stored name that is not a
        // PlaylistStatus constant makes valueOf throw IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = 
            contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);                
        if (settings != null && settings.contains(PREF_STATUS))
        {
            status = PlaylistStatus.valueOf(settings.getString(
                PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }      
        return status;
    }
    
    /**
     * Determines whether the playlist manager is saving or expanding the
     * current playlist, called from several activities.
     * 
     * @param contextWrapper Used to access the playlist manager status 
     *                       in the shared preferences. 
     * @return True if the playlist manager is currently saving or expanding
     *         the current playlist, false otherwise.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || 
            status == PlaylistStatus.EXPANDING; 
    }
    
    /**
     * Determines whether the playlist manager is loading or expanding a
     * playlist, called from several activities.
     * 
     * @param contextWrapper Used to access the playlist manager status 
     *                       in the shared preferences. 
     * @return True if the playlist manager is currently loading or expanding
     *         a playlist, false otherwise.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || 
            status == PlaylistStatus.EXPANDING; 
    }
    
    /**
     * Determines whether the playlist manager is expanding the current
     * playlist, called from several activities.
     * 
     * @param contextWrapper Used to access the playlist manager status 
     *                       in the shared preferences. 
     * @return True if the playlist manager is currently expanding the 
     *         current playlist, false otherwise.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING; 
    }
    
    /** Gets the intent for loading the specified playlist. */
    static Intent createLoadIntent(Context context, String filename)
    {
		// The zero max age is passed explicitly because onHandleIntent would otherwise default to
		// one day; zero means the file is loaded regardless of age.
		Intent i = new Intent(ACTION_LOAD, null, context, 
			Radio75964_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return i;
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
	
    @Override
    public void onDestroy()
    {
        // A save in progress is left running so the file write can finish; loads and expansions
        // are cancelled when the service is torn down.
        if (this.status != PlaylistStatus.SAVING)
        {
            if (this.playlistStore != null)
            {
                if (this.playlistStore.isPending() || this.playlistStore.isRunning())
                {
                    this.playlistStore.state = LoaderState.CANCELLED; 
                }
            }
        }
        if (this.playlistExpander != null)
        {
            if (this.playlistExpander.isPending() || 
                this.playlistExpander.isRunning())
            {
                this.playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

	
	
	/**
	 * Loads the playlist with the specified filename.
	 * @param filename The name of the playlist file.
	 * @param maxAgeMillis The max age of the playlist, or 0 for no limit.
	 * @return The loaded playlist or null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		// A fresh loader is created for every load so that cancellation through playlistStore
		// always targets the current operation.
		this.playlistStore = new PlaylistLoader();
		if (this.playlistStore != null)
		{
			try
			{
			    // The time is taken before loading so that the age reflects when the request
			    // started, not when reading finished.
			    long currentTimeMillis = System.currentTimeMillis();
			    this.playlistStore.load(
		    		Radio75964_PlaylistManager.this, filename);
			    if (!this.playlistStore.isCancelled() && 
			    	!this.playlistStore.hasFailed())
			    {	
			        long ageMillis = currentTimeMillis - 
			            this.playlistStore.timestamp;
	                // A timestamp in the future (negative age) is also treated as stale. For
	                // example, with maxAgeMillis 86400000 and a file saved 90000000 ms ago, the
	                // status becomes STALE and null is returned.
	                if (maxAgeMillis > 0 && 
	                    (ageMillis < 0 || ageMillis > maxAgeMillis))
	                {
	                    setStatus(PlaylistStatus.STALE);
	                    // Returns null, so onHandleIntent reports this as PLAYLIST_NOT_LOADED with
	                    // status STALE.
	                    return playlist;
	                }  
	                
	                playlist = 
	                    this.playlistStore.getPlaylist(Radio75964_PlaylistManager.this);
                    setStatus(PlaylistStatus.FRESH);
	                
	                // The audio service is told about the playlist here, before onHandleIntent
	                // checks for cancellation and before the loaded broadcast is sent.
	                AudioService.onPlaylistLoaded(playlist);
			    }
			}
		    catch(FileNotFoundException ex)
		    {
		    	// FileNotFoundException must be caught before IOException, which it extends;
		    	// otherwise a missing file would be reported as ERROR_LOADING.
		    	setStatus(PlaylistStatus.NOT_FOUND);
		    }
			catch(IOException ex)
			{
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);	
			}
		}
		return playlist;		
	}	
	
    /**
     * Saves the specified playlist in the internal file 
     * specified by the filename. Sends out a broadcast 
     * notification about the result.
     */
    private void savePlaylist(Playlist playlist, 
        String filename)
    {
        // Null or empty arguments are rejected before the status changes to SAVING, so the stored
        // status never shows SAVING for a save that cannot start.
        if (playlist == null || filename == null || 
            "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Written before the store is created so that isSavingOrExpanding already reports true
        // while the file is being written, and onDestroy skips cancelling.
        setStatus(PlaylistStatus.SAVING);
        
        this.playlistStore = new PlaylistLoader(
            playlist);
        
        if (this.playlistStore == null)
        {
            return;
        }
        
        try 
        {
            this.playlistStore.save(
                Radio75964_PlaylistManager.this, filename);
            
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } 
        catch (IOException e) 
        {
            e.printStackTrace();
            
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    

    /**
     * IntentService runs this on one worker thread, one intent at a time, so load, expand and save
     * never overlap. ACTION_CANCEL is handled earlier, in onStartCommand.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
		{
            Playlist playlist;
        	String action = intent.getAction();		        
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
                    86400000L);
                playlist = null;
                if (filename != null && !"".equals(filename))
                {
                    playlist = this.loadPlaylist(filename, maxAgeMillis);
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                
                // Cancellation is checked after loading because onStartCommand may set these flags
                // on the main thread while the load runs; a cancelled load reports an error even
                // when a playlist was read.
                if (this.cancelled || 
                    (this.playlistStore != null && 
                    this.playlistStore.isCancelled()) ||
                    (this.playlistExpander != null && 
                    this.playlistExpander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;                    
                }
                      
                // A null playlist here covers STALE, NOT_FOUND, ERROR_LOADING and a failed loader;
                // the receiver tells them apart by EXTRA_STATUS.
                if (playlist != null)
                {                    
                    broadcastPlaylistLoaded(playlist, filename);
                }
                else
                {
                    broadcastPlaylistNotLoaded(filename);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
            	
            	// Taken into a local once so that the whole expansion works on the same playlist
            	// even if currentPlaylist is replaced meanwhile.
            	Playlist sourcePlaylist = currentPlaylist;
            	if (sourcePlaylist == null)
            	{
            	    setStatus(PlaylistStatus.ERROR_EXPANDING);
            	    broadcastError(null, null);
            	    return;
            	}
            	
            	String playlistId = sourcePlaylist.id;
            	
            	// A missing resource id defaults to 0; getStringArray(0) throws
            	// Resources.NotFoundException, so all four array extras are required.
            	int filesResId = intent.getIntExtra(
            		EXTRA_FILES_RES_ID, 0); 
            	
            	int titlesResId = intent.getIntExtra(
            		EXTRA_TITLES_RES_ID, 0);
            	
            	int descriptionsResId = intent.getIntExtra(
            		EXTRA_DESCRIPTIONS_RES_ID, 0);
            	
            	int trackTypesResId = intent.getIntExtra(
            		EXTRA_TRACK_TYPES_RES_ID, 0);
            	
            	String saveFilename = intent.getStringExtra(
            		EXTRA_FILENAME); 
            	
            	// A null filename passes this check, so saving is guarded again by savePlaylist,
            	// which rejects null or empty names with ERROR_SAVING.
            	boolean saveAfterExpanding = !"".equals(saveFilename) && 
            		intent.getBooleanExtra(
            		EXTRA_SAVE_AFTER_EXPANDING, false);
            	
                playlist = null;
                if (this.cancelled)
            	{
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, playlistId);
            		return;
            	}
                else
                {
                	String playlistTitle = sourcePlaylist.title;
                	
                	Resources res = getResources();
                	if (res != null)
                	{
                        this.playlistExpander = new PlaylistExpander(
                            sourcePlaylist.id, 
                            playlistTitle);
                        if (this.playlistExpander != null)
                        {
                            String[] files, titles, descriptions, trackTypes;
                            
                            files = res.
                                getStringArray(
                                    filesResId);
                            titles = res.
                                getStringArray(
                                    titlesResId);             
                            descriptions = res.
                                getStringArray(
                                    descriptionsResId);             
                            trackTypes = res.
                                getStringArray(
                                    trackTypesResId);  
                            
                            // Settings, properties, options and attributes are passed to the
                            // expander by reference from the source playlist.
                            this.playlistExpander.settings =  
                                sourcePlaylist.settings;    
                            this.playlistExpander.properties =  
                                sourcePlaylist.properties;    
                            this.playlistExpander.options =  
                                sourcePlaylist.options;    
                            this.playlistExpander.attributes =  
                                sourcePlaylist.attributes;    
                            playlist = this.playlistExpander.
                                expand(
                                    files, 
                                    titles, 
                                    descriptions, 
                                    trackTypes).
                                build();
                        }
                	}
                }                
                
                // An expander cancelled during expand wins over any result it produced, so no
                // EXPANDED broadcast follows a cancel.
                if (this.playlistExpander != null && 
                    this.playlistExpander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;                    
                }
                
                if (playlist != null)
                {
                	setStatus(PlaylistStatus.EXPANDED);
                	// The audio service receives the source playlist rather than the expanded one.
                	AudioService.onPlaylistExpanded(sourcePlaylist);
                	broadcastPlaylistExpanded(playlist);
                	
            		// Saving happens only after the expanded broadcast, which has already made the
            		// expanded playlist current.
            		if (saveAfterExpanding)
            		{
            			this.savePlaylist(playlist, saveFilename);
            		}
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }				
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Also set inside savePlaylist; setting it here too makes the stored status show
                // SAVING for the whole request.
                setStatus(PlaylistStatus.SAVING);
                
            	String filename = intent.getStringExtra(
            		EXTRA_FILENAME);
            	this.savePlaylist(currentPlaylist, filename);
            }
		}
    }
    
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        putStatus(PREF_STATUS, status);
    }
    
    private void putStatus(String key, PlaylistStatus value) 
    {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor prefsEditor = settings.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString(key, value.name());
                // commit writes synchronously, so other components calling getStatus see the new
                // value as soon as this returns.
                prefsEditor.commit();
            }
        }
    }
    
    /**
     * Sends out an intent notifying that a playlist has been loaded and makes
     * it the current playlist.
     * @param playlist the loaded playlist.
     * @param filename the file from which the playlist has been loaded.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Loading replaces the shared current playlist only on this success path; stale or failed
        // loads leave it as it was.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);        
    }

    /**
     * Sends out an intent notifying that no playlist has been 
     * loaded from the file.
     */
    private void broadcastPlaylistNotLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);        
    }
    
    /**
     * Sends out an intent notifying that playlist has been successfully saved
     * under the new file name.
     * @param filename the filename under which the playlist has been saved.
     */
    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);        
    }    
	
    
    /**	
     * Sends out an intent notifying that a playlist has been successfully expanded.
     */
    private void broadcastPlaylistExpanded(Playlist playlist)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The expanded playlist replaces the current one, so later ACTION_SAVE and ACTION_EXPAND
        // requests work on the expanded version.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);        
    }
    
    /**
     * Sends out an intent notifying that an error has occurred
     * while loading/saving/expanding a playlist.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the status set just before the call, which is why every error path calls
        // setStatus first.
        intent.putExtra(EXTRA_STATUS, this.status.name());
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
    
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread, before the intent is queued, so it can flag the work already
        // running on the worker thread.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            this.cancelled = true;
            if (this.playlistStore != null)
            {
                this.playlistStore.state = LoaderState.CANCELLED; 
            }
            if (this.playlistExpander != null)
            {
                this.playlistExpander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still passed on and queued; onHandleIntent matches no action for it
        // and does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
