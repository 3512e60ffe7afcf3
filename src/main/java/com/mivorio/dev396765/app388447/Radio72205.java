package com.mivorio.dev396765.app388447;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The TrackListAdapter is built with this activity passed three times, so this class receives
 * button clicks, row clicks (onTrackClick) and row context-menu requests
 * (onCreateTrackContextMenu).
 */
public class Radio72205 extends MivorioActivity
 implements View.OnClickListener, 
    TrackListAdapter.TrackClickListener, TrackListAdapter.ContextMenuListener {
  /**
   * Static, so every instance of this activity shares one checker; isParentReachable asks it about
   * the "material" parent.
   */
  private static MivorioActivity.ParentChecker parentChecker =
      new MivorioActivity.ParentChecker();
  private static boolean enabled = true;
  /**
   * Holds the last swatch handed to onToolbarSwatchReady; it is only written when that swatch is
   * not -1.
   */
  private int toolbarSwatch;
  /**
   * Mirrors the text last passed to setTrackTitle, even when the title view was not found. It is
   * written to and restored from the instance state under "StatusText", and it is compared with
   * the no_track string to decide whether a stop should clear the title.
   */
  private String statusText;

  /**
   * Receives the audio service's local broadcasts. onStart registers it and onStop unregisters it,
   * so it only runs while the activity is started.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Every action, including position and error updates, is dropped unless the service is
      // playing this activity's playlist. This keeps another screen's playback from writing into
      // these controls.
      if (!isPlayingThisPlaylist()) {
        return;
      }
      if ("com.mivorio.dev396765.app388447.broadcast.STATE_CHANGED".equals(action)) {
        AudioService.PlaybackState state;
        String stateName = intent.getStringExtra("com.mivorio.dev396765.app388447.extra.STATE");
        intent.getIntExtra("com.mivorio.dev396765.app388447.extra.PLAYER_TYPE", 0);
        // valueOf throws IllegalArgumentException for a name that is not a PlaybackState constant,
        // and NullPointerException if the STATE extra is missing.
        state = AudioService.PlaybackState.valueOf(stateName);
        switch (state) {
          // Preparing shows the new title and the pause button, stops the paused-state blink and
          // makes the time visible again, because the blink may have stopped while the label was
          // INVISIBLE. It then resets the seek bar and time to zero.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            if (blinkRunnable != null && timeCurrentView != null) {
              blinkRunnable.stop();
              timeCurrentView.setVisibility(View.VISIBLE);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            break;
          case Stopped:
            // onStop sets seekBar to null, so the stopped case looks it up again before resetting
            // it.
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            updatePlayPauseButtons(false);
            if (blinkRunnable != null && timeCurrentView != null) {
              blinkRunnable.stop();
              timeCurrentView.setVisibility(View.VISIBLE);
            }
            // A stop clears the title unless it is showing the no_track placeholder, which stays
            // on screen.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Playing:
            // updateNowPlaying refreshes the time and, while the service plays, posts the
            // one-second progress runnable.
            updateNowPlaying();
            updatePlayPauseButtons(true);
            if (blinkRunnable != null && timeCurrentView != null) {
              blinkRunnable.stop();
              timeCurrentView.setVisibility(View.VISIBLE);
            }
            break;
          // While paused the elapsed time blinks.
          case Paused:
            // Paused shows the play button and starts the blink; every other case stops the blink
            // and forces the label visible.
            updatePlayPauseButtons(false);
            if (blinkRunnable != null) {
              blinkRunnable.start();
            }
            break;
          default:
            break;
        }
        // After each state change every row is rebound, so rows that depend on playback state are
        // redrawn.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev396765.app388447.broadcast.POSITION_CHANGED".equals(action)) {
        // The SEEK_POSITION extra (0 when absent) is used both as the seek bar progress and, after
        // formatting, as the time label. Only the label is updated when no seek bar is held.
        if (seekBar != null) {
          int seekPosition = intent.getIntExtra("com.mivorio.dev396765.app388447.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setTimeText(TimeFormatter.format(seekPosition));
        } else {
          int seekPosition = intent.getIntExtra("com.mivorio.dev396765.app388447.extra.SEEK_POSITION", 0);
          setTimeText(TimeFormatter.format(seekPosition));
        }
      } else if ("com.mivorio.dev396765.app388447.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("com.mivorio.dev396765.app388447.extra.NOW_PLAYING_TEXT");
        // Null or empty text falls back to the no_track placeholder string.
        if (text == null || text.length() == 0) {
          text = getString(R.string.no_track);
        } else {
          if (audioService != null) {
            if (audioService.getState() == AudioService.PlaybackState.Stopped) {
              // While stopped, clear the text unless it already shows "no track"
              if (statusText != null && 
                  (!statusText.equals(getString(R.string.no_track)))) {
                text = "";
              }
            }
          }
        }
        // statusText is updated here as well, so the chosen text survives a configuration change.
        setTrackTitle(text);
      } else if ("com.mivorio.dev396765.app388447.broadcast.TRACK_CHANGED".equals(action)) {

      } else if ("com.mivorio.dev396765.app388447.broadcast.ERROR".equals(action)) {
        // An error message replaces the track title; a missing message leaves the title unchanged.
        String text = intent.getStringExtra("com.mivorio.dev396765.app388447.extra.ERROR_MESSAGE");
        if (text != null) {
          setTrackTitle(text);
        }
      }
    }
  }
  /**
   * Null means not registered. onStart only creates and registers a receiver while this is null,
   * and onStop sets it back to null.
   */
  private AudioServiceReceiver audioServiceReceiver;

  /**
   * Registered for the ringtone-set and error actions; both branches are empty, so a received
   * broadcast changes nothing on screen.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev396765.app388447.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.mivorio.dev396765.app388447.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }
  private SetRingtoneReceiver setRingtoneReceiver;

  /**
   * Receives the playlist manager's local broadcasts for load, expand, save and error results, and
   * swaps the manager's current playlist into this activity.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev396765.app388447.Radio72205.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        Playlist newPlaylist;
        // Computed before the playlist field is replaced, so it compares against the old playlist.
        // It is true when the service has no playlist or is playing one that isSamePlaylist
        // matches, and false when no service is bound.
        boolean isPlaying =
            (audioService != null) &&
            (audioService.getPlaylist() == null ||
              audioService.getPlaylist().isSamePlaylist(playlist));

        // Repeat is the user's saved choice and shuffle taken from getPlaylistMode, so a loaded
        // file never carries its own modes in.
        Playlist.RepeatMode repeat =
            getSavedRepeatMode();
        Playlist.ShuffleMode shuffle =
            getPlaylistMode();

        // Reads the manager's static slot, which refreshPlaylist and savePlaylist also write. A
        // null slot leaves the current playlist and the screen unchanged.
        newPlaylist = Radio72205_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeat;
          playlist.shuffleMode = shuffle;
          // Runs after the field is reassigned. syncServicePlaylist therefore sees the service
          // holding a different object and can carry the service's current track index into the
          // loaded playlist.
          syncServicePlaylist(playlist);

          updateAdapter();
          // Saving right after the load writes the loaded playlist back with the saved repeat mode
          // and the shuffle mode from getPlaylistMode applied.
          savePlaylist();

          // Hands the playlist to the service again under the same playerType value 3 that this
          // class uses on every hand-off.
          if (isPlaying) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          updateNowPlaying();

          // After a reload into a paused service the time label blinks again.
          if (audioService != null && isPlayingThisPlaylist() &&
              audioService.getState() == AudioService.PlaybackState.Paused) {
            if (blinkRunnable != null) {
              blinkRunnable.start();
            }
          }
        }
      } else if ("com.mivorio.dev396765.app388447.Radio72205.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // A load that produced nothing falls back to refreshPlaylist, which expands the playlist
        // from the resource arrays and starts the refresh spinner.
        refreshPlaylist();
      } else if ("com.mivorio.dev396765.app388447.Radio72205.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same swap as PLAYLIST_LOADED, but with no save here (refreshPlaylist asks the manager to
        // save after expanding) and no now-playing refresh.
        Playlist newPlaylist;
        boolean isPlaying =
            (audioService != null) &&
            (audioService.getPlaylist() == null ||
              audioService.getPlaylist().isSamePlaylist(playlist));

        Playlist.RepeatMode repeat =
            getSavedRepeatMode();
        Playlist.ShuffleMode shuffle =
            getPlaylistMode();

        newPlaylist = Radio72205_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeat;
          playlist.shuffleMode = shuffle;
          syncServicePlaylist(playlist);

          updateAdapter();

          if (isPlaying) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        // Runs even when the slot is empty, so the spinner that refreshPlaylist started always
        // ends once an expand result arrives.
        stopProgress();
      } else if ("com.mivorio.dev396765.app388447.Radio72205.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.mivorio.dev396765.app388447.Radio72205.PlaylistManager.broadcast.ERROR".equals(action)) {
        // valueOf throws for a status string that is not a PlaylistStatus name. Only
        // ERROR_EXPANDING stops the spinner; every other error status leaves it running.
        String text = intent.getStringExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.STATUS");
        if (text != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(text);
          switch (status) {
            case ERROR_EXPANDING:
              stopProgress();
              break;
            default:
              break;
          }
        }
      }
    }
  }
  private PlaylistManagerReceiver playlistManagerReceiver;

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Requires a bound service and a non-null playlist. If the service holds no playlist, the new
   * one is handed over as is. If it holds this exact object, only the playback state is copied. If
   * it holds a different object that isSamePlaylist does not match, the method returns and the
   * service keeps its own playlist. Otherwise the service's current track is located in the new
   * playlist, first by index, then by item, then by URI.
   */
  private void syncServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        // Callers assign the playlist field to newPlaylist before calling, so this test asks
        // whether the service already holds this exact object.
        if (!servicePlaylist.isSameObject(playlist)) {
          // Only a playlist matching the service's one takes over its current track
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          // Use the index of the item that the AudioService
          // is currently playing
          int index = servicePlaylist.getCurrentIndex();
          // The service's index is kept only if it still points at the item the service is
          // playing. Example: the index is 4 and getItem(4) is the playing item, so 4 is applied
          // to the new playlist; if the index is -1, the playing item is searched for in the new
          // playlist instead.
          if (index == -1 || !AudioItem.areSame(
                  servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            // Try to find the current item in the new playlist.
            AudioItem playingItem = audioService.getCurrentItem();
            if (playingItem != null) {
              index = newPlaylist.indexOf(playingItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(playingItem.uri);
              }
            } else {
              index = -1;
            }
          }
          // When neither lookup finds the item the index stays -1, and the new playlist keeps
          // whatever current index it came with.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // Copying the service's state means saveState and later checks see the real playback state
        // instead of the state stored in the file.
        newPlaylist.state = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  @Override
  protected boolean isParentReachable() {
    // Asks the shared static checker whether the "material" parent can be reached from this
    // activity.
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    // The possible parent activity classes come from the activity_000_classes string array
    // resource.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio72205_activity_title);
  }

  private static String getAnalyticsEventName() {
    // Lowercasing the constant gives "radio_event".
    return "Radio".toLowerCase() + "_event";
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Seeds the manager's static slot with a playlist that has only a name, source, modes and owner.
   * It then starts the EXPAND action with the ids of the four resource arrays and a request to
   * save once expanded. The result arrives later as PLAYLIST_EXPANDED or ERROR, and either one
   * stops the spinner that is started here.
   */
  private void refreshPlaylist() {
    Intent playlistIntent = new Intent(
        "com.mivorio.dev396765.app388447.Radio72205.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Radio72205_PlaylistManager.class);
    Playlist.PlaylistExpander expander =
        new Playlist.PlaylistExpander(this);
    expander.name = "Radio72205/radio_playlist_8";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getPlaylistMode();
    // Repeat is OFF here, but PlaylistManagerReceiver replaces it with the saved repeat mode when
    // the expanded playlist arrives.
    expander.repeatMode =
        Playlist.RepeatMode.OFF;
    expander.ownerClassName = getClass().getName();
    Radio72205_PlaylistManager.setCurrentPlaylist(expander.build());
    playlistIntent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.FILES_RES_ID", 
        R.array.Radio72205_track_files);
    playlistIntent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.TITLES_RES_ID", 
        R.array.Radio72205_track_titles);
    playlistIntent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
        R.array.Radio72205_track_descriptions);
    playlistIntent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
        R.array.Radio72205_track_types);
    playlistIntent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.FILENAME", "Radio72205_playlist.json");
    playlistIntent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(playlistIntent);
    startProgress();
  }

  /**
   * Publishes the current playlist through the manager's static slot before starting SAVE. It uses
   * the same file name that loadPlaylist and refreshPlaylist use, so a later load reads back this
   * save.
   */
  private void savePlaylist() {
    Intent playlistIntent = new Intent(
        "com.mivorio.dev396765.app388447.Radio72205.PlaylistManager.action.SAVE", null,
        this, Radio72205_PlaylistManager.class);
    playlistIntent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.FILENAME", "Radio72205_playlist.json");
    Radio72205_PlaylistManager.setCurrentPlaylist(playlist);
    startService(playlistIntent);
  }

  /**
   * Passes maxAgeMillis through to the manager. onCreate sends 0 when restoring a track info
   * dialog and 24 hours otherwise; the reply arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent playlistIntent = new Intent(
        "com.mivorio.dev396765.app388447.Radio72205.PlaylistManager.action.LOAD", null,
        this, Radio72205_PlaylistManager.class);
    playlistIntent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.FILENAME", "Radio72205_playlist.json");
    playlistIntent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(playlistIntent);
  }

  /**
   * Creates the adapter on the first call, with this activity as all three listeners and the radio
   * row layout, and only swaps the playlist on later calls. It then restores the saved scroll row.
   * Nothing happens without a RecyclerView.
   */
  private void updateAdapter() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new TrackListAdapter( 
          this, this, this,
          playlist, R.layout.audio_list_row_radio72205));
    } else {
      TrackListAdapter adapter = 
          (TrackListAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    restoreScrollPosition();

    // Check for the delayed request to autoplay
    if (playlist != null && audioService != null) {
      // A deferred autoplay only runs once both the playlist and the service exist. Whichever of
      // this method and onServiceConnected sees both first consumes the request.
      if (autoPlayTrack >= 0) {
        // Start playing at the specified index
        boolean isSamePlaylist = 
          playlist.isSamePlaylist(audioService.getPlaylist());
        // Autoplay only starts when the service is stopped, or paused on some other playlist.
        // Example: AutoPlayTrack 2 arrives while the service is paused on this playlist, so
        // nothing plays, but the flags are still cleared and the request is dropped.
        if (audioService.isStopped() || 
            (audioService.isPaused() && !isSamePlaylist)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
        autoPlayPending = false;
      } else if (autoPlayPending) {
        boolean isSamePlaylist = 
          playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || 
            (audioService.isPaused() && !isSamePlaylist)) {
          playTrack(0);
        }
        autoPlayPending = false;
      }
    }
  }

  /*
   * General ------------------------------------------------------
   */
  private String getRingtoneTypeName(int ringtoneType) {
    // Maps the three RingtoneManager types to their label strings. Any other value throws
    // IllegalArgumentException; in this class only setAsRingtone calls it, with one of those three
    // constants.
    int stringResId;
    String name;
    switch (ringtoneType) {
      case RingtoneManager.TYPE_ALARM:
        stringResId = R.string.alarm_sound;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        stringResId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_RINGTONE:
        stringResId = R.string.ringtone;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
    }
    name = getString(stringResId);
    return name;
  }

  /**
   * Saves the first fully visible row, or 0 when no row is completely visible (for example, one
   * row taller than the list), into this activity's own preferences file. That file is separate
   * from the shared file that getPrefs returns.
   */
  private void saveState() {
    if (layoutManager == null) {
      return;
    }
    int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
    if (firstVisibleItem == -1) {
      firstVisibleItem = 0;
    }

    SharedPreferences prefs = getPreferences(0);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putInt("listIndex", firstVisibleItem);
        if (playlist != null) {
          // playlist.state must be non-null here, because name() is called on it.
          editor.putString("playerState", playlist.state.name());
          editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        // commit writes synchronously, so the values are on disk before onPause returns.
        editor.commit();
      }
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    // Saving on every pause means restoreScrollPosition finds the last scroll row even when the
    // process is later killed.
    saveState();
    // Cleared here and set by onRetainCustomNonConfigurationInstance, so it is true only while a
    // configuration change is retaining an instance.
    retainingInstance = false;
  }

  @Override
  public void onDestroy() {
    // Cancels any running track info loader with interruption and drops the item it was for before
    // the activity goes away.
    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }
    pendingInfoItem = null;
    // The service reference is dropped without unbinding; onStop already unbinds whenever
    // serviceBound was true.
    audioService = null;
    super.onDestroy();
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Set here while a configuration change is retaining state; onPause clears it again.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /*
   * Actions ------------------------------------------------------
   */
  private SharedPreferences getPrefs() {
    // A named preferences file, so the saved shuffle and repeat modes are shared by anything that
    // opens the same name, not only this activity.
    return getSharedPreferences("com.mivorio.dev396765.app388447.AudioActivity",
        Context.MODE_PRIVATE);
  }

  /**
   * Resolves shuffle in order: the saved PLAYLIST_MODE, then the current playlist's mode, then the
   * bound service's mode, then SEQUENTIAL. Example: nothing saved, no playlist yet, and the
   * service reports SHUFFLE gives SHUFFLE. valueOf throws if the saved name is not a ShuffleMode
   * constant.
   */
  private Playlist.ShuffleMode getPlaylistMode() {
    Playlist.ShuffleMode shuffle = null;
    SharedPreferences prefs = getPrefs();
    String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
    if (savedMode != null) {
      shuffle = Playlist.ShuffleMode.valueOf(savedMode);
    }
    if (shuffle == null) {
      if (playlist != null) {
        shuffle = playlist.shuffleMode;
      } else {
        if (audioService != null) {
          shuffle = audioService.getShuffleMode();
        } else {
          shuffle = Playlist.ShuffleMode.SEQUENTIAL;
        }
      }
    }
    return shuffle;
  }

  /**
   * Unlike getPlaylistMode, there is no fallback to the playlist or the service: an unsaved repeat
   * mode is OFF.
   */
  private Playlist.RepeatMode getSavedRepeatMode() {
    SharedPreferences prefs = getPrefs();
    String name = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
    return name != null ? Playlist.RepeatMode.valueOf(name) : Playlist.RepeatMode.OFF;
  }

  /**
   * Writes the mode into this playlist and into the service's playlist, which may be a different
   * object, and then persists it. shuffle must be non-null because its name is stored. The toast
   * only appears for non-empty status text, so menu items pass null to stay silent.
   */
  private void setPlaylistMode(Playlist.ShuffleMode shuffle, String status) {
    if (playlist != null) {
      playlist.shuffleMode = shuffle;
    }
    Playlist servicePlaylist = null;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffle;
    }

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffle.name());
        editor.commit();
      }
    }

    if (status != null && status.length() > 0) {
      showToast(status);
    }
  }

  /**
   * The service gets the change through its own setRepeatMode method, while this playlist gets its
   * field set directly. The mode is then persisted under REPEAT_MODE, where getSavedRepeatMode
   * reads it back on the next playlist load.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String status) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    if (status != null && status.length() > 0) {
      showToast(status);
    }
  }

  /*
   * Options menu -----------------------------------------------------------
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // The share item is kept and pinned as an action with its icon only when shareActionVisible is
    // set. The refresh item is kept only when needRefresh is set, and it is remembered so
    // startProgress and stopProgress can expand and collapse it.
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    if (shareActionVisible) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(
              MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    if (needRefresh) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      // A spinner requested before the menu existed left progressRunning set, so it is replayed
      // now that the refresh item is available.
      if (progressRunning) {
        startProgress();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    // Ends in the base class's three-argument overload, not the framework method.
    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Cases that leave handled false, including both shuffle items and repeat items chosen with no
    // playlist, fall through to the superclass as well.
    boolean handled = false;
    switch (item.getItemId()) { // Handle item selection
      case R.id.share:
        {
          // The share text is chosen in order: the service's now-playing text (unless it is the
          // placeholder), plus the URI when the current item is a web link; then the label of this
          // playlist's current item; then, when the text is still empty, the station name.
          String message = "";
          if (audioService != null && audioService.hasCurrentTrack()) {
            String nowPlaying = audioService.getNowPlayingText();
            if (nowPlaying != null && nowPlaying.length() > 0 &&
                !nowPlaying.equals(getString(R.string.no_track))) {
              message = getString(R.string.listening_to, nowPlaying);
            }
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null && currentItem.isWebLink()) {
              if (message.length() > 0) {
                message += " ";
              }
              message += currentItem.uri;
            }
          } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            message = buildTrackLabel(playlist.getCurrentItem());
          }
          if (message.length() == 0) {
            message = getString(
                R.string.listening_to,
                StationNameResolver.getStationName(this, stationId));
          }
          Intent sendIntent = new Intent();
          sendIntent.setAction(Intent.ACTION_SEND);
          sendIntent.setType("text/plain");
          sendIntent.putExtra(Intent.EXTRA_TEXT, message);
          startActivity(sendIntent);
        }
        handled = true;
        break;
      case R.id.stop:
        if (audioService != null) {
          // Stopping goes through the service's own stop action as a start command, not a direct
          // method call.
          Intent intent = new Intent(audioService.getStopAction(), null,
              this, audioService.getClass());
          startService(intent);
        }
        handled = true;
        break;
      case R.id.shuffle_mode_on:
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.shuffle_mode_off:
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      case R.id.goto_current_track:
        {
          // This item only shows the no_current_track message.
          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
        handled = true;
        break;
      case R.id.refresh:
        {
          // State is saved before the playlist is replaced, so the current scroll row and index
          // are kept. The two analytics events differ only in their label.
          saveState();
          refreshPlaylist();

          getAnalyticsEventName();
          getActivityTitleForAnalytics();
          Analytics.logEvent("Radio", "Refresh", "Radio72205");
          Analytics.logEvent("Radio", "Refresh", null);
        }
        handled = true;
        break;
      default:
        break;
    }
    return handled || super.onOptionsItemSelected(item);
  }

  /*
   * Banner ad --------------------------------------------------------
   */
  @Override
  public void onDelayedAdLoad() {
    // Loads the banner into contentAdLayout again after the base class's delayed ad step; onCreate
    // also loads it once.
    super.onDelayedAdLoad();
    AdManager.loadBanner(this,
        (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /*
   * Context menu -----------------------------------------------------------
   */
  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
    // Each row command is encoded as the menu group id, and the row position is stored as the item
    // id, which onContextItemSelected reads back. An invalid position gives an empty menu. Group 6
    // is info, Menu.FIRST (1) is ringtone, 2 is notification, 3 is alarm and 4 is share, and each
    // is added only when its enabled flag is set.
    AudioItem item;
    if (playlist != null && playlist.isValidIndex(position)) {
      item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, Menu.NONE,
          R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneEnabled) {
        TelephonyManager telephony = 
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone, the same rule that isPhone applies.
        boolean isPhone = (telephony != null) ? telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE : true;
        if (isPhone) {
          // Only show the command if this device is a phone
          menu.add(Menu.FIRST, position, Menu.NONE,
              R.string.audio_context_menu_ringtone);
        }
      }
      if (notificationEnabled) {
        menu.add(2, position, Menu.NONE,
            R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        menu.add(3, position, Menu.NONE,
            R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(4, position, Menu.NONE,
            R.string.audio_context_menu_share);
      }
    }
  }

  private boolean isPlayingThisPlaylist() {
    // Returns false when the service is unbound or there is no playlist. Otherwise
    // Playlist.isSamePlaylist decides, so a different object with the same identity still counts.
    return (audioService != null) && 
        (playlist != null) && 
        playlist.isSamePlaylist(audioService.getPlaylist());
  }

  private boolean isPhone() {
    TelephonyManager telephony =
        (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // Treats a missing TelephonyManager as a phone; only PHONE_TYPE_NONE makes this false.
    return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private static boolean hasExternalStorage() {
    // Only the MEDIA_MOUNTED state counts; read-only and unmounted storage both return false.
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * These hold the request code (1 ringtone, 2 notification, 3 alarm) and, despite its name, the
   * track index while the dialogs, the settings screen and the permission prompt are pending; -1
   * means nothing is pending.
   */
  private int pendingRequestCode = -1;
  private int pendingRequestType = -1;
  private boolean canWriteSettings() {
    // Before API 23 there is no per-app check, so writing settings is treated as allowed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
      DialogInterface.OnCancelListener cancelListener) {
    // The same listener serves both buttons and tells them apart by its which argument; the cancel
    // listener covers back presses and outside touches.
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * First step of the sound-setting flow. It records the request, asks for confirmation, and on OK
   * opens the system write-settings screen for this package with request code 50, whose result
   * lands in onActivityResult. Any other button or a cancel clears the pending values.
   */
  private void requestWriteSettings(int requestCode, int trackIndex) {
    pendingRequestCode = requestCode;
    pendingRequestType = trackIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.mivorio.dev396765.app388447"));
                startActivityForResult(intent, 50);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingRequestCode = -1;
                pendingRequestType = -1;
                return;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingRequestType = -1;
          }
        });
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
      String permissions[], int[] grantResults) {
    // Codes 1, 2 and 3 are the request codes that setRingtoneWithPermission passes to
    // requestPermissions. An empty grantResults means the prompt was dismissed, so nothing is set.
    switch (requestCode) {
      case 1:
        {
          // If request is cancelled, the result arrays are empty.
          if (grantResults.length > 0 &&
              grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setAsRingtone(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
          }
          break;
        }

      case 2:
        {
          // If request is cancelled, the result arrays are empty.
          if (grantResults.length > 0 &&
              grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setAsRingtone(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
          }
          break;
        }

      case 3:
        {
          // If request is cancelled, the result arrays are empty.
          if (grantResults.length > 0 &&
              grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setAsRingtone(pendingRequestType, RingtoneManager.TYPE_ALARM);
          }
          break;
        }

      default:
        super.onRequestPermissionsResult(
            requestCode, permissions, grantResults);
        break;
    }
    // Pending values are cleared after every result, including codes handled by the superclass.
    pendingRequestCode = -1;
    pendingRequestType = -1;
  }

  @Override
  public void onActivityResult(int requestCode, int stat, Intent data) {
    // Only request 50, from the write-settings screen, is handled here. The result code is not
    // checked; canWriteSettings is asked again instead.
    switch (requestCode) {
      case 50:
        {
          if (canWriteSettings()) {
            if (pendingRequestCode != -1 && pendingRequestType != -1) {
              // Continues to the storage permission step with the values saved before leaving for
              // the settings screen.
              setRingtoneWithPermission(pendingRequestCode, pendingRequestType);
            }
          } else {
            pendingRequestCode = -1;
            pendingRequestType = -1;
          }
        }
        break;
      default:
        break;
    }
    super.onActivityResult(requestCode, stat, data);
  }

  /**
   * Second step of the sound-setting flow. Without storage permission it either shows the
   * rationale dialog, whose OK requests the permission with the pending code, or requests it
   * directly; the result returns through onRequestPermissionsResult. With permission already held
   * it acts at once. Example: alarm chosen on row 5 with both permissions held calls
   * setAsRingtone(5, TYPE_ALARM).
   */
  private void setRingtoneWithPermission(
      int requestCode, int trackIndex) {
    pendingRequestCode = requestCode;
    pendingRequestType = trackIndex;
    boolean hasPermission =
        (ContextCompat.checkSelfPermission(this,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == 
              PackageManager.PERMISSION_GRANTED);
    if (!hasPermission) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // Show an explanation to the user asynchronously; the permission
        // is requested again once the user accepts it.
        showConfirmDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(Radio72205.this,
                        new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingRequestCode);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    pendingRequestCode = -1;
                    pendingRequestType = -1;
                    return;
                }
              }
            }, new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestType = -1;
              }
            });
      } else {
        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(this,
            new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
            requestCode);
      }
      // Returns while the prompt is pending, leaving the pending values set for
      // onRequestPermissionsResult to use.
      return;
    }

    // Permission was already granted
    switch (requestCode) {
      case 1:
        {
          setAsRingtone(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
          break;
        }
      case 3:
        {
          setAsRingtone(pendingRequestType, RingtoneManager.TYPE_ALARM);
          break;
        }
      case 2:
        {
          setAsRingtone(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
          break;
        }
      default:
        break;
    }
    // Pending values are cleared after acting directly, so a late callback finds nothing to
    // repeat.
    pendingRequestCode = -1;
    pendingRequestType = -1;
  }

  /**
   * Checks in order: external storage mounted, a playlist present, a valid index with an item, not
   * a live stream, and, for the ringtone type only, that the device is a phone. Each failure shows
   * a toast. Otherwise the item, playlist folder and type go to SetRingtoneService, which replies
   * through SetRingtoneReceiver.
   */
  private void setAsRingtone(int trackIndex, int ringtoneType) {
    if (!hasExternalStorage()) {
      Toast.makeText(this,
          getString(R.string.unable_to_set_no_external_storage,
            getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
      return;
    }

    if (playlist != null) {
      AudioItem item = null;
      if (playlist.isValidIndex(trackIndex)) {
        item = playlist.getItem(trackIndex);
      }
      if (item != null) {
        if (item.type.isLiveStream()) {
          Toast.makeText(this,
              getString(R.string.unable_to_set_live_stream,
                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        } else if (!isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
          Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        } else {
          Intent ringtoneIntent = new Intent(
              this, SetRingtoneService.class);
          ringtoneIntent.putExtra("com.mivorio.dev396765.app388447.SetRingtoneService.AUDIO_ITEM", item);
          ringtoneIntent.putExtra(
              "com.mivorio.dev396765.app388447.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          ringtoneIntent.putExtra(
              "com.mivorio.dev396765.app388447.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          startService(ringtoneIntent);
        }
      } else {
        Toast.makeText(this, 
            R.string.error_could_not_get_selected_item,
            Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this,
          R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * The title comes first, followed by whichever of artist, album and year exist, in parentheses
   * and joined by ", ". Example: title "Song", artist "Band", album "LP" and no year gives "Song
   * (Band, LP)". A web link adds a space and the URI. With no title the URI alone is used, and the
   * result is always wrapped in the listening_to string.
   */
  private String buildTrackLabel(AudioItem item) {
    String message = "";
    if (item != null && item.title != null && item.title.length() > 0) {
      boolean hasArtist = 
          (item.artist != null && item.artist.length() > 0);
      boolean hasAlbum = 
          (item.album != null && item.album.length() > 0);
      boolean hasYear = 
          (item.year != null && item.year.length() > 0);
      String label = item.title;
      if (hasArtist || hasAlbum || hasYear) {
        label += " (";
        if (hasArtist) {
          label += item.artist;
          if (hasAlbum) {
            label += ", " + item.album;
          }
          if (hasYear) {
            label += ", " + item.year;
          }
        } else {
          if (hasAlbum) {
            label += item.album;
            if (hasYear) {
              label += ", " + item.year;
            }
          } else {
            if (hasYear) {
              label += item.year;
            }
          }
        }
        label += ")";
      }
      if (item.isWebLink()) { // When present, the url is always the last field
        if (label.length() > 0) {
          label += " ";
        }
        label += item.uri;
      }
      message = label;
    } else if (item != null && item.uri != null && item.uri.length() > 0) {
      message = item.uri;
    }
    return getString(R.string.listening_to, message);
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The item id is the row position that onCreateTrackContextMenu stored; the group id selects
    // the command.
    int trackIndex = item.getItemId(); 
    if (trackIndex != -1) {
      int groupId = item.getGroupId();
      switch (groupId) {
        // Only records the item and shows the wait dialog; onPrepareDialog starts the actual fetch
        // for pendingInfoItem.
        case 6: // Track info
          {
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(trackIndex);
              if (audioItem != null) {
                pendingInfoItem = audioItem;
                showDialog(DIALOG_WAIT_FOR_TRACK_INFO);
              }
            }
          }
          break;
        // Builds a PLAY intent for AudioService carrying the track index, player type, playlist
        // id, manager prefix and title. It also carries a nested PendingIntent that reloads the
        // playlist file. The PLAY intent is wrapped as a PendingIntent and passed with the
        // download request. Live streams and non-downloadable items are ignored.
        case 11: // Cache and play
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
              // Separate request codes keep the play and reload PendingIntents from being matched
              // to each other or to earlier ones.
              int requestCode = RequestCodeGenerator.next();
              Playlist syncPlaylist = playlist;
              String title = audioItem.title;
              Intent playIntent = new Intent("com.mivorio.dev396765.app388447.audio.action.PLAY",
                  null, this, AudioService.class);
              playIntent.putExtra("com.mivorio.dev396765.app388447.extra.TRACK_INDEX", trackIndex);
              playIntent.putExtra("com.mivorio.dev396765.app388447.extra.PLAYER_TYPE", 3);
              if (syncPlaylist != null) {
                playIntent.putExtra("com.mivorio.dev396765.app388447.extra.PLAYLIST_ID", syncPlaylist.id);
              }
              playIntent.putExtra("com.mivorio.dev396765.app388447.extra.PLAYLIST_MANAGER_PREFIX",
                  Radio72205_PlaylistManager.getActionPrefix());
              if (title != null && !title.isEmpty()) {
                playIntent.putExtra("com.mivorio.dev396765.app388447.extra.TITLE", title);
              }
              Intent loadIntent = Radio72205_PlaylistManager.createLoadIntent(this,
                  "Radio72205_playlist.json");
              playIntent.putExtra("com.mivorio.dev396765.app388447.extra.PLAYLIST_LOAD_INTENT",
                  PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
              PendingIntent intent = PendingIntent.getService(this, requestCode, playIntent, 0);
              if (intent != null) {
                // Uses the bound cache service directly when available; otherwise it starts the
                // service with a DOWNLOAD intent with AUTOPLAY true and the same PendingIntent.
                if (audioCacheService != null) {
                  audioCacheService.startDownload(audioItem.uri, false, true, intent);
                } else {
                  Intent downloadIntent = new Intent("com.mivorio.dev396765.app388447.AudioCache.action.DOWNLOAD",
                      null, getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("com.mivorio.dev396765.app388447.extra.FROM_URI",
                    audioItem.uri);
                  downloadIntent.putExtra("com.mivorio.dev396765.app388447.extra.AUTOPLAY", true);
                  downloadIntent.putExtra("com.mivorio.dev396765.app388447.extra.AUTOPLAY_INTENT", intent);
                  startService(downloadIntent);
                }
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio72205");
              } else {
                Toast.makeText(this,
                  R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              }
            }
          }
          break;
        case 12: // Cache
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
              // The same bound-or-intent choice as cache-and-play, but with AUTOPLAY false and no
              // play intent.
              if (audioCacheService == null) {
                Intent downloadIntent = new Intent("com.mivorio.dev396765.app388447.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.mivorio.dev396765.app388447.extra.FROM_URI",
                  audioItem.uri);
                downloadIntent.putExtra("com.mivorio.dev396765.app388447.extra.AUTOPLAY", false);
                startService(downloadIntent);
              } else {
                audioCacheService.download(audioItem.uri);
              }
            }
          }
          break;
        case 13: // Cancel caching
          // Cancelling needs the bound cache service; there is no intent fallback.
          if (playlist != null && audioCacheService != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
              audioCacheService.cancelDownload(audioItem.uri);
            }
          }
          break;
        case 14:
        case 15: // Play
          playTrack(trackIndex);
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
          Analytics.logEvent("Radio", "Play", "Radio72205");
          break;
        // Pause is sent only when the service is playing this playlist and the chosen row is its
        // current track; otherwise the command does nothing.
        case 16: // Pause
          if (audioService != null && playlist != null &&
              playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            startService(new Intent(
                audioService.getPauseAction(),
                null, this, audioService.getClass()));
          }
          break;
        case 17: // Stop
          if (audioService != null && playlist != null &&
              playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            startService(new Intent(
                audioService.getStopAction(),
                null, this, audioService.getClass()));
          }
          break;
        // If the row is the service's current track of this playlist, playback is stopped; when
        // the cache service is bound, the item's priority is reset to 0. Nothing starts playing
        // here, and the rows are redrawn only when something changed.
        case 18: // Play from beginning
          if (audioService != null && playlist != null) {
            boolean needsStateRefresh = false;
            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
              audioService.playerType = 3;
              audioService.setAutoPlay(false);
              audioService.stopPlayback();
              if (audioCacheService != null) {
                audioCacheService.setItemPriority(playlist.getUri(trackIndex), 0);
              }
              needsStateRefresh = true;
            } else if (audioCacheService != null) {
              audioCacheService.setItemPriority(playlist.getUri(trackIndex), 0);
              needsStateRefresh = true;
            }
            if (needsStateRefresh) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        case 19: // Delete cached file
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
              // Deletion uses the bound cache service when available, else a DELETE intent naming
              // the item's URI.
              if (audioCacheService == null) {
                Intent deleteIntent = new Intent("com.mivorio.dev396765.app388447.AudioCache.action.DELETE",
                    null, getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("com.mivorio.dev396765.app388447.extra.FROM_URI",
                  audioItem.uri);
                startService(deleteIntent);
              } else {
                audioCacheService.deleteCached(audioItem.uri);
              }
            }
          }
          break;
        // Each sound type first needs write-settings access and then storage permission. The
        // request code 1, 2 or 3 picks the RingtoneManager type later, in
        // setRingtoneWithPermission and onRequestPermissionsResult.
        case 1: // Ringtone
          if (ringtoneEnabled) {
            if (!canWriteSettings()) {
              requestWriteSettings(1, trackIndex);
            } else {
              setRingtoneWithPermission(1, trackIndex);
            }
          }
          break;
        case 2: // Notification
          if (notificationEnabled) {
            if (!canWriteSettings()) {
              requestWriteSettings(2, trackIndex);
            } else {
              setRingtoneWithPermission(2, trackIndex);
            }
          }
          break;
        case 3: // Alarm
          if (alarmEnabled) {
            if (!canWriteSettings()) {
              requestWriteSettings(3, trackIndex);
            } else {
              setRingtoneWithPermission(3, trackIndex);
            }
          }
          break;
        case 4: // Share
          if (shareEnabled) {
            String message = "";
            Intent shareIntent = null;
            AudioItem audioItem;
            if (playlist != null) {
              audioItem = playlist.getItem(trackIndex);
              if (audioItem != null) {
                // buildTrackLabel wraps its text in listening_to, so the station-name fallback
                // below only applies when that wrapped text comes back empty.
                message = buildTrackLabel(audioItem);

                if (message.length() == 0) {
                  message = getString(
                      R.string.listening_to,
                      StationNameResolver.getStationName(this, stationId));
                }
                shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (shareIntent != null) {
              startActivity(shareIntent);
            }
          }
          break;
        default:
          // Unknown groups go to the superclass and do not reach the return true below.
          return super.onContextItemSelected(item);
      }
      return true;
    }
    return super.onContextItemSelected(item);
  }

  /*
   * Track selection ----------------------------------------------------------
   */
  @Override
  public final void onTrackClick(int trackIndex) {
    // Negative positions from the adapter are ignored; any other index goes to playTrack.
    if (trackIndex < 0) {
      return;
    }
    playTrack(trackIndex);
    getAnalyticsEventName();
    getActivityTitleForAnalytics();
    Analytics.logEvent("Radio", "Play", "Radio72205");
  }

  /*
   * Buttons ------------------------------------------------------------------
   */
  @Override
  public void onClick(View view) {
    // Dispatches on the view id for the control buttons and the two mode indicators.
    if (view == null) {
      return;
    }
    int id = view.getId();

    if (id == R.id.play) {
      if (audioService != null) {
        // Play hands this playlist to the service and resumes at the playlist's current index, or
        // 0 when there is no playlist.
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        Intent playIntent = new Intent(audioService.getPlayAction(), null,
            this, audioService.getClass()); 
        int trackIndex = 0;
        if (playlist != null) {
          trackIndex = playlist.getCurrentIndex();
        }
        playIntent.putExtra("com.mivorio.dev396765.app388447.extra.TRACK_INDEX", trackIndex);
        playIntent.putExtra("com.mivorio.dev396765.app388447.extra.PLAYER_TYPE", 3);
        startService(playIntent);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio72205");
      }
    } else if (id == R.id.stop) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getStopAction(), null,
            this, audioService.getClass());
        startService(intent);
      }
    } else if (id == R.id.prev) {
      // When the service is playing this playlist it moves to the previous track itself. Otherwise
      // only the local cursor moves and the rows are redrawn, with no audio change.
      if (isPlayingThisPlaylist()) {
        Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
            this, audioService.getClass());
        startService(prevIntent);
      } else if (playlist != null) {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.pause) {
      if (audioService != null) {
        Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
            this, audioService.getClass());
        startService(pauseIntent);
      }
    } else if (id == R.id.next) {
      if (isPlayingThisPlaylist()) {
        Intent nextIntent = new Intent(audioService.getNextAction(), null,
            this, audioService.getClass());
        startService(nextIntent);
      } else if (playlist != null) {
        playlist.advance(Playlist.AdvanceMode.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.indicator_shuffle) {
      // The toggle starts from getPlaylistMode, so a saved preference takes priority over the
      // playlist's own field; any mode other than SEQUENTIAL turns shuffle off.
      Playlist.ShuffleMode shuffle = getPlaylistMode();
      switch (shuffle) {
        case SEQUENTIAL:
          setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, 
              getString(R.string.audio_shuffle_is_on));
          break;
        case SHUFFLE:
        default:
          setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, 
              getString(R.string.audio_shuffle_is_off));
          break;
      }
    } else if (id == R.id.indicator_repeat) {
      // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from the playlist's current
      // mode. With no playlist it starts from OFF and moves to ONE_TRACK.
      Playlist.RepeatMode repeat =
          playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
      switch (repeat) {
        case OFF:
          repeat =
              Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(repeat, getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          repeat =
              Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode(repeat, getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          repeat =
              Playlist.RepeatMode.OFF;
          setRepeatMode(repeat, getString(R.string.repeat_is_off));
          break;
        default:
          break;
      }
    }
  }

  /**
   * The control buttons are looked up lazily and kept; onCreate attaches this activity as their
   * click listener.
   */
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * titleView and seekBar are set to null in onStop and looked up again when next needed.
   */
  private TextView titleView;
  private TextView timeCurrentView;
  private SeekBar seekBar;
  /**
   * -1 until onCreate resolves the station index; the share fallbacks read it to get the station
   * name.
   */
  int stationId = -1;
  /**
   * Non-null only while the menu includes the refresh item; startProgress and stopProgress expand
   * and collapse its action view.
   */
  private MenuItem refreshMenuItem;
  private int toolbarColor = -536870913; // Player controls color
  private int toolbarTextColor = -536870913; // For text on top of the toolbar

  /**
   * Looks the time label up on first use; a layout without it makes the call do nothing.
   */
  private void setTimeText(String time) {
    if (timeCurrentView == null) {
      timeCurrentView = 
        (TextView) findViewById(R.id.time_current);
    }
    if (timeCurrentView != null) {
      timeCurrentView.setText(time);
    }
  }
  /**
   * statusText is recorded before the view lookup, so the text is kept for the saved state even
   * when there is no title view.
   */
  private void setTrackTitle(String text) {
    statusText = text;
    if (titleView == null) {
      titleView = (TextView) findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(text);
    }
  }

  /*
   * Playback ---------------------------------------------------------------
   */
  private Playlist playlist;
  /**
   * -1 means no autoplay. Otherwise it holds the AutoPlayTrack extra from the launching intent
   * until updateAdapter or onServiceConnected consumes it.
   */
  private int autoPlayTrack = -1;
  /**
   * When set without an index, autoplay starts at track 0; onCreate resets it to false.
   */
  private boolean autoPlayPending;
  private boolean retainingInstance;
  /**
   * serviceBound becomes true on connection. bindRequested keeps onStart from binding twice before
   * the connection arrives, and onStop resets both after unbinding.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  private AudioService audioService;
  private AudioCacheService audioCacheService;
  private boolean cacheBound;
  /**
   * These gate both the context menu entries and their handlers; only sharing is on by default.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean shareEnabled = true;
  private boolean shareActionVisible = true;
  /**
   * Controls whether the options menu keeps the refresh item; it is saved and restored with the
   * instance state.
   */
  private boolean needRefresh;
  /**
   * True when the playlist comes from the manager rather than straight from the arrays; onStop and
   * onRestart only save or reload in that case.
   */
  private boolean playlistExpandable;
  private PlayerMode streamType = PlayerMode.STREAM;
  /**
   * Flipped on every blink tick to alternate the time label between visible and invisible.
   */
  private boolean blinkVisible = false;
  /**
   * Marks a spinner that was requested before the refresh menu item existed; it is saved under
   * StartProgressWhenActionReady.
   */
  private boolean progressRunning;
  /**
   * Created with the activity, so posted runnables run on the thread that built it; track info
   * results are shown through it.
   */
  private final Handler handler = new Handler();
  /**
   * A single Toast object is reused, and only its text changes.
   */
  private Toast toast = null;
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      // The service comes out of the binder's serviceRef. The rest of the method syncs playlists
      // and runs any pending autoplay.
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      serviceBound = true;
      updateNowPlaying();
      if (audioService != null && isPlayingThisPlaylist() &&
          audioService.getState() == AudioService.PlaybackState.Paused) {
        if (blinkRunnable != null) {
          blinkRunnable.start();
        }
      }
      if (playlist == null || audioService == null) {
        return;
      }
      // A service with no playlist, or an empty one, takes this playlist without autoplay. A
      // service playing a matching playlist is adopted instead, so this activity and the service
      // share one object and index changes made by the service show up here.
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist == null || servicePlaylist.size() == 0) {
        // If audioService has no playlist, give it ours.
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);
      } else {
        // If audioService's playlist matches ours, adopt it.
        if (playlist.isSamePlaylist(servicePlaylist)) {
          // Import the current playlist
          playlist = servicePlaylist;

          // Make sure audioService knows we are playing the playlist
          audioService.playerType = 3;
          // Autoplay is turned off here so that adopting the playlist does not start playback.
          audioService.setAutoPlay(false);

          TrackListAdapter adapter = 
              (TrackListAdapter) recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(servicePlaylist);
          }
        }
      }

      // Check for the delayed request to autoplay
      if (autoPlayTrack >= 0) {
        // Start playing at the specified index
        playTrack(autoPlayTrack);
        // Unlike updateAdapter, this path plays the pending track whatever the service's current
        // state is.
        autoPlayTrack = -1;
        autoPlayPending = false;
      } else if (autoPlayPending) {
        playTrack(0);
        autoPlayPending = false;
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      // Only the flag is cleared; the audioService reference is kept.
      serviceBound = false;
    }
  };
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheBound = true;
      // Selects the shared cache file and preloads this screen's own cache file, then starts
      // CacheSyncTask to reconcile cache records with this playlist.
      audioCacheService.selectFile("audio_cache.dat");
      audioCacheService.preloadFile("Radio72205_cache.dat");
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.activity = Radio72205.this;
      cacheSyncTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      cacheBound = false;
      dialogTask = null;
    }
  };
  // Blinks the elapsed time while playback is paused
  private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      // Each run flips the label's visibility. Whoever stops the timer also sets the label
      // VISIBLE, because it may stop while the label is hidden.
      if (timeCurrentView != null) {
        timeCurrentView.setVisibility(
            blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  private void showToast(String prompt) {
    // Empty or null prompts show nothing.
    if (prompt != null && prompt.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(prompt);
        toast.show();
      }
    }
  }

  @Override
  protected void onToolbarSwatchReady(int titleBarSwatch, int textColor) {
    // -1 means no swatch, so the controls' background stays as it is, but the text theme is still
    // applied.
    if (titleBarSwatch != -1) {
      toolbarSwatch = titleBarSwatch;

      LinearLayout root = 
          (LinearLayout)findViewById(R.id.music_controls);
      // Set the root layout color behind the controls
      if (root != null) {
        root.setBackgroundColor(toolbarSwatch);
      }
    }
    applyToolbarTheme(textColor);
  }

  private void applyToolbarTheme(int textColor) {
    // With -1, the primary color of the toolbar_theme attribute's theme is used. If that attribute
    // does not resolve, toolbarColor keeps its previous value.
    if (textColor == -1) {
      int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (themeResId != 0) {
        textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
        toolbarColor = textColor;
      }
    } else {
      toolbarColor = textColor;
    }
    toolbarTextColor = toolbarColor;
    // The text color is derived from the resolved theme's secondary color, using toolbarColor as
    // the base, or is simply toolbarColor when the theme does not resolve.
    int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    if (themeResId != 0) {
      toolbarTextColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), toolbarColor);
    }

    applyToolbarTextTheme(toolbarTextColor);
  }

  private void applyToolbarTextTheme(int textColor) {
    ImageView imageView;
    TextView textView;

    // Tint the player control icons and texts with the toolbar color
    imageView = (ImageView)findViewById(R.id.play);
    // SRC_IN keeps each icon's shape and replaces its pixels with toolbarColor.
    if (imageView != null) {
      imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.stop);
    if (imageView != null) {
      imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
    }
    textView = (TextView)findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(toolbarColor);
    }
    textView = (TextView)findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(toolbarColor);
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    // The player mode preference is reread on every start, so a change made on another screen
    // takes effect on return.
    streamType = PodcastPreferences.getPlayerMode(this);
    // Binding uses a START action intent carrying player type 3, and the cache service is bound at
    // the same time; bindRequested keeps this from repeating while a bind is outstanding.
    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      Intent playIntent = new Intent("com.mivorio.dev396765.app388447.audio.action.START", 
          null, this, AudioService.class); 
      playIntent.putExtra("com.mivorio.dev396765.app388447.extra.PLAYER_TYPE", 3);
      bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }
    // All three receivers go through LocalBroadcastManager, so only broadcasts sent inside this
    // process arrive. Registration happens only for a null field, so a second onStart without an
    // onStop does not register twice.
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app388447.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev396765.app388447.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev396765.app388447.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev396765.app388447.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev396765.app388447.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }
    if (setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app388447.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev396765.app388447.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }
    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app388447.Radio72205.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev396765.app388447.Radio72205.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev396765.app388447.Radio72205.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev396765.app388447.Radio72205.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev396765.app388447.Radio72205.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }
    // Refreshes the controls right away when a service reference is already held; otherwise
    // onServiceConnected does it.
    updateNowPlaying();
  }

  @Override
  public void onStop() {
    super.onStop();
    if (blinkRunnable != null) {
      blinkRunnable.stop();
    }
    // The save is skipped while the manager is still saving or expanding, and fixed resource
    // playlists are never saved.
    if (playlistExpandable &&
        (!Radio72205_PlaylistManager.isSavingOrExpanding(this))) {
      // Save unless a save or expand is already in progress
      savePlaylist();
    }
    // Cancelling the sync task lets its loop stop between items, and onPostExecute skips the
    // redraw.
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    if (serviceBound) {
      unbindService(playerConnection);
      serviceBound = false;
      bindRequested = false;
    }
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
    }
    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    // Views found lazily are set to null here and looked up again after the next start.
    titleView = null;
    seekBar = null;
    stopProgress();
  }

  /**
   * If the refresh item exists, its action view is expanded now and the flag cleared. Otherwise
   * the flag stays set, and onCreateOptionsMenu replays the call once the item exists.
   */
  private void startProgress() {
  // The progress is running on the refresh menu item (if visible)
    progressRunning = true;
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem); 
      progressRunning = false;
    }
  }

  private void stopProgress() {
  // The progress is running on the refresh menu item (if visible)
    if (refreshMenuItem != null) {
      // The flag is cleared even when there is no refresh item, so a later menu creation will not
      // restart the spinner.
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    progressRunning = false;
  }

  private void updateNowPlaying() {
  // Update seek position and status text
    if (audioService == null || !isPlayingThisPlaylist()) {
      return;
    }
    if (audioService.hasCurrentTrack()) {
      // The title is only set from the service when no title view has been found yet; after
      // playTrack sets titleView to null, this picks up the new title.
      if (titleView == null) {
        setTrackTitle(audioService.getNowPlayingText());
      }
      int position = audioService.getPosition();
      String text = "0:00";
      // A position of -1 shows "0:00"; otherwise the formatted position is shown.
      if (position != -1) {
        text = TimeFormatter.format(position);
      }
      setTimeText(text);
      // While playing, the progress runnable is posted one second later and keeps posting itself
      // until playback stops.
      if (audioService.isPlaying() && timeCurrentView != null) {
        timeCurrentView.postDelayed(progressRunnable, 1000);
      }
    } else {
      setTimeText("0:00");
    }

    updatePlayPauseButtons(audioService.isPlaying());
  }

  private void updatePlayPauseButtons(boolean isPlaying) {
    // The pause button shows only when playback is on and the service is playing this playlist; in
    // every other case the play button shows. When both views exist, exactly one is visible.
    boolean isPlayingThisPlaylist = isPlaying && isPlayingThisPlaylist();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (isPlayingThisPlaylist) {
        // Playing, so set to pause
        playButton.setVisibility(View.GONE);
      } else {
        // Stopped, so set to play
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (isPlayingThisPlaylist) {
        // Playing, so set to pause
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        // Stopped, so set to play
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /*
   * Progress update ---------------------------------------------------------
   */
  private Runnable progressRunnable =
      new Runnable() {
        @Override
        public void run() {
          // Refreshes the seek bar and time from the service each second, and reposts itself only
          // while the service is still playing. A position of -1 is passed to the seek bar, which
          // clamps it to 0, and shows "0:00".
          if (audioService != null) {
            if (seekBar != null) {
              int position = audioService.getPosition();
              if (position != -1) {
                seekBar.setProgress(position);
                setTimeText(TimeFormatter.format(position));
              } else {
                seekBar.setProgress(position);
                setTimeText("0:00");
              }
              if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000);
              }
            } else {
              int position = audioService.getPosition();
              if (position != -1) {
                setTimeText(TimeFormatter.format(position));
              } else {
                setTimeText("0:00");
              }
              if (audioService.isPlaying()) {
                timeCurrentView.postDelayed(progressRunnable, 1000);
              }
            }
          }
        }
      };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The broadcast manager must exist before onStart registers receivers.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio72205_activity_title);

    /*
     * Set up the UI - - - - - - - - - - - - - - - - - - - - - - - - - - - - - 
     */
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    // Inflates the radio controls into the stub. NO_ID leaves the inflated root's own id in place,
    // and a failed inflation hides the stub.
    if (stub != null) {
      stub.setLayoutResource(R.layout.radio_controls);
      stub.setInflatedId(View.NO_ID);
      View view = stub.inflate();
      if (view == null) {
        stub.setVisibility(View.GONE);
      }
    }
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    if (stopButton == null) {
      stopButton = (ImageButton) findViewById(R.id.stop);
    }
    if (stopButton != null) {
      stopButton.setOnClickListener(this);
    }
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    // The station index is only resolved once; later share actions use it to name the station.
    if (stationId == -1) {
      stationId = StationNameResolver.getStationIndex(this);
    }

    /*
     * Restore the saved instance state - - - - - - - - - - - - - - - - - - -
     */
    boolean restorePlaylist = false;
    // A restored info dialog or a pending info request forces a fresh playlist load, with maxAge 0
    // below.
    if (savedInstanceState != null) {
      restorePlaylist = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = restorePlaylist;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingInfoItem = 
        (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingInfoItem != null) {
        restorePlaylist = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    Intent intent = this.getIntent();
    if (intent != null) {
      // -1 when the launching intent has no AutoPlayTrack; a value of 0 or more is played once the
      // playlist and service are both ready.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    autoPlayPending = false;
    // While the manager is not loading, this decides between the two sources. If it is loading,
    // the result will arrive through PlaylistManagerReceiver, so only the flags are recomputed on
    // a fresh start, and the spinner is shown if an expand is running.
    boolean isLoading = Radio72205_PlaylistManager.isLoading(this);
    if (!isLoading) {
      playlistExpandable =
          Playlist.isExpandable(this,
              R.array.Radio72205_track_types,
              R.array.Radio72205_track_files);
      // For an expandable playlist the saved copy is loaded if it is under a day old: 1000 * 60 *
      // 60 * 24 = 86,400,000 ms.
      if (playlistExpandable) {
        // Display the refresh icon in the action bar
        needRefresh = true;

        // It's remote, so try to load cached version first
        long maxAge = 1000 * 60 * 60 * 24;

        if (showingTrackInfo || restorePlaylist) {
          maxAge = 0;
        }
        loadPlaylist(maxAge);
      } else {
        // Build the playlist directly from the resource arrays
        Playlist.PlaylistExpander expander =
            new Playlist.PlaylistExpander(this);
          // A playlist that cannot be expanded is built synchronously from the four resource
          // arrays and shown at once.
          expander.name = "Radio72205/radio_playlist_8";
          expander = expander.withResources(this,
              R.array.Radio72205_track_files,
              R.array.Radio72205_track_titles,
              R.array.Radio72205_track_descriptions,
              R.array.Radio72205_track_types);
          expander.source = Playlist.PlaylistSource.AUTOMATIC;
          expander.shuffleMode = getPlaylistMode();
          expander.repeatMode =
            Playlist.RepeatMode.OFF;
          expander.ownerClassName = getClass().getName();
          playlist = expander.build();
          updateAdapter();
      }
    } else {
      if (savedInstanceState == null) {
        needRefresh = playlistExpandable =
            Playlist.isExpandable(this, R.array.Radio72205_track_types,
                R.array.Radio72205_track_files);
      }
      if (Radio72205_PlaylistManager.isExpanding(this)) {
        startProgress();
      }
    }

    /*
     * Sync the volume control type to the media type - - - - - - - - - - - - -
     */
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadBanner(Radio72205.this,
        (LinearLayout) findViewById(R.id.contentAdLayout));
    // The display rotation is recorded once at creation.
    Display display = 
        ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      rotation = display.getRotation();
    }

    // Passing -1 makes applyToolbarTheme take its color from the toolbar theme.
    applyToolbarTheme(-1);
  }

  private int rotation = -1;

  @Override
  protected void onRestart() {
    super.onRestart();

    // Only an expandable playlist reacts to the manager's persisted status. A finished expand is
    // re-run through refreshPlaylist, and a finished save is loaded back with the one-day maximum
    // age.
    if (playlistExpandable) {
      AdManager.resume();

      // Respond to the callbacks of a pending load or save operation
      PlaylistStatus status = Radio72205_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        refreshPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        long maxAge = 1000 * 60 * 60 * 24;
        loadPlaylist(maxAge);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  private void restoreScrollPosition() {
    SharedPreferences prefs = getPreferences(0);
    if (prefs != null) {
      // Reads the row that saveState stored, or row 0 when nothing is stored.
      int firstVisibleItem = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(firstVisibleItem);
      }
    }
  }

  /**
   * TrackInfoErrorRunnable uses the literals 2 and 3, so these ids must keep those values.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_WAIT_FOR_TRACK_INFO = 3;
  /**
   * Sets the playlist's current index, then looks the item up through the adapter. Without an
   * adapter, an item or a service the index is recorded but nothing plays. Otherwise the playlist
   * goes to the service and PLAY is started with the index.
   */
  private void playTrack(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    TrackListAdapter adapter = 
        (TrackListAdapter) recyclerView.getAdapter();
    AudioItem item = null;
    if (adapter != null) {
      item = (AudioItem) adapter.getItem(index);
    }
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);
      String action = audioService.getPlayAction();
      Intent playIntent = new Intent(action, null, 
          this, audioService.getClass()); 
      playIntent.putExtra("com.mivorio.dev396765.app388447.extra.TRACK_INDEX", index);
      startService(playIntent);
      // Clearing titleView lets updateNowPlaying set the new track's title.
      titleView = null;
      // When the service is not yet bound, the play intent is also used to bind, and
      // onServiceConnected then refreshes the UI.
      if (!serviceBound) {
        bindRequested = true;
        bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
      } else {
        // Set the UI
        updateNowPlaying();
      }
    }
  }

  /**
   * Set while the track info dialog should be shown; saved as ShowingTrackInfo and cleared by the
   * dialog's OK and cancel.
   */
  boolean showingTrackInfo;

  private TrackInfoTask dialogTask;
  private CacheSyncTask cacheSyncTask;

  /**
   * False when the cache service is unbound or the name is null or empty; otherwise the path comes
   * from the cache service and the file is checked on disk.
   */
  private boolean cacheFileExists(String name) {
    return audioCacheService != null && name != null && name.length() > 0
        && new File(audioCacheService.getFilePath(name)).exists();
  }

  /**
   * Reconciles the cache service's records for this playlist with the files on disk and with the
   * current playback state, off the main thread. It returns whether anything changed so
   * onPostExecute can redraw. The activity field must be set before execute.
   */
  final class CacheSyncTask extends AsyncTask {
    Radio72205 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      Playlist currentPlaylist = activity.playlist;
      boolean hadChanges = false;
      // Nothing is done without both a playlist and a bound cache service.
      if (currentPlaylist != null && activity.audioCacheService != null) {
        // The network state is only used to start queued downloads.
        boolean allowStreaming = NetworkState.isConnected();

        if (activity.audioService != null) {
          boolean updatePlaying = activity.playlist.isSamePlaylist(
              activity.audioService.getPlaylist());
          // When the service is playing some other playlist, an empty item stands in for the
          // current one.
          AudioItem currentItem = updatePlaying ? activity.audioService.getCurrentItem() :
            AudioItem.empty();
          int size = activity.playlist.size();
          // isCancelled is checked on every pass, so the cancel in onStop ends the loop between
          // items.
          for (int i = 0; i < size && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item == null) {
              continue;
            }
            String url = item.uri;
            boolean samePlayItem = item.isSameItem(currentItem);

            // Only complete cache records are reconciled. A pinned record whose file is gone is
            // unpinned; an unpinned DOWNLOADED record is pinned if its file exists, or reset to
            // NONE if not.
            if (activity.audioCacheService.isComplete(url)) {
              CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
              if (cacheItem.pinned) {
                // Unpin items whose cached file is gone
                if (!activity.cacheFileExists(cacheItem.fileName)) {
                  activity.audioCacheService.setItemFlag(url, false);
                  hadChanges = true;
                }
              } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                if (activity.cacheFileExists(cacheItem.fileName)) {
                  activity.audioCacheService.setItemFlag(url, true);
                } else {
                  activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                }
                hadChanges = true;
              }
              CacheItem.CacheState state = cacheItem.state;
              // Queued downloads start only with a connection and only for downloadable non-live
              // items. Records left in PLAYING or STREAMING for anything other than the item now
              // playing are set to STOPPED.
              if (allowStreaming && state == CacheItem.CacheState.QUEUED) {
                if (item.isDownloadable() && !item.type.isLiveStream()) {
                  activity.audioCacheService.download(item.uri);
                }
              } else if ((state == CacheItem.CacheState.PLAYING
                  || state == CacheItem.CacheState.STREAMING)
                  && (!updatePlaying || !samePlayItem)) {
                activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                hadChanges = true;
              }
            }
            // The item now playing gets STREAMING, PLAYING or PAUSED from the service. A stopped
            // current item is skipped without a status write.
            if (updatePlaying && samePlayItem) {
              CacheItem.CacheState playState;
              if (activity.audioService.isPlaying()) {
                if (activity.audioService.isStreaming()) {
                  playState = CacheItem.CacheState.STREAMING;
                } else {
                  playState = CacheItem.CacheState.PLAYING;
                }
              } else {
                if (!activity.audioService.isPaused()) {
                  continue;
                }
                playState = CacheItem.CacheState.PAUSED;
              }
              activity.audioCacheService.setItemStatus(url, playState);
              hadChanges = true;
            }
          }
        } else {
          // With no audio service bound, only the pin and file reconciliation runs.
          int size = activity.playlist.size();
          for (int i = 0; i < size && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item == null) {
              continue;
            }
            String url = item.uri;
            if (activity.audioCacheService.isComplete(url)) {
              CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
              if (cacheItem.pinned) {
                if (activity.cacheFileExists(cacheItem.fileName)) {
                  continue;
                }
                activity.audioCacheService.setItemFlag(url, false);
              } else {
                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                  continue;
                }
                if (activity.cacheFileExists(cacheItem.fileName)) {
                  activity.audioCacheService.setItemFlag(url, true);
                } else {
                  activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                }
              }
              hadChanges = true;
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService service = activity.audioCacheService;
      }
      return hadChanges;
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
      Boolean hadChanges = (Boolean) result;
      // A cancelled run or an unchanged cache causes no redraw.
      if (!isCancelled() && hadChanges && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged(); 
        }
      }
    }
  }

  private LocalBroadcastManager localBroadcastManager;

  /**
   * Uses the framework's managed dialogs. The info dialog's view is kept in trackInfoView so
   * onPrepareDialog can fill it and onSaveInstanceState can read its scroll position.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case DIALOG_TRACK_INFO:
        LayoutInflater factory = LayoutInflater.from(this);
        trackInfoView = factory.inflate(R.layout.audio_track_info, null);

        dialog = new android.support.v7.app.AlertDialog.Builder(this)
          .setTitle(R.string.track_info_dialog_title)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
              showingTrackInfo = false;
            }
          })
          .setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              showingTrackInfo = false;
            }
          }).create();
      break;

      case DIALOG_WAIT_FOR_TRACK_INFO:
        // The wait dialog is indeterminate. Cancelling it cancels the running loader and removes
        // the dialog, but only when a loader exists.
        ProgressDialog pd = new ProgressDialog(this);
        dialog = (Dialog) pd;
        pd.setMessage(getString(R.string.getting_track_info));
        pd.setIndeterminate(true);
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (infoTask != null) {
              infoTask.cancel(true);
              infoTask = null;
              pendingInfoItem = null;
              removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
            }
          }
        });
        break;

    default:
      dialog = super.onCreateDialog(id);
      break;
    }
    return dialog;
  }

  /**
   * The trackInfo fields hold the dialog's content apart from the view, so onCreate can restore it
   * and onPrepareDialog can rebuild the dialog after a configuration change.
   */
  AudioItem pendingInfoItem;
  private View trackInfoView;
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  /**
   * True when the text is non-null and differs from the last failure that was recorded. Callers
   * pass the item URI, so a live stream whose URI equals lastBadHtml skips the remote fetch.
   */
  private boolean isNewBadHtml(String html) {
    return html != null && (!html.equals(lastBadHtml)); 
  }

  /**
   * volatile, so a value written on another thread is seen by the next read.
   */
  volatile String lastBadHtml;

  /**
   * Holds whichever track info loader is running; onDestroy and the wait dialog's cancel listener
   * cancel it.
   */
  TrackInfoLoader infoTask;

  /**
   * Clears the loader references at once, then on the handler dismisses the wait dialog, builds
   * the dialog fields and shows the info dialog. The artist, album and year fields are emptied.
   */
  private void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
    infoTask = null;
    pendingInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_WAIT_FOR_TRACK_INFO); 
          String title = "";
          String status = "";
          if (trackInfo != null && trackInfo != TrackInfo.empty()) {
            String newline = System.getProperty("line.separator");
            // Example: item title "Station" and song title "Tune" give "Station", a blank line,
            // then "Tune".
            if (trackInfo.getSongTitle().length() > 0) {
              title = item.title + newline + newline + trackInfo.getSongTitle();
            } else {
              title = item.title;
            }
            // The status block has one line each for online or offline, current and unique
            // listeners, peak listeners, maximum listeners and bitrate; trackInfo.status decides
            // online versus offline.
            status = 
              getString(trackInfo.status != 0 ? R.string.metadata_status_online :
                R.string.metadata_status_offline) + newline;
            status += getString(R.string.metadata_current_listeners, trackInfo.currentListeners,
                 trackInfo.uniqueListeners) + newline;
            status += getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newline;
            status += getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newline;
            status += getString(R.string.metadata_bitrate, trackInfo.bitrate);
          } else {
            title = item.title;
          }
          trackInfoTitle = title;
          trackInfoShoutcast = status;
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          // The analytics label depends on whether the item's URI differs from the last recorded
          // failure.
          Analytics.logEvent("Radio", "Show Track Info",
              isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
        }
      });
    }
  }

  @Override 
  public void onSaveInstanceState(Bundle outState) {
    // The keys written here are the ones onCreate reads back.
    super.onSaveInstanceState(outState);

    if (pendingInfoItem != null) {
      outState.putParcelable("GettingTrackInfo",
        pendingInfoItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    // The scroll offset is read from the live dialog only while it is showing; otherwise the last
    // stored trackInfoScrollY is saved.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = 
        trackInfoView.findViewById(R.id.scrollview);              
      if (scrollView != null) {
        int scrollY = scrollView.getScrollY();
        trackInfoScrollY = scrollY;
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", 
        progressRunning);
    outState.putBoolean("NeedRefreshAction", 
        needRefresh);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    switch (id) {
      case DIALOG_TRACK_INFO:
        // Runs before each display of a managed dialog. The info dialog is filled only while
        // showingTrackInfo is set and its view exists.
        if (!showingTrackInfo) {
          return;
        }
        if (trackInfoView == null) {
          return;
        }
          // An empty title shows the track_has_no_title placeholder.
          TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (textView != null) {  
            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
              textView.setText(trackInfoTitle);
            } else {
              textView.setText(getString(R.string.track_has_no_title));
            }
          }

          // Each optional section shows its heading, separator line and text only when its field
          // is non-empty, and hides all three otherwise.
          View heading = trackInfoView.findViewById(R.id.artist_heading);
          View line = trackInfoView.findViewById(R.id.artist_line);                               
          textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoArtist);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }
          
          heading = trackInfoView.findViewById(R.id.album_heading);
          line = trackInfoView.findViewById(R.id.album_line);
          textView = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoAlbum);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

          heading = trackInfoView.findViewById(R.id.year_heading);
          line = trackInfoView.findViewById(R.id.year_line);
          textView = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoYear);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }
          
          heading = trackInfoView.findViewById(R.id.shoutcast_heading);
          line = trackInfoView.findViewById(R.id.shoutcast_line);
          textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoShoutcast);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }
          
          heading = trackInfoView.findViewById(R.id.description_heading);
          line = trackInfoView.findViewById(R.id.description_line);
          textView = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoDescription);
              textView.setVisibility(View.VISIBLE);
              ScrollView scrollView =
                  (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                final ScrollView scrollView2 = scrollView;
                // The scroll is posted so that it runs after the new description has been laid
                // out, which restores the saved offset.
                scrollView.post(new Runnable() { 
                    @Override
                    public void run() { 
                        scrollView2.scrollTo(0, trackInfoScrollY); 
                    } 
                });
              }
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }
        break;

      case DIALOG_WAIT_FOR_TRACK_INFO:
        {
          // Starts the fetch for the pending item. Live streams are fetched remotely unless their
          // URI matches the last failure; assets are read through an AssetFileDescriptor; anything
          // else is fetched as HTML from its URI.
          final AudioItem item = pendingInfoItem;
          if (item != null) {
            if (item.type.isLiveStream()) {
              if (isNewBadHtml(item.uri)) {
                pendingInfoItem = item;
                RemoteTrackInfoTask task = new RemoteTrackInfoTask(
                    new TrackInfoDownloadListener(this, item));
                infoTask = task;
                task.execute(new String[] {item.uri});
              } else {
                // Show the basic title right away
                showTrackInfo(item, TrackInfo.empty());    
              }
            } else {
              pendingInfoItem = item;
              MetadataCallback callback = new TrackMetadataCallback(this, item);
              if (item.isAsset()) {
                AssetInfoTask assetInfoTask =
                    new AssetInfoTask(callback);
                infoTask = assetInfoTask;
                try {
                  // The asset path is prefixed with the playlist folder when one is set. Example:
                  // folder "music" and URI "a.mp3" open "music/a.mp3".
                  String path = item.uri;
                  String folder = playlist != null ? playlist.folder : null;
                  String filename = path;
                  if (folder != null && !"".equals(folder)) {
                    filename = folder + "/" + filename;
                  }
                  AssetFileDescriptor afd = getAssets().openFd(filename);
                  assetInfoTask.execute(new AssetFileDescriptor[] {afd});
                } catch (IOException e) {
                  e.printStackTrace();
                  // If the asset cannot be opened, an error runnable is posted that shows the
                  // title and description without metadata.
                  infoTask = null;
                  pendingInfoItem = null;
                  if (handler != null) {
                    handler.post(new TrackInfoErrorRunnable(this, item));
                  }
                }
              } else {
                HtmlFetchTask task = new HtmlFetchTask(callback);
                infoTask = task;
                task.execute(new String[] {item.uri});
              }
            }
          } else {
            // A missing pending item, for example after a restore, shows the failure runnable and
            // is logged as an error.
            if (handler != null) {
              handler.post(new TrackInfoFailureRunnable(this));
            }
            Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
          }
        }
        break;
      
      default:
        break;
    }
  }

  /**
   * Static nested class that holds the activity explicitly; it forwards remote track info results
   * to showTrackInfo.
   */
  static final class TrackInfoDownloadListener implements Downloader.DownloadListener {
    private final Radio72205 activity;
    private final AudioItem item;

    TrackInfoDownloadListener(Radio72205 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
      activity.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String html, int failureType) {
      // Only failure types -3 and -1 record the html in lastBadHtml, which isNewBadHtml compares
      // against later.
      if (failureType == -3 || failureType == -1)
        activity.lastBadHtml = html;
    }
  }

  /**
   * Fallback shown when an asset cannot be opened: it dismisses the wait dialog and shows the info
   * dialog with only the item's title and description.
   */
  static final class TrackInfoErrorRunnable implements Runnable {
    private final Radio72205 activity;
    private final AudioItem item;

    TrackInfoErrorRunnable(Radio72205 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
    }

    @Override
    public final void run() {
      // The literals 3 and 2 equal DIALOG_WAIT_FOR_TRACK_INFO and DIALOG_TRACK_INFO.
      activity.removeDialog(3/*Dialog.PROGRESS*/);
      activity.pendingInfoItem = null;
      activity.infoTask = null;
      activity.trackInfoTitle = item.title;
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
      activity.trackInfoShoutcast = "";
      activity.trackInfoDescription = item.description;
      activity.trackInfoScrollY = 0;
      activity.showingTrackInfo = true;
      activity.showDialog(2/*Dialog.TRACK_INFO*/);
      Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
  }
}
