/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through local broadcasts. onHandleIntent picks a branch by action.
 * Loading reads a file and checks its age. Expansion builds a fuller playlist from four
 * string-array resources and can then save it. Saving writes the static current playlist. Each
 * step records a PlaylistStatus both in a volatile field and in private SharedPreferences, so
 * static helpers such as isLoading can query it from any ContextWrapper. Cancel requests are
 * caught in onStartCommand on the main thread, which sets flags and loader or expander states that
 * the worker checks after its steps.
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

/**
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio164202_PlaylistManager extends IntentService
{
    /**
     * Action strings select the branch in onHandleIntent; the cancel action is acted on in
     * onStartCommand instead.
     */
    public static final String ACTION_LOAD = "com.mivorio.dev396765.app388447.Radio164202.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev396765.app388447.Radio164202.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev396765.app388447.Radio164202.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev396765.app388447.Radio164202.PlaylistManager.action.CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev396765.app388447.Radio164202.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev396765.app388447.Radio164202.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev396765.app388447.Radio164202.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev396765.app388447.Radio164202.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev396765.app388447.Radio164202.PlaylistManager.broadcast.ERROR";
    /**
     * Extra keys; the four *_RES_ID extras carry string-array resource ids for the expand branch
     * and default to 0 when absent.
     */
    public static final String EXTRA_FILENAME = "com.mivorio.dev396765.app388447.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app388447.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app388447.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev396765.app388447.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app388447.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app388447.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app388447.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app388447.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app388447.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * SharedPreferences file and key under which setStatus persists the status name, read back by
     * readStatus.
     */
    public static final String SP_NAME = "com.mivorio.dev396765.app388447.Radio164202.PlaylistManager";
    public static final String SP_STATUS_KEY = "STATUS";
    public static final String ACTION_PREFIX = "com.mivorio.dev396765.app388447.Radio164202.PlaylistManager.";

	/**
	 * Obtained in onCreate, which the framework runs before any intent is delivered, so every
	 * broadcast below can use it.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcaster;
    /**
     * Set by a cancel intent on the main thread and read on the worker thread, hence volatile;
     * nothing shown here resets it, so it stays set for the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by each load and each save, so a cancel or onDestroy acts on the most recent
     * loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it outlives the service instance; set by a successful load or expansion or by
     * setCurrentPlaylist, and read by the expand and save branches.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the last status given to setStatus; broadcastError and the not-loaded
     * broadcast report it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio164202_PlaylistManager()
    {
        // The simple class name becomes the name of the worker thread.
        super(Radio164202_PlaylistManager.class.getSimpleName());
    }

    /**
     * Builds a load request with a max age of 0, which makes loadPlaylist accept the file whatever
     * its timestamp.
     */
    static Intent buildLoadIntent(Context context, String fileName)
    {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Radio164202_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }

    /**
     * Returns the playlist only when the loader neither failed nor was cancelled and the data
     * passes the age check; otherwise returns null and leaves the reason in the status field.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis)
    {
        Playlist playlist = null;
        // This local shadows the field; setStatus is what updates the field and the stored status.
        PlaylistStatus status;

        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null)
        {
            try
            {
                // Note the time now
                final long snapshotTime = System.currentTimeMillis();

                // Load the playlist
                loader.load(this, fileName);

                // Proceed if the loading has not been cancelled and no errors occurred
                if (loader.isCancelled() || loader.hasFailed())
                {

                }
                else if ((maxAgeMillis <= 0) || (((snapshotTime - loader.timestamp) >= 0) && ((snapshotTime - loader.timestamp) <= maxAgeMillis)))
                {
                    // Reached when maxAgeMillis is 0 or less, or when the age lies between 0 and
                    // maxAgeMillis. With a snapshot of 10,000, a loader timestamp of 4,000 and a
                    // max age of 5,000, the age is 6,000, so the STALE branch runs instead. A
                    // timestamp later than the snapshot also counts as stale.
                    playlist = loader.getPlaylist(this);
                    status = PlaylistStatus.FRESH;
                    setStatus(status);

                    // Notify the audio service
                    AudioService.onPlaylistLoaded(playlist);
                }
                else
                {
                    // Stale data is not returned, so the caller sends PLAYLIST_NOT_LOADED with
                    // STALE.
                    status = PlaylistStatus.STALE;
                    setStatus(status);
                }
            }
            catch (FileNotFoundException e)
            {
                // A missing file gets its own status, so listeners can tell NOT_FOUND apart from
                // ERROR_LOADING.
                status = PlaylistStatus.NOT_FOUND;
                setStatus(status);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
                setStatus(status);
            }
        }

        // If the loader failed or was cancelled without throwing, no status is set here, and the
        // field keeps the LOADING value set by onHandleIntent.
        return playlist;
    }

    /**
     * Returns UNKNOWN when no preferences exist or the key was never written.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = context.getSharedPreferences(SP_NAME, MODE_PRIVATE);
        if ((sharedPreferences != null) && sharedPreferences.contains(SP_STATUS_KEY))
        {
            // The stored value is an enum name written by putStatus, so valueOf maps it back to
            // the same constant.
            result = PlaylistStatus.valueOf(sharedPreferences.getString(SP_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    /**
     * Installs the playlist that later save or expand requests work on.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist)
    {
        Radio164202_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Saves through a loader that wraps the given playlist; a null playlist or a null or empty
     * file name yields ERROR_SAVING and an error broadcast without any save being tried.
     */
    private void savePlaylist(Playlist playlistToSave, String fileName)
    {
        if ((playlistToSave == null) || (fileName == null) || "".equals(fileName))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Storing it in the shared field lets a cancel intent reach this loader, though onDestroy
        // leaves it alone while the status is SAVING.
        this.loader = new Playlist.PlaylistLoader(playlistToSave);
        if (loader != null)
        {
            try
            {
                loader.save(this, fileName);
                // SAVED is set only when save returns without an IOException.
                setStatus(PlaylistStatus.SAVED);

                // We saved a new playlist so notify interested parties
                broadcastPlaylistSaved(fileName);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    /**
     * Sets the field first, then persists it, so this service and readStatus callers elsewhere see
     * the same value.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        putStatus(SP_STATUS_KEY, status);
    }

    private void broadcastPlaylistSaved(String fileName)
    {
        Intent listenerIntent = new Intent();
        listenerIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        listenerIntent.addCategory(Intent.CATEGORY_DEFAULT);
        listenerIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(listenerIntent);
    }

    /**
     * The first parameter is the preference key, not a status; commit writes synchronously, so the
     * value is stored before the worker goes on.
     */
    private void putStatus(String status, PlaylistStatus value)
    {
        final SharedPreferences sharedPreferences = getSharedPreferences(SP_NAME, MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            final SharedPreferences.Editor spEdit = sharedPreferences.edit();
            if (spEdit != null)
            {
                spEdit.putString(status, value.name());
                spEdit.commit();
            }
        }
    }

    /**
     * Reports the current status field, so callers set the failing status first; the file name and
     * playlist id are added only when not null.
     */
    private void broadcastError(String fileName, String playlistId)
    {
        Intent listenerIntent = new Intent();
        listenerIntent.setAction(BROADCAST_ERROR);
        listenerIntent.addCategory(Intent.CATEGORY_DEFAULT);
        listenerIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null)
        {
            listenerIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null)
        {
            listenerIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(listenerIntent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Reads the stored status rather than the field, so it works from any context, not only this
     * service.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts as loading.
     */
    static boolean isLoading(ContextWrapper context)
    {
        boolean result = false;
        final PlaylistStatus status = readStatus(context);
        if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING))
        {
            result = true;
        }
        return result;
    }

    /**
     * EXPANDING also counts as saving, because an expansion may end with a save.
     */
    static boolean isSaving(ContextWrapper context)
    {
        boolean result = false;
        final PlaylistStatus status = readStatus(context);
        if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING))
        {
            result = true;
        }
        return result;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Before shutdown, cancels any unfinished load unless a save is under way, and cancels any
     * unfinished expansion in every case.
     */
    @Override
    public void onDestroy()
    {
        // Don't cancel while saving
        if (status != PlaylistStatus.SAVING)
        {
            // Cancel any incomplete load
            if (loader != null)
            {
                if (loader.isPending() || loader.isRunning())
                {
                    // The loader is cancelled by setting its state directly, the same way
                    // onStartCommand does.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        // Cancel any incomplete expansion
        if (expander != null)
        {
            if (expander.isPending() || expander.isRunning())
            {
                expander.cancel();
            }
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
                // Set the status
                setStatus(PlaylistStatus.LOADING);

                // Get the intent parameters
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the default max age is 24 hours, or 86,400,000 ms;
                // buildLoadIntent always sets 0, which turns the age check off.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);

                // A missing or empty name fails at once with ERROR_LOADING, before any loader is
                // created.
                if ((fileName == null) || "".equals(fileName))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
                else
                {
                    Playlist pl = loadPlaylist(fileName, maxAgeMillis);
                    // A cancel that arrived while loadPlaylist ran wins over a result, so a loaded
                    // playlist is dropped and CANCELLED_LOADING is reported.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                    else if (pl != null)
                    {
                        if (pl != null)
                        {
                            // Let any listeners know that we've loaded a new playlist
                            Intent listenerIntent = new Intent();
                            listenerIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            listenerIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only on success, so a failed or stale
                            // load keeps the previous playlist for later expand or save requests.
                            currentPlaylist = pl;
                            listenerIntent.putExtra(EXTRA_FILENAME, fileName);
                            listenerIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                            broadcaster.sendBroadcast(listenerIntent);
                        }
                    }
                    else
                    {
                        // Something went wrong
                        Intent listenerIntent = new Intent();
                        listenerIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        listenerIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING,
                        // or LOADING when the loader reported failure without throwing.
                        listenerIntent.putExtra(EXTRA_STATUS, status.name());
                        listenerIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcaster.sendBroadcast(listenerIntent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                // Set the status
                setStatus(PlaylistStatus.EXPANDING);

                // Get the current playlist
                final Playlist pl = currentPlaylist;

                // Get the playlist id
                final String playlistId;
                // Kept only for error broadcasts; it is null when there is no current playlist.
                if (pl != null)
                {
                    playlistId = pl.id;
                }
                else
                {
                    playlistId = null;
                }

                // Read in the resource ids of the default data
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                // Read in the filename so we can save the expanded playlist if requested
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);

                // What to do after expanding
                final boolean saveAfterExpanding = ("".equals(fileName) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                // Expand the playlist from the resources
                Playlist expanded = null;
                // A cancel that arrived before this point skips expansion and ends the request.
                if ((pl != null) && cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                else if (pl != null)
                {
                    // With no current playlist this block is skipped, expanded stays null, and the
                    // request ends with ERROR_EXPANDING.
                    final Resources resources = getResources();
                    if (resources != null)
                    {
                        // Create the expander
                        this.expander = new Playlist.PlaylistExpander(pl.id, pl.title);
                        if (expander != null)
                        {
                            // Expand using the resources
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.album = pl.album;
                            expander.artist = pl.artist;
                            expander.artworkUri = pl.artworkUri;
                            expander.description = pl.description;
                            // The expander takes the id and title of the current playlist and
                            // copies its album, artist, artwork and description, while the tracks
                            // come from the four string arrays.
                            expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Store the expanded playlist
                if ((pl != null) && (expander != null) && expander.isCancelled())
                {
                    // An expander cancelled during expand takes precedence, even when build
                    // produced a playlist.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (expanded != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);

                    // Notify the audio service
                    AudioService.onPlaylistExpanded(pl);

                    // Let any listeners know that the expanded playlist is ready
                    if (expanded != null)
                    {
                        // Let any listeners know that we've expanded a playlist
                        Intent listenerIntent = new Intent();
                        listenerIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        listenerIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expanded;
                        listenerIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        broadcaster.sendBroadcast(listenerIntent);
                    }

                    // See if we need to save the expanded playlist
                    if (saveAfterExpanding)
                    {
                        // Runs unless the file name is empty. A missing file name with the flag
                        // set still reaches savePlaylist, which reports ERROR_SAVING. The EXPANDED
                        // status is then overwritten by the save statuses.
                        savePlaylist(expanded, fileName);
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
                // Set the status
                setStatus(PlaylistStatus.SAVING);

                // Get the intent parameters
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);

                // Save the current playlist
                Playlist playlistToSave = currentPlaylist;
                // Saves whatever playlist is current; if none was loaded, expanded or set,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(playlistToSave, fileName);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * IntentService hands intents to onHandleIntent one at a time on its worker, so a queued
     * cancel would only run after the current job. Handling it here on the main thread lets it
     * reach the running loader or expander.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                // The load branch checks this flag after loadPlaylist, and the expand branch
                // checks it before expanding.
                cancelled = true;

                // Cancel loading
                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                // Cancel expansion
                if (expander != null)
                {
                    expander.cancel();
                }

                // Stop the service
                stopSelf();
            }
        }

        // The cancel intent is still passed to the superclass, which queues it like any other;
        // onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
