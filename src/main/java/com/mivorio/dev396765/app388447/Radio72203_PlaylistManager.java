/*
 * Runs playlist load, expand and save jobs on the single worker thread of an IntentService, one
 * queued intent at a time, and reports each outcome to in-process receivers through
 * LocalBroadcastManager. Each job writes its progress into a volatile status field and also
 * commits it to private SharedPreferences, so the static getStatus helpers can read it from any
 * context without a service instance. The active playlist lives in a static field shared across
 * service instances: LOAD and EXPAND replace it on success, and SAVE writes it out. CANCEL is
 * acted on in onStartCommand on the main thread, where it flags the running loader or expander and
 * stops the service.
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

public class Radio72203_PlaylistManager extends IntentService {
  /**
   * Set only by a CANCEL intent in onStartCommand and checked by the worker after a load and
   * before expanding; volatile because the main thread writes it while onHandleIntent runs on the
   * worker thread.
   */
  private volatile boolean cancelled;
  /**
   * sendErrorBroadcast copies this field's name into the error intent, so setStatus must run
   * before that call.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Static so it outlives a single service instance; getCurrentPlaylist and setCurrentPlaylist let
   * other classes read or replace it.
   */
  private static Playlist currentPlaylist;
  /**
   * Replaced at the start of every load and save; onStartCommand and onDestroy mark it CANCELLED
   * from the main thread.
   */
  private volatile Playlist.PlaylistLoader playlistFile;
  private volatile Playlist.PlaylistExpander playlistExpander;
  private LocalBroadcastManager broadcastManager;

  /**
   * A max age of 0 makes loadPlaylist accept the saved playlist whatever its timestamp.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent("com.mivorio.dev396765.app388447.Radio72203.PlaylistManager.action.LOAD",
                               null, context, Radio72203_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  public static String getActionPrefix() {
    return "com.mivorio.dev396765.app388447.Radio72203.PlaylistManager.";
  }

  /**
   * Returns the loaded playlist only when the loader neither fails nor is cancelled and the saved
   * copy is young enough, otherwise null, setting STALE, NOT_FOUND or ERROR_LOADING where that
   * case is detected. The clock is read before loading, so the age does not include the time the
   * read took.
   */
  private Playlist loadPlaylist(String filename, long maxAge) {
    Playlist fresh = null;
    playlistFile = new Playlist.PlaylistLoader();
    if (playlistFile == null) {
      return fresh;
    }
    try {
      long now = System.currentTimeMillis();
      playlistFile.load(this, filename);
      if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
        return fresh;
      }

      // A non-positive maxAge accepts a saved playlist of any age.
      long age = now - playlistFile.timestamp;
      // With maxAge 86,400,000 and a file saved 90,000,000 ms ago, age exceeds maxAge, so status
      // becomes STALE and null is returned; a negative age, from a timestamp ahead of the clock,
      // is treated the same way.
      if (maxAge > 0 && (age < 0 || age > maxAge)) {
        setStatus(PlaylistStatus.STALE);
      } else {
        fresh = playlistFile.getPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        // AudioService learns of the fresh playlist before onHandleIntent broadcasts
        // PLAYLIST_LOADED.
        AudioService.onPlaylistLoaded(fresh);
      }
    } catch (FileNotFoundException e) {
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return fresh;
  }

  private static final String state_pref_name = "com.mivorio.dev396765.app388447.Radio72203.PlaylistManager";
  private static final String state_key_status = "STATUS";

  /**
   * Reads the status last committed by any instance of this service, falling back to UNKNOWN when
   * none is stored. valueOf throws IllegalArgumentException if the stored text is not an enum
   * constant name.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus state = PlaylistStatus.UNKNOWN;
    SharedPreferences state_prefs = context.getSharedPreferences(state_pref_name, Context.MODE_PRIVATE);
    if (state_prefs != null && state_prefs.contains(state_key_status)) {
      state = PlaylistStatus.valueOf(state_prefs.getString(state_key_status, PlaylistStatus.UNKNOWN.name()));
    }
    return state;
  }

  static boolean isExpanding(ContextWrapper context) {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  /**
   * Reads the persisted status once, so both comparisons test the same value.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus state = getStatus(context);
    return state == PlaylistStatus.LOADING || state == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus state = getStatus(context);
    return state == PlaylistStatus.SAVING || state == PlaylistStatus.EXPANDING;
  }

  /**
   * Actions that receivers filter on; the extras each one carries use the keys below.
   */
  private static final String broadcast_prefix = "com.mivorio.dev396765.app388447.Radio72203.PlaylistManager.broadcast.";
  private static final String broadcast_plist_loaded = broadcast_prefix + "PLAYLIST_LOADED";
  private static final String broadcast_plist_not_loaded = broadcast_prefix + "PLAYLIST_NOT_LOADED";
  private static final String broadcast_plist_expanded = broadcast_prefix + "PLAYLIST_EXPANDED";
  private static final String broadcast_error = broadcast_prefix + "ERROR";
  private static final String broadcast_plist_saved = broadcast_prefix + "PLAYLIST_SAVED";

  private static final String args_prefix = "com.mivorio.dev396765.app388447.PlaylistManager.extra.";
  private static final String args_filename = args_prefix + "FILENAME";
  private static final String args_playlist_id = args_prefix + "PLAYLIST_ID";
  private static final String args_status = args_prefix + "STATUS";
  private static final String args_max_age_millisecs = args_prefix + "MAX_AGE_MILLISECS";
  private static final String args_files_res_id = args_prefix + "FILES_RES_ID";
  private static final String args_titles_res_id = args_prefix + "TITLES_RES_ID";
  private static final String args_descriptions_res_id = args_prefix + "DESCRIPTIONS_RES_ID";
  private static final String args_track_types_res_id = args_prefix + "TRACK_TYPES_RES_ID";
  private static final String args_save_after_expanding = args_prefix + "SAVE_AFTER_EXPANDING";

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * A null playlist or a null or empty filename ends in ERROR_SAVING and an error broadcast before
   * any write. A successful save ends as SAVED with a PLAYLIST_SAVED broadcast carrying the
   * filename; an IOException ends as ERROR_SAVING.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      sendErrorBroadcast(filename, null);
      return;
    }

    // While the status is SAVING, onDestroy leaves the loader alone, so a write in progress is not
    // cancelled.
    setStatus(PlaylistStatus.SAVING);

    playlistFile = new Playlist.PlaylistLoader(playlist);
    if (playlistFile == null) {
      return;
    }

    try {
      playlistFile.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      sendSavedBroadcast(filename);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      sendErrorBroadcast(filename, null);
    }
  }

  /**
   * Each status change is persisted as well as held in memory, which is what lets the static
   * getStatus helpers see it.
   */
  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    saveStatusPreference(state_key_status, status);
  }

  private void saveStatusPreference(String key, PlaylistStatus value) {
    SharedPreferences state_prefs = getSharedPreferences(state_pref_name, Context.MODE_PRIVATE);
    if (state_prefs != null) {
      SharedPreferences.Editor state_editor = state_prefs.edit();
      if (state_editor != null) {
        state_editor.putString(key, value.name());
        // commit writes synchronously, so the new value can be read before the caller goes on to
        // broadcast.
        state_editor.commit();
      }
    }
  }

  /**
   * Status comes from the field rather than an argument, so callers set the error status first.
   */
  private void sendErrorBroadcast(String filename, String playlist_id) {
    Intent errorintent = new Intent();
    errorintent.setAction(broadcast_error);
    errorintent.addCategory(Intent.CATEGORY_DEFAULT);
    errorintent.putExtra(args_status, status.name());
    if (filename != null) {
      errorintent.putExtra(args_filename, filename);
    }
    if (playlist_id != null) {
      errorintent.putExtra(args_playlist_id, playlist_id);
    }
    broadcastManager.sendBroadcast(errorintent);
  }

  private void sendSavedBroadcast(String filename) {
    Intent intent = new Intent();
    intent.setAction(broadcast_plist_saved);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(args_filename, filename);
    broadcastManager.sendBroadcast(intent);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Must exist before any job runs, since every broadcast path sends through this manager.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // At shutdown a save is left running, while a pending or running load and any pending or
    // running expansion are cancelled.
    if (status != PlaylistStatus.SAVING && 
        playlistFile != null && 
        (playlistFile.isPending() || playlistFile.isRunning())) {
      playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (playlistExpander != null &&
        (playlistExpander.isRunning() || playlistExpander.isPending())) {
      playlistExpander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // IntentService calls this on its worker thread for one intent at a time, so LOAD, EXPAND and
    // SAVE never overlap within an instance.
    if (intent != null) {
      final String action = intent.getAction();
      if ("com.mivorio.dev396765.app388447.Radio72203.PlaylistManager.action.LOAD".equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(args_filename);
        // Default of 1440 minutes, 1440 × 60 × 1000 = 86,400,000 ms, used only when the intent
        // lacks the max-age extra.
        long maxAge = 1440 * 60 * 1000;
        maxAge = intent.getLongExtra(args_max_age_millisecs, maxAge);
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          sendErrorBroadcast(filename, null);
        } else {
          Playlist playlist = null;
          playlist = loadPlaylist(filename, maxAge);
          // Cancellation is tested before the null result, so a cancelled load reports
          // CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
          if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            sendErrorBroadcast(filename, null);
          } else if (playlist == null) {
            // The status extra tells receivers why nothing loaded, for example STALE or NOT_FOUND
            // as set by loadPlaylist.
            Intent errorintent = new Intent();
            errorintent.setAction(broadcast_plist_not_loaded);
            errorintent.addCategory(Intent.CATEGORY_DEFAULT);
            errorintent.putExtra(args_status, status.name());
            errorintent.putExtra(args_filename, filename);
            broadcastManager.sendBroadcast(errorintent);
          } else {
            if (playlist != null) {
              Intent loadedIntent = new Intent();
              loadedIntent.setAction(broadcast_plist_loaded);
              loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The shared playlist is replaced only after a successful load.
              currentPlaylist = playlist;
              loadedIntent.putExtra(args_filename, filename);
              loadedIntent.putExtra(args_playlist_id, playlist.id);
              broadcastManager.sendBroadcast(loadedIntent);
            }
          }
        }
      } else if ("com.mivorio.dev396765.app388447.Radio72203.PlaylistManager.action.EXPAND".equals(action)) {
        // Expansion works from the shared current playlist; without one it ends in
        // ERROR_EXPANDING.
        setStatus(PlaylistStatus.EXPANDING);
        Playlist source = currentPlaylist;
        Playlist expandedPlaylist = null;
        if (source == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          sendErrorBroadcast(null, null);
        } else {
          String source_id = source.id;
          // Resource ids of string arrays; each is 0 when its extra is missing.
          int files_res_id = intent.getIntExtra(args_files_res_id, 0);
          int titles_res_id = intent.getIntExtra(args_titles_res_id, 0);
          int descriptions_res_id = intent.getIntExtra(args_descriptions_res_id, 0);
          int track_types_res_id = intent.getIntExtra(args_track_types_res_id, 0);
          String filename = intent.getStringExtra(args_filename);
          boolean save = intent.getBooleanExtra(args_save_after_expanding, false);
          // An empty filename turns saving off; a null filename still reaches savePlaylist, which
          // rejects it with ERROR_SAVING.
          save = !"".equals(filename) && save;
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            sendErrorBroadcast(null, source.id);
            return;
          } else if (source != null) {
            Resources res = getResources();
            if (res != null) {
              // Title, folder, author and version are copied from the source so the expanded
              // playlist keeps them.
              playlistExpander = new Playlist.PlaylistExpander(source.id, source.title);
              if (playlistExpander != null) {
                 String[] files = res.getStringArray(files_res_id);
                 String[] titles = res.getStringArray(titles_res_id);
                 String[] descriptions = res.getStringArray(descriptions_res_id);
                 String[] trackTypes = res.getStringArray(track_types_res_id);
                 playlistExpander.name = source.title;
                 playlistExpander.folder = source.folder;
                 playlistExpander.author = source.author;
                 playlistExpander.version = source.version;
                 expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // A cancel that arrived during expansion reports CANCELLED_EXPANDING and skips both
          // replacing the playlist and saving it.
          if (playlistExpander != null && playlistExpander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            sendErrorBroadcast(null, source_id);
            return;
          }
          if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(source);
            if (expandedPlaylist != null) {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction(broadcast_plist_expanded);
              expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The expanded playlist replaces the source as the shared current playlist before it
              // is broadcast and saved.
              currentPlaylist = expandedPlaylist;
              expandedIntent.putExtra(args_playlist_id, expandedPlaylist.id);
              broadcastManager.sendBroadcast(expandedIntent);
            }
            // Saving runs after the expanded broadcast, so status moves from EXPANDED through
            // SAVING to SAVED or ERROR_SAVING.
            if (save) {
              savePlaylist(expandedPlaylist, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            sendErrorBroadcast(null, source_id);
          }
        }
      } else if ("com.mivorio.dev396765.app388447.Radio72203.PlaylistManager.action.SAVE".equals(action)) {
        // Saves whichever playlist is current; savePlaylist sets the final status.
        setStatus(PlaylistStatus.SAVING);
        String filename = intent.getStringExtra(args_filename);
        savePlaylist(currentPlaylist, filename);
      } else if ("com.mivorio.dev396765.app388447.Radio72203.PlaylistManager.action.CANCEL".equals(action)) {
        // Cancellation is handled in onStartCommand.
      }
    }
  }

  /**
   * Runs on the main thread as each intent arrives, before it joins the worker queue, so a CANCEL
   * reaches the job in progress instead of waiting behind it. The intent is still passed to super,
   * and onHandleIntent then ignores it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if ("com.mivorio.dev396765.app388447.Radio72203.PlaylistManager.action.CANCEL".equals(action)) {
        cancelled = true;
        if (playlistFile != null) {
          playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null) {
          playlistExpander.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * IntentService needs a name for its worker thread, passed through this constructor.
   */
  public Radio72203_PlaylistManager() {
    super("Radio72203_PlaylistManager");
  }
}
