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
 * Manages various tasks associated with playlists such as loading,
 * saving and expanding ("building").
 */
public class Radio75966_PlaylistManager extends IntentService
{
    // Local loader/builder
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander builder;

    // Supports local broadcasts
    private LocalBroadcastManager broadcastManager;

    // Holds current playlist state
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Holds currently loaded/expanded playlist
    private static Playlist currentPlaylist;

    // Cancelled?
    private volatile boolean cancelled;

    /**
     * Convenience method for building an intent to tell this IntentService to
     * load the playlist by asking it to load the specified file.
     *
     * @param context  Context of activity/broadcast receiver/etc.
     * @param filename Base file name of playlist to load.
     * @return Intent fully configured.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        // The action string must match the LOAD check in onHandleIntent exactly, or the intent is
        // silently ignored.
        Intent intent = new Intent("com.mivorio.dev396765.app388447.Radio75966.PlaylistManager.action.LOAD", null, context, Radio75966_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.FILENAME", filename);
        // Zero disables the age check in loadPlaylist; without this extra, onHandleIntent falls
        // back to a one-day limit of 86400000 ms.
        intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L); // No age limit

        return intent;
    }

    /**
     * Loads the playlist; a playlist older than the maximum age is not returned.
     *
     * @param filename    Base filename part of the playlist to load.
     * @param maxAgeMilli Maximum playlist age in milliseconds (0 for no limit).
     * @return Playlist object, or null.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilli)
    {
        // Playlist loaded
        Playlist playlist = null;

        // Create new loader
        loader = new Playlist.PlaylistLoader();
        if (loader == null) return null;

        try
        {
            // Taking the time before the load keeps the time spent reading the file out of the
            // age.
            long millisNow = System.currentTimeMillis();
            loader.load(this, filename);
            // A cancelled or failed load returns null without touching the status, so it stays at
            // LOADING.
            if (loader.isCancelled() || loader.hasFailed()) return null;

            long millisPlaylist = loader.timestamp;
            if (maxAgeMilli > 0)
            {
                // A negative difference means the file's time is later than the current time; that
                // is treated as stale, the same as one older than the limit.
                long millisDiff = millisNow - millisPlaylist;
                if (millisDiff < 0 || millisDiff > maxAgeMilli)
                {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
            }

            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is notified before onHandleIntent publishes the playlist as current and
            // broadcasts it.
            AudioService.onPlaylistLoaded(playlist);
        }
        catch (FileNotFoundException e)
        {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to
            // get NOT_FOUND instead of ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException exception)
        {
            exception.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the playlist status from the shared prefs.
     *
     * @param context Client context.
     * @return Status enum
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // This preference file and the "STATUS" key must match saveStatusPref, so other components
        // can read the status across processes.
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev396765.app388447.Radio75966.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
        {
            String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored name matches no constant.
            status = PlaylistStatus.valueOf(statusString);
        }
        return status;
    }

    /**
     * Returns a prefix to use with actions.
     *
     * @return Action prefix.
     */
    public static String getActionPrefix()
    {
        return "com.mivorio.dev396765.app388447.Radio75966.PlaylistManager.";
    }

