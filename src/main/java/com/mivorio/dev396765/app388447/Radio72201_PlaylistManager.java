/*
 * Runs playlist work on the IntentService worker thread, one request at a time: LOAD reads a saved
 * playlist and checks its age, EXPAND merges string-array resources into the current playlist, and
 * SAVE writes the current playlist to a file. Each step records a PlaylistStatus in a volatile
 * field and in shared preferences, so other components can poll progress through readStatus and
 * the isExpanding-style helpers. Results go out as local broadcasts: PLAYLIST_LOADED,
 * PLAYLIST_EXPANDED, PLAYLIST_NOT_LOADED, PLAYLIST_SAVED or ERROR. The loaded playlist is kept in
 * a static field that other code reads through getCurrentPlaylist. CANCEL is handled on the main
 * thread in onStartCommand, which flags the loader and expander that the worker thread checks.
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

public class Radio72201_PlaylistManager
    extends IntentService
{

    public Radio72201_PlaylistManager()
    {
        super("Radio72201_PlaylistManager");
    }
    
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent == null)
        {
            return;
        }
        
        String action = intent.getAction();
        
        if (ACTION_CANCEL.equals(action))
        {
            // The service should be stopped in onStartCommand(), so just return right away.
            return;
        }
        
        String filename, playlistId;
        Intent message;
        
        // SAVE always writes currentPlaylist, not a playlist carried by the intent; savePlaylist
        // reports a null playlist or a missing filename as ERROR_SAVING.
        if(ACTION_SAVE.equals(action))
        {
            setStatus(PlaylistStatus.SAVING);
            filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
            return;
        }
        
        // EXPAND builds a new playlist from the current one plus four string arrays, looked up by
        // the resource ids carried in the extras.
        if (ACTION_EXPAND.equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            
            int filesResId, titlesResId, descriptionsResId, trackTypesResId;
            boolean saveAfterExpanding;
            Playlist expandedPlaylist = null;
            String[] files, titles, descriptions, trackTypes;
            
            Playlist loadedPlaylist = currentPlaylist;
            if(loadedPlaylist != null)
            {
                playlistId = loadedPlaylist.id;
                // Callers must supply all four resource ids: a missing one defaults to 0, which is
                // not a valid resource id, so getStringArray throws Resources.NotFoundException.
                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off even if the flag is set, so "" gives false. A
                // null filename does not, and savePlaylist then reports ERROR_SAVING.
                saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                // Checking the cancel flag here skips the resource lookups when a CANCEL already
                // arrived; the error broadcast carries only the playlist id.
                if(cancelRequested)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylist.id);
                    return;
                }
                else if(loadedPlaylist != null)
                {
                    Resources res = getResources();
                    if(res != null)
                    {
                        expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
                        if(expander != null)
                        {
                            files = res.getStringArray(filesResId);
                            titles = res.getStringArray(titlesResId);
                            descriptions = res.getStringArray(descriptionsResId);
                            trackTypes = res.getStringArray(trackTypesResId);
                            // The expander is seeded with the loaded playlist's own arrays before
                            // expand receives the resource arrays.
                            expander.fileNames = loadedPlaylist.fileNames;
                            expander.titles = loadedPlaylist.titles;
                            expander.descriptions = loadedPlaylist.descriptions;
                            expander.trackTypes = loadedPlaylist.trackTypes;
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // onStartCommand or onDestroy can cancel the expander while expand runs, so a
                // cancelled result is discarded even if build returned a playlist.
                if((expander != null) && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if(expandedPlaylist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the playlist as it was before expansion;
                    // currentPlaylist is swapped only afterwards, just before the broadcast, so
                    // receivers that call getCurrentPlaylist see the expanded one.
                    AudioService.onPlaylistExpanded(loadedPlaylist);
                    if(expandedPlaylist != null)
                    {
                        message = new Intent();
                        message.setAction(ACTION_PLAYLIST_EXPANDED);
                        message.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        message.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        localBroadcastManager.sendBroadcast(message);
                    }
                    // Saving moves the status on from EXPANDED to SAVING and then to SAVED or
                    // ERROR_SAVING, and sends a second broadcast.
                    if(saveAfterExpanding)
                    {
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
                // With no current playlist there is no id to report, so the error broadcast
                // carries only the status.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }

            return;
        }

        if(ACTION_LOAD.equals(action))
        {
            setStatus(PlaylistStatus.LOADING);
            filename = intent.getStringExtra(EXTRA_FILENAME);
            // default maximum age is one day
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            Playlist playlist = null;
            
            // A null or empty filename is rejected before any loader is created.
            if(filename == null || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            else
            {
                playlist = loadPlaylist(filename, maxAgeMillis);
            }
            
            // Cancellation is flagged from the main thread while the load runs, so it is checked
            // only after loadPlaylist returns. A cancelled load is reported as an error even if a
            // playlist was read.
            if(cancelRequested || ( (loader != null) && loader.isCancelled()) || ( (expander != null) && expander.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if(playlist != null)
            {
                if(playlist != null)
                {
                    Intent msg = new Intent();
                    msg.setAction(ACTION_PLAYLIST_LOADED);
                    msg.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is set before the broadcast so receivers can read it at
                    // once.
                    currentPlaylist = playlist;
                    msg.putExtra(EXTRA_FILENAME, filename);
                    msg.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    localBroadcastManager.sendBroadcast(msg);
                }
                return;
            }
            else
            {
                Intent msg = new Intent();
                msg.setAction(ACTION_PLAYLIST_NOT_LOADED);
                msg.addCategory(Intent.CATEGORY_DEFAULT);
                // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                // ERROR_LOADING. If the loader failed without throwing, the status stays LOADING.
                msg.putExtra(EXTRA_STATUS, status.name());
                msg.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(msg);
                return;
        	}
        }
    }
    
    /**
     * Stores a new loader in the field so a CANCEL can reach it. now is sampled before load, so
     * age is measured from the start of the load. With maxAgeMillis 86400000 and a timestamp
     * 90000000 ms before now, the age exceeds the limit and the playlist is STALE. A negative age,
     * meaning a timestamp in the future, is also STALE. A stale playlist returns null without
     * calling getPlaylist.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        if(loader != null)
        {
            try
            {
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if(!loader.isCancelled() && !loader.hasFailed())
                {
                    long loadedAt = loader.timestamp;
                    long age = now - loadedAt;

                    if(maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
                    {
                        result = PlaylistStatus.STALE;
                        setStatus(result);
                        return playlist;
                    }
                    
                    playlist = loader.getPlaylist(this);
                    result = PlaylistStatus.FRESH;
                    setStatus(result);
                    // AudioService is told about the new playlist on the worker thread, before the
                    // caller broadcasts PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
            catch(FileNotFoundException ex)
            {
                result = PlaylistStatus.NOT_FOUND;
                setStatus(result);
            }
            catch(IOException ex)
            {
                ex.printStackTrace();
                result = PlaylistStatus.ERROR_LOADING;
                setStatus(result);
            }
        }
        return playlist;
    }
    
    /**
     * Replaces the loader field with one that wraps the playlist. While the status is SAVING,
     * onDestroy leaves this loader running.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if( (playlist == null) || (filename == null) || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if(loader == null)
        {
            return;
        }
        try
        {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        }
        catch(IOException ex)
        {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    /**
     * Reports the status field as it is at call time, so callers set the error status first.
     * Filename and id extras are left out when null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent msg = new Intent();
        msg.setAction(ACTION_ERROR);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(EXTRA_STATUS, status.name());
        if(filename != null)
        {
            msg.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null)
        {
            msg.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(msg);
    }
    
    private void broadcastSaved(String filename)
    {
        Intent msg = new Intent();
        msg.setAction(ACTION_PLAYLIST_SAVED);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(msg);
    }
    
    /**
     * A max age of 0 turns off the staleness check, so a saved playlist of any age loads.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio72201_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast goes through this manager, so it must be set before onHandleIntent runs;
        // onCreate does that.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect while earlier
     * work is still running on the worker thread. The CANCEL intent is still passed to super and
     * queued, and onHandleIntent returns at once when it reaches it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelRequested = true;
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
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    public void onDestroy()
    {
        // A pending or running loader is cancelled unless a save is in progress, so a save can
        // finish. The expander is cancelled in either case.
        if((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if((expander != null) && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }
    
    /**
     * The field serves this instance. The commit writes the preferences synchronously on the
     * calling thread, so other components see the new status through readStatus.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        putStatus(KEY_STATUS, status);
    }

    private void putStatus(String key, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Returns UNKNOWN when no status has been stored yet; otherwise it maps the stored enum name
     * back with valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper parent)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = parent.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains(KEY_STATUS))
        {
            String statusString = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusString);
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper parent)
    {
        boolean rval = false;
        PlaylistStatus status = readStatus(parent);
        if(status == PlaylistStatus.EXPANDING)
        {
            rval = true;
        }

        return rval;
    }

    /**
     * Reads the persisted status, so it works from any component with a context, not only from
     * inside this service.
     */
    static boolean isSavingOrExpanding(ContextWrapper parent)
    {
        boolean rval = false;
        PlaylistStatus status = readStatus(parent);
        if((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING))
        {
            rval = true;
        }

        return rval;
    }

    static boolean isLoadingOrExpanding(ContextWrapper parent)
    {
        boolean rval = false;
        PlaylistStatus status = readStatus(parent);
        if((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING))
        {
            rval = true;
        }

        return rval;
    }

    /**
     * Static, so it outlives a single service instance. It is written on the worker thread after a
     * load or an expansion, and by setCurrentPlaylist.
     */
    static Playlist getCurrentPlaylist()
    {
    	return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    public static String getPrefix()
    {
        return PREFIX;
    }
    
    /**
     * Action names are built from PREFIX. The extra keys below use a different namespace, so
     * callers must use those constants and not build keys from getPrefix.
     */
    private static final String PREFIX = "com.mivorio.dev396765.app388447.Radio72201.PlaylistManager.";
    private static final String PREFS_NAME = "com.mivorio.dev396765.app388447.Radio72201.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    private static final String ACTION_ERROR = PREFIX + "broadcast.ERROR";
    private static final String ACTION_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String EXTRA_FILENAME = "com.mivorio.dev396765.app388447.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app388447.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev396765.app388447.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app388447.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app388447.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app388447.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app388447.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app388447.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app388447.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private LocalBroadcastManager localBroadcastManager;
    /**
     * These fields are volatile because onStartCommand and onDestroy write them on the main thread
     * while onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelRequested;
    private static Playlist currentPlaylist;

}
