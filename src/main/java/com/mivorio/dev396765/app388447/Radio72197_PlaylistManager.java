/*
 * Runs playlist jobs on the IntentService worker thread. Each intent names one action (load,
 * expand, save or cancel), and onHandleIntent carries it out through a Playlist.PlaylistLoader or
 * Playlist.PlaylistExpander. Results go out as local broadcasts that carry the file name, the
 * playlist id and the status. Every status change goes both to the status field and to a private
 * SharedPreferences file, so the static isLoading, isExpanding and isSaving helpers can answer
 * without a reference to the service. The static currentPlaylist field is shared with the rest of
 * the app. Cancel intents act in onStartCommand on the main thread, which lets them set flags
 * while a job is still running on the worker.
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

public class Radio72197_PlaylistManager extends IntentService
{
  public Radio72197_PlaylistManager() {
    // IntentService uses this name for the worker thread it creates.
    super("Radio72197_PlaylistManager");
  }

  /**
   * Builds the shared prefix for the action and broadcast strings; the extras below use their own
   * fixed strings instead.
   */
  public final static String getPrefix() {
    return "com.mivorio.dev396765.app388447.Radio72197." + "PlaylistManager" + ".";
  }

  final static String ACTION_LOAD = getPrefix() + "action.LOAD";
  final static String ACTION_EXPAND = getPrefix() + "action.EXPAND";
  final static String ACTION_SAVE = getPrefix() + "action.SAVE";
  final static String ACTION_CANCEL = getPrefix() + "action.CANCEL";

  final static String EXTRA_FILENAME = "com.mivorio.dev396765.app388447.PlaylistManager.extra.FILENAME";
  final static String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app388447.PlaylistManager.extra.MAX_AGE_MILLISECS";
  final static String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app388447.PlaylistManager.extra.FILES_RES_ID";
  final static String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app388447.PlaylistManager.extra.TITLES_RES_ID";
  final static String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app388447.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  final static String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app388447.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  final static String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app388447.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  /**
   * Holds a PlaylistStatus constant name, which receivers can map back with valueOf.
   */
  final static String EXTRA_STATUS = "com.mivorio.dev396765.app388447.PlaylistManager.extra.STATUS";
  final static String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app388447.PlaylistManager.extra.PLAYLIST_ID";

  final static String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
  final static String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
  final static String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
  final static String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
  final static String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";

  final static String CATEGORY_DEFAULT = "android.intent.category.DEFAULT";

  /**
   * Names the preferences file and key under which setStatus stores the status, so other
   * components read it through readStatus.
   */
  final static String PREFS_NAME = "com.mivorio.dev396765.app388447.Radio72197.PlaylistManager";
  final static String STATUS = "STATUS";
  /**
   * Mirrors the stored status; broadcastError and the not-loaded broadcast read this field, so
   * status must be set before they run.
   */
  volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Volatile because the worker thread assigns these while onStartCommand and onDestroy on the
   * main thread read and cancel them.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;

  /**
   * Set only by a cancel intent and never reset, so every later job in this service instance sees
   * the cancellation.
   */
  private volatile boolean cancelled;

  /**
   * Passes a max age of 0, which turns off the staleness check in loadPlaylist; an intent without
   * the extra gets one day instead.
   */
  static Intent newLoadIntent(Context context,
    String fileName)
  {
    Intent result = new Intent(ACTION_LOAD,
      null,
      context,
      Radio72197_PlaylistManager.class);
    result.putExtra(EXTRA_FILENAME, fileName);
    result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return result;
  }

  /**
   * Written by broadcastLoaded and broadcastExpanded and read by the expand and save actions.
   */
  static private Playlist currentPlaylist = null;
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Returns UNKNOWN when the key is absent; a stored string that is not a constant name makes
   * valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      if (prefs.contains(STATUS)) {
        result = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
      }
    }
    return result;
  }

  /**
   * Counts EXPANDING as loading as well.
   */
  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.LOADING ||
      status == PlaylistStatus.EXPANDING;
  }

  static boolean isExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.EXPANDING;
  }

  /**
   * Counts EXPANDING as saving too, since an expand can end with a save.
   */
  static boolean isSaving(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING ||
      status == PlaylistStatus.EXPANDING;
  }

  private LocalBroadcastManager broadcastManager;

  @Override
  public void onCreate() {
    super.onCreate();
    // Set here so it exists before any intent reaches onHandleIntent.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // Leaves the loader running while status is SAVING, because savePlaylist reuses the loader
    // field for the write.
    if (status != PlaylistStatus.SAVING &&
      loader != null &&
      (loader.isRunning() || loader.isPending())) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (expander != null &&
      (expander.isRunning() || expander.isPending())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        // Load the playlist file
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Defaults to 86400000 ms (one day) when the extra is missing; newLoadIntent always
        // supplies 0.
        long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        final Playlist playlist;
        if (filename != null && !"".equals(filename)) {
          playlist = loadPlaylist(filename, maxAgeMillis);
          // Checked before the result, so a cancelled load reports CANCELLED_LOADING even if a
          // playlist came back.
          if (cancelled ||
            loader != null && loader.isCancelled() ||
            expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (playlist == null) {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcast.addCategory(CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_STATUS, status.name());
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcast);
          } else {
            broadcastLoaded(playlist, filename);
          }
        } else {
          // A missing or empty file name fails without touching the loader.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        final Playlist playlist = getCurrentPlaylist();
        String playlistId = null;
        if (playlist != null) {
          playlistId = playlist.id;
          // Resource ids default to 0 when an extra is absent.
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // An empty name disables the save; savePlaylist itself rejects a null name with
          // ERROR_SAVING.
          final boolean saveAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
          final Playlist newPlaylist;
          // A cancel that arrived before expansion started ends the job here without creating an
          // expander.
          if (cancelled) {
            newPlaylist = null;
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          } else if (playlist != null) {
            Resources resources = getResources();
            if (resources != null) {
              // Kept in the field so onStartCommand or onDestroy can cancel it while expand runs.
              expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
              if (expander != null) {
                // Four parallel string arrays, passed to the expander in the same order.
                final String[] files = resources.getStringArray(filesResId);
                final String[] titles = resources.getStringArray(titlesResId);
                final String[] descriptions = resources.getStringArray(descriptionsResId);
                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                // Carry the playlist's settings over to the expanded playlist
                expander.currentIndex = playlist.currentIndex;
                expander.repeatMode = playlist.repeatMode;
                expander.shuffleMode = playlist.shuffleMode;
                expander.currentIndex = playlist.currentIndex;

                newPlaylist = expander
                  .expand(files, titles, descriptions, trackTypes)
                  .build();
              } else {
                newPlaylist = null;
              }
            } else {
              newPlaylist = null;
            }
          } else {
            newPlaylist = null;
          }
          // Cancellation wins over a built result, as in the load path.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (newPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // Let the audio service know that the playlist was expanded.
            AudioService.onPlaylistExpanded(playlist);
            broadcastExpanded(newPlaylist);
            if (saveAfterExpanding) {
              // Runs after the broadcast, so listeners see EXPANDED before SAVING or SAVED.
              savePlaylist(newPlaylist, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          // No current playlist means there is nothing to expand, so neither a file name nor a
          // playlist id is sent.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        // Save the playlist file
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever the static current playlist holds at this moment.
        final Playlist playlist = getCurrentPlaylist();
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(playlist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancellation is handled in onStartCommand.
      }
    }
  }

  /**
   * Returns null when the file is stale, missing or unreadable, or when the loader was cancelled
   * or failed; only a fresh load returns a playlist.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist result = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // Taken before loading, so the time spent reading does not count toward the file's age.
        final long nowMillis = System.currentTimeMillis();
        loader.load(this, filename);
        if (!loader.isCancelled() && !loader.hasFailed()) {
          // With maxAgeMillis 86400000 and a timestamp 90000000 ms before nowMillis, ageMillis is
          // 90000000, which exceeds the limit and gives STALE.
          long ageMillis = nowMillis - loader.timestamp;
          // A positive max age rejects files that are too old or dated in the future
          if (maxAgeMillis > 0 &&
            (ageMillis < 0 || ageMillis > maxAgeMillis)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            result = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told before broadcastLoaded publishes the playlist.
            AudioService.onPlaylistLoaded(result);
          }
        }
      } catch (FileNotFoundException e) {
        // Caught before IOException because FileNotFoundException is its subclass, which keeps
        // NOT_FOUND apart from ERROR_LOADING.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return result;
  }

  /**
   * A null playlist, a null or empty name, or an IOException all end in ERROR_SAVING with an error
   * broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    boolean success;
    if (playlist != null &&
      filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      // Replaces the loader field with one wrapping the playlist; onDestroy spares it while status
      // is SAVING.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {
        try {
          loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          broadcastSaved(filename);
          success = true;
        } catch (IOException e) {
          e.printStackTrace();
          success = false;
        }
      } else {
        return;
      }
    } else {
      success = false;
    }
    if (!success) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * Updates currentPlaylist before sending, so a receiver calling getCurrentPlaylist sees the new
   * playlist.
   */
  private void broadcastLoaded(Playlist playlist, String filename) {
    if (playlist != null) {
      Intent broadcast = new Intent();
      broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
      broadcast.addCategory(CATEGORY_DEFAULT);
      currentPlaylist = playlist;
      broadcast.putExtra(EXTRA_FILENAME, filename);
      broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      broadcastManager.sendBroadcast(broadcast);
    }
  }

  /**
   * Sends the current status field, so callers set the status first; file name and id are added
   * only when non-null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_ERROR);
    broadcast.addCategory(CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      broadcast.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(broadcast);
  }

  private void broadcastSaved(String filename) {
    Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
    broadcast.addCategory(CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(broadcast);
  }

  private void broadcastExpanded(Playlist playlist) {
    if (playlist != null) {
      Intent broadcast = new Intent();
      broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
      broadcast.addCategory(CATEGORY_DEFAULT);
      currentPlaylist = playlist;
      broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      broadcastManager.sendBroadcast(broadcast);
    }
  }

  /**
   * Updates memory first, then the stored copy that the static helpers read.
   */
  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    putStatus(STATUS, status);
  }

  private void putStatus(String key, PlaylistStatus value) {
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(key, value.name());
        // commit writes synchronously, so readStatus sees the new value as soon as setStatus
        // returns.
        editor.commit();
      }
    }
  }

  /**
   * Runs on the main thread, so a cancel takes effect while onHandleIntent is busy on the worker.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startid) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (loader != null) {
          // Sets the loader state directly, which the load path checks through isCancelled.
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      }
    }
    // The cancel intent is still queued to onHandleIntent, where it does nothing.
    return super.onStartCommand(intent, flags, startid);
  }
}