    /**
     * Sets the current playlist.
     *
     * @param playlist The playlist that will be the current playlist.
     */
    static void setCurrentPlaylist(final Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Returns current playlist that has been loaded and expanded.
     *
     * @return {@link Playlist}
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Are we expanding?
     *
     * @param context Client context.
     * @return true if expanding, false otherwise.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Are we loading OR expanding a playlist?
     *
     * @param context Client context.
     * @return true if loading or expanding, false otherwise.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Are we saving OR expanding a playlist?
     *
     * @param context Client context.
     * @return true if saving or expanding, false otherwise.
     */
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Default constructor.
     */
    public Radio75966_PlaylistManager()
    {
        super("Radio75966_PlaylistManager");
    }

    /**
     * Override when created.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Override when destroyed.
     */
    @Override
    public void onDestroy()
    {
        // While saving, the loader is left alone so the save can finish writing the file.
        if (status != PlaylistStatus.SAVING && loader != null)
        if (loader.isRunning() || loader.isPending())
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        if (builder != null)
        if (builder.isRunning() || builder.isPending())
            builder.cancel();
        super.onDestroy();
    }

    /**
     * Override intent handler.
     *
     * @param intent Intent to process.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if ("com.mivorio.dev396765.app388447.Radio75966.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.FILENAME");
                // The one-day default applies only when the extra is absent; 86400000 ms is 24 *
                // 60 * 60 * 1000.
                final long maxAgeMilli = intent.getLongExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename == null || "".equals(filename))
                {
                    // Filename was required...
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAgeMilli);

                // If load not interrupted/cancelled...
                if (!cancelled && (loader == null || !loader.isCancelled()) &&
                        (builder == null || !builder.isCancelled()))
                {
                    // A null playlist lands here when the file is missing, stale or failed; the
                    // status name in the extra tells receivers which.
                    if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent local = new Intent();
                            local.setAction("com.mivorio.dev396765.app388447.Radio75966.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            local.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            local.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.FILENAME", filename);
                            local.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(local);
                        }
                    }
                    else
                    {
                        Intent local = new Intent();
                        local.setAction("com.mivorio.dev396765.app388447.Radio75966.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        local.addCategory(Intent.CATEGORY_DEFAULT);
                        local.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.STATUS", status.name());
                        local.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(local);
                    }
                }
                else
                {
                    // After a cancel, even a playlist that was loaded is not published or made
                    // current.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }
            }
            else
            if ("com.mivorio.dev396765.app388447.Radio75966.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // The current playlist is copied to a local once, so a concurrent
                // setCurrentPlaylist cannot change it mid-expansion.
                Playlist before = currentPlaylist;
                if (before != null)
                {
                    // A missing resource ID defaults to 0; getStringArray then throws
                    // Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descsResId = intent.getIntExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int typesResId = intent.getIntExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.FILENAME");
                    boolean save = false;

                    // A null filename still passes this test, but savePlaylist rejects null and
                    // empty names and reports ERROR_SAVING.
                    if (!"".equals(filename)) save = intent.getBooleanExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // Send failure broadcast
                        sendErrorBroadcast(null, before.id);
                        return;
                    }
                    else
                    if (before != null)
                    {
                        Resources res = getResources();
                        if (res != null)
                        {
                            // Do expansion ourselves
                            Playlist after = null;
                            builder = new Playlist.PlaylistExpander(before.id, before.title);
                            if (builder != null)
                            {
                                // Resolve actual values
                                String[] fileUrls = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descs = res.getStringArray(descsResId);
                                String[] types = res.getStringArray(typesResId);

                                // Carry over values from the original playlist
                                builder.properties = before.properties;
                                builder.settings = before.settings;
                                builder.options = before.options;
                                builder.flags = before.flags;

                                // Expand/parse playlist
                                after = builder.expand(fileUrls, titles, descs, types).build();
                            }
                            playlist = after;
                        }
                    }

                    // The user may have cancelled; just send a cancelled message
                    // and do not publish the playlist.
                    if (builder != null && builder.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // Send failure broadcast
                        sendErrorBroadcast(null, before.id);
                        return;
                    }

                    // If successful...
                    if (playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the playlist from before expansion, not the expanded
                        // result.
                        AudioService.onPlaylistExpanded(before);
                        if (playlist != null)
                        {
                            Intent local = new Intent();
                            local.setAction("com.mivorio.dev396765.app388447.Radio75966.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            local.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            local.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(local);
                        }
                        if (save) savePlaylist(playlist, filename);
                    }
                    else
                    {
                        // Send failure broadcast
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, before.id);
                    }
                }
                else
                {
                    // Send failure broadcast
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            }
            else
            if ("com.mivorio.dev396765.app388447.Radio75966.PlaylistManager.action.SAVE".equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.FILENAME");
                // currentPlaylist may be null; savePlaylist then reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else
            if ("com.mivorio.dev396765.app388447.Radio75966.PlaylistManager.action.CANCEL".equals(action))
            {
                // Cancellation is handled in onStartCommand()
            }
        }
    }

    /**
     * Saves a playlist to the given file.
     *
     * @param playlist Playlist to save.
     * @param filename Filename to save to.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // Saving replaces the shared loader field, so a later onDestroy or cancel acts on this
            // save loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;
            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                // Success and error send diff broadcasts...
                sendSavedBroadcast(filename);
                return;
            }
            catch (IOException exception)
            {
                exception.printStackTrace();
            }
        }
        // This is reached when the arguments are invalid or an IOException occurs; a successful
        // save returns before it.
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }

    /**
     * Broadcast saved message.
     *
     * @param filename Base filename part of the saved playlist.
     */
    private void sendSavedBroadcast(final String filename)
    {
        Intent local = new Intent();
        local.setAction("com.mivorio.dev396765.app388447.Radio75966.PlaylistManager.broadcast.PLAYLIST_SAVED");
        local.addCategory(Intent.CATEGORY_DEFAULT);
        local.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(local);
    }

    /**
     * Broadcast error.
     *
     * @param filename   Base filename part of the playlist involved (optional).
     * @param playlistId Playlist ID (optional).
     */
    private void sendErrorBroadcast(final String filename, final String playlistId)
    {
        Intent local = new Intent();
        local.setAction("com.mivorio.dev396765.app388447.Radio75966.PlaylistManager.broadcast.ERROR");
        local.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read here, so setStatus must be called before each error broadcast.
        local.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.STATUS", status.name());
        // Was a file involved?
        if (filename != null) local.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.FILENAME", filename);
        // Was a playlist ID involved?
        if (playlistId != null) local.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(local);
    }

    /**
     * One-stop-shop to update status of current playlist being loaded,
     * expanded or saved.
     *
     * @param stat Constant of status to write out.
     */
    private void setStatus(PlaylistStatus stat)
    {
        status = stat;
        saveStatusPref("STATUS", stat);
    }

    /**
     * Writes the status to a preference.
     *
     * @param name  Name of pref to save.
     * @param value Status enum to save to pref.
     */
    private void saveStatusPref(final String name, final PlaylistStatus value)
    {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev396765.app388447.Radio75966.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs == null) return;

        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;

        editor.putString(name, value.name());
        // commit writes synchronously, so readStatus in another component sees the new value
        // straight away.
        editor.commit();
    }

    /**
     * Override as the service is being kicked off with an intent.
     *
     * @param intent  Intent that started this service.
     * @param flags   Flags object.
     * @param startId Service start ID.
     * @return Should always return super() result.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        final String action = (intent != null ? intent.getAction() : null);

        if (intent != null && "com.mivorio.dev396765.app388447.Radio75966.PlaylistManager.action.CANCEL".equals(action))
        {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (builder != null)
                builder.cancel();
            // stopSelf ends the service once its queue is empty, and onDestroy then cancels again.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
