/*
 * Runs as an IntentService, so LOAD, EXPAND and SAVE intents are handled one at a time on its
 * worker thread. LOAD reads a playlist file through Playlist.PlaylistLoader. EXPAND builds a new
 * playlist from the current one plus four string-array resources, and SAVE writes the current
 * playlist out. Each step records a PlaylistStatus in private shared preferences and reports its
 * outcome with a local broadcast. The static currentPlaylist is the shared state: a successful
 * load or expansion sets it, and EXPAND and SAVE read it, so they need an earlier LOAD or
 * setCurrentPlaylist. CANCEL is intercepted in onStartCommand, which flags the live loader and
 * expander and stops the service.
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
 * Loads, expands and saves playlists in the background and reports the
 * results through local broadcasts. The current status is also kept in
 * shared preferences so that it can be read from other components.
 */
public class Radio82906_PlaylistManager extends IntentService
{
  // thread safe
  private volatile PlaylistStatus status       = PlaylistStatus.UNKNOWN;
  // thread safe // modified from this Service only
  private volatile boolean         cancelled   = false;

  /**
   * Replaced by each load or save. It is kept in a volatile field so that onStartCommand and
   * onDestroy, which run on the main thread, can mark it cancelled while the worker thread uses
   * it.
   */
  private volatile Playlist.PlaylistLoader   playlistStore    = null;
  /**
   * Created for each EXPAND and left in place afterwards, so later LOAD intents still see its
   * cancelled state.
   */
  private volatile Playlist.PlaylistExpander playlistExpander = null;
  /**
   * Set in onCreate, which IntentService runs before any intent is handled. Every broadcast goes
   * through it, so they stay inside this app's process.
   */
  private          LocalBroadcastManager          broadcastManager = null;

  /**
   * Static, so it outlives any one service instance. It is the only link between a LOAD and a
   * later EXPAND or SAVE.
   */
  private static Playlist currentPlaylist = null;

  public Radio82906_PlaylistManager()
  {
    // IntentService uses this name for its worker thread.
    super(Radio82906_PlaylistManager.class.getSimpleName());
  } // Radio82906_PlaylistManager

  /**
   * Creates an Intent that loads the playlist stored in the given file.
   * @return the new Intent
   */
  static Intent createLoadIntent(Context context, String filename) {
    // The max age is set to 0, which turns off the staleness check in loadPlaylist. Without this
    // extra, onHandleIntent would default to one day.
    Intent intent = new Intent("com.mivorio.dev396765.app388447.Radio82906.PlaylistManager.action.LOAD", null, context, Radio82906_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  } // createLoadIntent

  /**
   * Returns the playlist only when loading succeeds and the file is not stale. It returns null on
   * stale, not found, I/O error, loader failure or cancellation. On failure or cancellation no
   * status is set here, so LOADING remains.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
  {
    Playlist playlist = null;

    playlistStore = new Playlist.PlaylistLoader();
    if (playlistStore != null)
    {
      try
      {
        // The time is taken before the load, so the time spent loading is not counted in the age.
        final long now = System.currentTimeMillis();
        playlistStore.load(this, filename);
        if ( (playlistStore.hasFailed() == false) && !(playlistStore.isCancelled()) )
        {
          final long age = now - playlistStore.timestamp;
          // Example: with a one-day limit (86,400,000 ms) and a timestamp two days old, age is
          // 172,800,000 ms, which is over the limit, so the result is STALE. A timestamp in the
          // future gives a negative age and is also stale. With a limit of 0, every file counts as
          // fresh.
          if ( (maxAgeMilliSecs > 0L) && ((age < 0L) || (age > maxAgeMilliSecs)) )
          {
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            playlist = playlistStore.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told about the playlist before onHandleIntent sends the
            // PLAYLIST_LOADED broadcast.
            AudioService.onPlaylistLoaded(playlist);
          }
        }
      }
      catch (FileNotFoundException fnfe)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ioe)
      {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  } // loadPlaylist

  /**
   * Reads the persisted value, so it works from any component without a service instance. It gives
   * UNKNOWN when nothing has been stored yet. Enum.valueOf throws IllegalArgumentException for a
   * stored name that matches no constant.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    PlaylistStatus theStatus = PlaylistStatus.UNKNOWN;
    final SharedPreferences preferences = contextWrapper.getSharedPreferences("com.mivorio.dev396765.app388447.Radio82906.PlaylistManager", Context.MODE_PRIVATE);
    if ( (preferences != null) && preferences.contains("STATUS")) {
      theStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return theStatus;
  } // readStatus

  /**
   * Every action and broadcast action string in this class starts with this prefix.
   */
  public static String getActionPrefix() {
    return "com.mivorio.dev396765.app388447.Radio82906.PlaylistManager.";
  } // getActionPrefix

  /**
   * Lets other code supply the playlist that EXPAND and SAVE work on, without a LOAD.
   */
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  } // setCurrentPlaylist

