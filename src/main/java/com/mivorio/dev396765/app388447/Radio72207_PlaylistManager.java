/*
 * Runs playlist loading, expansion and saving as an IntentService: each queued intent is handled
 * one at a time on a worker thread, and every outcome is reported through local broadcasts. The
 * working playlist lives in a static field shared with other code, and each status change is also
 * committed to SharedPreferences so static queries can read it without the service. EXPAND and
 * SAVE act on that static playlist, so a successful LOAD or a setCurrentPlaylist call must come
 * first. CANCEL is acted on in onStartCommand on the main thread, through volatile fields that the
 * worker thread checks.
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

public class Radio72207_PlaylistManager extends IntentService {

    /**
     * Matched in onHandleIntent and onStartCommand; queued intents are handled in order, so CANCEL
     * must be caught at delivery rather than after the running job.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev396765.app388447.Radio72207.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev396765.app388447.Radio72207.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.mivorio.dev396765.app388447.Radio72207.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev396765.app388447.Radio72207.PlaylistManager.action.CANCEL";

    /**
     * Preference file with one key holding the last PlaylistStatus name, written by setStatus and
     * read by the static query methods.
     */
    private static final String PREFS_NAME = "com.mivorio.dev396765.app388447.Radio72207.PlaylistManager";
    private static final String PREFS_KEY_LAST_STATUS = "STATUS";

    public static String getPrefix() {
        return "com.mivorio.dev396765.app388447.Radio72207.PlaylistManager.";
    }

    /**
     * Intent extra keys built on EXTRA_PREFIX, which differs from the broadcast prefix and from
     * getPrefix().
     */
    public static final String EXTRA_PREFIX = "com.mivorio.dev396765.app388447.PlaylistManager.";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    /**
     * Sent only through LocalBroadcastManager, so only receivers registered in this process get
     * them.
     */
    public static final String BROADCAST_PREFIX = "com.mivorio.dev396765.app388447.Radio72207.PlaylistManager.broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    /**
     * Static, so it outlives a single service instance; callers read and replace it through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the last status; broadcastError and onDestroy read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Set only by CANCEL and never cleared, so every later LOAD or EXPAND handled by this instance
     * reports cancellation.
     */
    private volatile boolean cancelled;

    public Radio72207_PlaylistManager() {
        super("Radio72207_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service perform action LOAD for the
     * given file, without an age limit.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio72207_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero disables the age check in loadPlaylist, overriding the 24-hour default
        // onHandleIntent uses when this extra is missing.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads the playlist.
     * 
     * @param fileName
     *            The file name associated with the playlist.
     * @param expire
     *            When &gt; 0, the playlist is forgotten if it's more than this
     *            many milliseconds old.
     * @return the playlist or null.
     */
    private Playlist loadPlaylist(String fileName, long expire) {
        Playlist playlist = null;

        // Stored in the field before loading so a CANCEL or onDestroy arriving mid-load can mark
        // it cancelled.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                long when;

                // Taken before loading, so the age is measured from when the load started.
                when = System.currentTimeMillis();
                playlistLoader.load(this, fileName);

                // A cancelled or failed load returns null without changing the status, which stays
                // at whatever the caller set.
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    playlist = null;
                } else {
                    // when becomes the playlist's age; e.g. expire 86,400,000 and a timestamp
                    // 90,000,000 ms old gives STALE, and a timestamp in the future makes when
                    // negative, also STALE.
                    when -= playlistLoader.timestamp;
                    if (expire > 0 && (when < 0 || when > expire)) {
                        // playlist is older than the allowed age
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    } else {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told before the caller stores the playlist in
                        // currentPlaylist and broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own status, distinct from other I/O errors, and prints
                // no stack trace.
                setStatus(PlaylistStatus.NOT_FOUND);
                playlist = null;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                playlist = null;
            }
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing was stored; a stored name that is not a PlaylistStatus constant
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_KEY_LAST_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_LAST_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * @param playlist
     *            the currentPlaylist to set
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Lets other code supply the playlist that later EXPAND and SAVE intents work on.
        Radio72207_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Saves the given playlist.
     * 
     * @param playlist
     *            The playlist to save. If null, does nothing and fails with
     *            error broadcast.
     * @param fileName
     *            The file name to save to. If null or empty, does nothing and
     *            fails with error broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {

        // Cleared only after save returns normally, so an IOException falls through to the error
        // path below.
        boolean failed = true;

        if (playlist == null || fileName == null || "".equals(fileName)) {
            failed = true;
        } else {

            // Persisted before writing so isSaving reports true while the save runs; onDestroy
            // also skips cancelling the loader in this state.
            setStatus(PlaylistStatus.SAVING);

            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }

            try {
                playlistLoader.save(this, fileName);
                failed = false;

                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
            } catch (IOException e) {

                e.printStackTrace();
            }
        }

        if (failed) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // The error broadcast carries ERROR_SAVING and the file name, which may be null.
            broadcastError(fileName, null);
        }
    }

    /**
     * @param status
     *            the status to set
     */
    private void setStatus(PlaylistStatus status) {
        // Every change is both kept in memory and committed to disk on the calling thread.
        this.status = status;

        writeStatus(PREFS_KEY_LAST_STATUS, status);

    }

    private void broadcastPlaylistSaved(String fileName) {
        // Broadcast the status:
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, fileName);

        broadcastManager.sendBroadcast(intent);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus right after sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status field, so callers must set the failing status first.
     */
    private void broadcastError(String fileName, String playlistId) {
        // Broadcast the status:
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());

        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * @return the currentPlaylist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These reflect the last persisted status, not whether a service is actually running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus lastStatus = readStatus(context);
        return lastStatus == PlaylistStatus.LOADING || lastStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus lastStatus = readStatus(context);
        return lastStatus == PlaylistStatus.SAVING || lastStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts depend on this being set; onCreate runs before any intent is delivered.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone; otherwise its state is forced to CANCELLED, and a
        // pending or running expander is cancelled.
        if (status != PlaylistStatus.SAVING && playlistLoader != null
                && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Handles the LOAD, EXPAND and SAVE actions on the worker thread.
     * 
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        boolean saveAfterExpanding;

        if (intent != null) {

            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default applies only when the extra is absent: 24 × 60 × 60 × 1000 =
                // 86,400,000 ms.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
                // A null or empty name fails at once without creating a loader.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // playlistExpander may still point at the expander from an earlier EXPAND in
                    // this instance, and its cancelled state counts here too.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            // Broadcast the status:
                            Intent s = new Intent();
                            s.setAction(BROADCAST_PLAYLIST_LOADED);
                            s.addCategory(Intent.CATEGORY_DEFAULT);

                            // Stored before the broadcast so receivers calling getCurrentPlaylist
                            // see the new playlist.
                            currentPlaylist = playlist;

                            s.putExtra(EXTRA_FILENAME, filename);
                            s.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(s);
                        }
                    } else {
                        // Broadcast the status:
                        Intent s = new Intent();
                        s.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        s.addCategory(Intent.CATEGORY_DEFAULT);

                        // Carries STALE, NOT_FOUND or ERROR_LOADING, or LOADING when the loader
                        // failed without setting a status.
                        s.putExtra(EXTRA_STATUS, status.name());
                        s.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(s);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND works only on the playlist already in currentPlaylist.
                Playlist p = Radio72207_PlaylistManager.currentPlaylist;
                String playlistId = null;
                if (p != null) {
                    playlistId = p.id;

                    Playlist playlist = null;

                    // A missing ID stays 0, which getStringArray cannot resolve and answers with
                    // Resources.NotFoundException.
                    int filesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    saveAfterExpanding = false;
                    // A null filename passes this check, leaving the save flag to the extra;
                    // savePlaylist then rejects the null name with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // Checked before expanding; the return skips the result handling below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                        return;
                    } else if (p != null) {

                        Resources resources = getResources();
                        if (resources != null) {

                            // Kept in the field so CANCEL or onDestroy can stop it; it copies p's
                            // id, title and metadata.
                            playlistExpander = new Playlist.PlaylistExpander(p.id, p.title);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesArrayResId);
                                String[] titles = resources.getStringArray(titlesArrayResId);
                                String[] descriptions = resources.getStringArray(descriptionsArrayResId);
                                String[] trackTypes = resources.getStringArray(trackTypesArrayResId);

                                playlistExpander.description = p.description;
                                playlistExpander.album = p.album;
                                playlistExpander.artist = p.artist;
                                playlistExpander.image = p.image;

                                Playlist.PlaylistExpander pl = null;
                                // expand takes the four parallel resource arrays, and build
                                // produces a new Playlist.
                                pl = playlistExpander.expand(files, titles, descriptions, trackTypes);
                                playlist = pl.build();
                            }
                        }
                    }

                    // A cancellation during expand wins even if a playlist was built.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {

                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives p, the playlist before expansion, while
                        // currentPlaylist gets the expanded one.
                        AudioService.onPlaylistExpanded(p);

                        if (playlist != null) {
                            // Broadcast the status:
                            Intent s = new Intent();
                            s.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            s.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replacing currentPlaylist means a later SAVE writes the expanded
                            // playlist.
                            currentPlaylist = playlist;

                            s.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(s);
                        }

                        if (saveAfterExpanding) {
                            // Status then moves EXPANDED, SAVING, then SAVED or ERROR_SAVING, each
                            // with its own broadcast.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist the error carries no playlist ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null currentPlaylist makes savePlaylist fail with ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before it is queued for the worker, so
        // CANCEL takes effect during a running job.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf() without a start ID asks the service to stop even with intents still
                // queued; onDestroy then cancels the loader and expander again.
                stopSelf();
            }
        }
        // Queues the intent for onHandleIntent, where CANCEL does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