  /**
   * The while (true) acts as a block that can be left early. A null playlist, a null or empty
   * filename, or an IOException all fall through to ERROR_SAVING and an error broadcast. Only a
   * successful save returns early, after setting SAVED and broadcasting PLAYLIST_SAVED.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    while (true) {
      if (playlist == null) { break; }
      if (filename == null) { break; }
      if ("".equals(filename)) { break; }

      setStatus(PlaylistStatus.SAVING);

      // This replaces any loader left from a load. Because the status is SAVING, onDestroy will
      // not cancel it.
      playlistStore = new Playlist.PlaylistLoader(playlist);
      if (playlistStore == null) { return; }

      try {
        playlistStore.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
        return;
      } catch (IOException ioe) {
        ioe.printStackTrace();
      }

      break;
    }

    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  } // savePlaylist

  /**
   * The field feeds the STATUS extra in broadcasts. The preference copy is what the static readers
   * see.
   */
  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    putStatus("STATUS", newStatus);
  } // setStatus

  private void broadcastPlaylistSaved(String filename)
  {
    final Intent broadcast = new Intent();
    broadcast.setAction ("com.mivorio.dev396765.app388447.Radio82906.PlaylistManager.broadcast.PLAYLIST_SAVED");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.FILENAME",    filename);
    broadcastManager.sendBroadcast(broadcast);
  } // broadcastPlaylistSaved

  private void putStatus(String key, PlaylistStatus status) {
    final SharedPreferences preferences = getSharedPreferences("com.mivorio.dev396765.app388447.Radio82906.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        // commit writes synchronously, so the new status is stored before the following broadcast
        // is sent.
        editor.commit();
      } // if
    } // if
  } // putStatus

  private void broadcastError(String filename, String playlistId) {
    final Intent broadcast = new Intent();
    broadcast.setAction("com.mivorio.dev396765.app388447.Radio82906.PlaylistManager.broadcast.ERROR");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

    // This is the status the caller has just set, such as ERROR_SAVING or CANCELLED_LOADING.
    broadcast.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) { broadcast.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.FILENAME",    filename); }
    if (playlistId != null) { broadcast.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.PLAYLIST_ID", playlistId); }
    broadcastManager.sendBroadcast(broadcast);
  } // broadcastError

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  } // getCurrentPlaylist

  static boolean isExpanding(ContextWrapper contextWrapper) {
    return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
  } // isExpanding

  /**
   * Like its neighbours, this reads the persisted status, not the field.
   */
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    final PlaylistStatus staus = readStatus(contextWrapper);
    return ((staus == PlaylistStatus.LOADING) || (staus == PlaylistStatus.EXPANDING));
  } // isLoadingOrExpanding

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    final PlaylistStatus status = readStatus(contextWrapper);
    return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
  } // isSavingOrExpanding

  // --------------------------------------------------------------------------

  @Override
  public void onCreate()
  {
    super.onCreate();

    broadcastManager = LocalBroadcastManager.getInstance(this);

  } // onCreate

  @Override
  public void onDestroy()
  {
    // A loader whose status is SAVING is left alone, so destroying the service does not cancel a
    // save. A pending or running load is marked cancelled.
    if ( (status != PlaylistStatus.SAVING) && (playlistStore != null) && (playlistStore.isPending() || playlistStore.isRunning()) )
    {
      playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ( (playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending()) )
    {
      playlistExpander.cancel();
    }

    super.onDestroy();

  } // onDestroy

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      final String action = intent.getAction();
      if ("com.mivorio.dev396765.app388447.Radio82906.PlaylistManager.action.LOAD".equals(action))
      {
        // LOADING is written before the filename check, so an empty or missing filename goes from
        // LOADING to ERROR_LOADING.
        setStatus(PlaylistStatus.LOADING);

        final String filename = intent.getStringExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.FILENAME");
        // Defaults to one day if the extra is missing.
        final long maxAgeMilliSecs = intent.getLongExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.MAX_AGE_MILLISECS", android.text.format.DateUtils.DAY_IN_MILLIS);
        if ( (filename != null) && !("".equals(filename)) )
        {
          final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
          // A loader cancelled during load counts as cancelled, as does a cancelled
          // expander left from an earlier intent.
          if ( (cancelled) || ((playlistStore != null) && playlistStore.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled()) )
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if (playlist != null) {
            if (playlist != null)
            {
              final Intent broadcast = new Intent();
              broadcast.setAction ("com.mivorio.dev396765.app388447.Radio82906.PlaylistManager.broadcast.PLAYLIST_LOADED");
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              // The static field is set before the broadcast, so receivers that call
              // getCurrentPlaylist get the new playlist.
              currentPlaylist = playlist;
              broadcast.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.FILENAME",    filename);
              broadcast.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              broadcastManager.sendBroadcast(broadcast);
            }

          }
          else {

            final Intent broadcast = new Intent();
            broadcast.setAction("com.mivorio.dev396765.app388447.Radio82906.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

            broadcast.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.STATUS",     status.name());
            broadcast.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.FILENAME",   filename);

            broadcastManager.sendBroadcast(broadcast);

          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if ("com.mivorio.dev396765.app388447.Radio82906.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);

        final Playlist playlist = Radio82906_PlaylistManager.getCurrentPlaylist();
        if (playlist != null)
        {
          Playlist expandedPlaylist = null;

          final String playlistId        = playlist.id;
          // All four ids must name string-array resources. The default 0 is not a valid id, and
          // getStringArray throws Resources.NotFoundException for it.
          final int filesResId        = intent.getIntExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.FILES_RES_ID",        0);
          final int titlesResId       = intent.getIntExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.TITLES_RES_ID",       0);
          final int descriptionsResId = intent.getIntExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          final int trackTypesResId   = intent.getIntExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

          final String filename                = intent.getStringExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.FILENAME");
          // A null filename passes the empty-string test. If the flag is set, savePlaylist then
          // reports ERROR_SAVING.
          final boolean saveAfterExpanding = (("".equals(filename) == false) && intent.getBooleanExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

          // The flag is set by CANCEL and never reset, so once set it ends every later EXPAND of
          // this service instance here.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          }
          else {
            // A breakable block: any break leaves expandedPlaylist null, which leads to
            // ERROR_EXPANDING below.
            while (true) {
              if (playlist == null) { break; }
              final Resources resources = getResources();
              if (resources == null) { break; }

              playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
              if (playlistExpander == null) { break; }

              String[] files        = resources.getStringArray(filesResId);
              String[] titles       = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes   = resources.getStringArray(trackTypesResId);

              playlistExpander.folder    = playlist.folder;
              playlistExpander.ownerClassName = playlist.id;
              playlistExpander.mediaType = playlist.mediaType;
              playlistExpander.version   = playlist.version;
              expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();

              break;
            } // while (true)
          }

          // The cancel check comes before the result check, so an expander cancelled mid-run
          // reports CANCELLED_EXPANDING even if it returned a result.
          if ( (playlistExpander != null) && playlistExpander.isCancelled() ) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(playlist);

            final Intent broadcast = new Intent();
            broadcast.setAction ("com.mivorio.dev396765.app388447.Radio82906.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

            // Replaced before the broadcast and before any save, so both see the expanded
            // playlist.
            currentPlaylist = expandedPlaylist;

            broadcast.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
            broadcastManager.sendBroadcast(broadcast);

            // Saving then overwrites EXPANDED with SAVED or ERROR_SAVING and sends a second
            // broadcast.
            if (saveAfterExpanding) {
              savePlaylist(expandedPlaylist, filename);
            } // if
          }
          else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else
        {
          // With no current playlist the error broadcast carries only the STATUS extra.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }

      }
      else if ("com.mivorio.dev396765.app388447.Radio82906.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // The current playlist is saved. If it is null, or the filename is missing or empty, the
        // result is ERROR_SAVING.
        savePlaylist(Radio82906_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.FILENAME"));
      }
      else if ("com.mivorio.dev396765.app388447.Radio82906.PlaylistManager.action.CANCEL".equals(action))
      {
        // cancelling is handled in onStartCommand
      }
    } // if (intent != null)

  } // onHandleIntent

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null)
    {
      // CANCEL is handled here on the main thread because onHandleIntent takes queued intents in
      // order. A CANCEL waiting in that queue would only run after the work it should stop.
      if ("com.mivorio.dev396765.app388447.Radio82906.PlaylistManager.action.CANCEL".equals(intent.getAction()))
      {
        cancelled = true;

        if (playlistStore != null) {
          playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        } // if
        if (playlistExpander != null) {
          playlistExpander.cancel();
        } // if

        // The intent still goes to super, which queues it; onHandleIntent does nothing for CANCEL.
        stopSelf();
      } // if
    } // if

    return super.onStartCommand(intent, flags, startId);

  } // onStartCommand

} // Radio82906_PlaylistManager
