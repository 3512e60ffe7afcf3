/*
 * Runs a radio track list screen: it shows a playlist in a RecyclerView, binds to an audio
 * playback service and an audio cache service, and drives playback by starting that service with
 * the action strings it reports. The playlist is either built at once from resource arrays, or
 * loaded, expanded and saved as a JSON file by a playlist manager service that answers through
 * local broadcasts to PlaylistManagerReceiver. The fields playlist, audioService and
 * audioCacheService are shared by the UI handlers, the service connections, the broadcast
 * receivers and CacheSyncTask. Binding and receiver registration happen in onStart and are undone
 * in onStop, so most service-dependent paths check for a null service first. Track context menus
 * route through write-settings and storage permission steps before handing a track to
 * SetRingtoneService, and track info is fetched behind progress dialog 3 and then shown in dialog
 * 2.
 */
package com.mivorio.dev396765.app388447;

import android.Manifest;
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
import android.support.v7.app.AlertDialog;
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

public class Radio72207 extends MivorioActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.ContextMenuListener
{
  private static boolean initialRun = true;
  /**
   * Static, so one checker is shared by every instance of this activity; isParentReachable asks it
   * about the "material" parent.
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

  /**
   * These action values serve three roles: context menu group ids set in onCreateTrackContextMenu,
   * request codes for the storage permission request, and the switch keys in setAsSound and
   * onRequestPermissionsResult, so changing one value changes all three paths.
   */
  private static final int ACTION_SET_RINGTONE = 1;
  private static final int ACTION_SET_NOTIFICATION = 2;
  private static final int ACTION_SET_ALARM = 3;
  private static final int ACTION_SHARE = 4;
  private static final int ACTION_TRACK_INFO = 6;

  /**
   * Request code for the system write-settings screen; it is kept apart from the action values 1
   * to 6 so onActivityResult can tell this result apart.
   */
  private static final int WRITE_SETTINGS_REQUEST = 50;

  /**
   * Interval at which progressUpdater reposts itself while the service reports it is playing; with
   * 1000 the time text changes once per second.
   */
  private static final int UPDATE_POSITION_DELAY_MS = 1000;

  private int toolbarColor;
  /**
   * Last text given to setTrackTitle; it is saved under "StatusText" so onCreate can put it back,
   * and it is compared with the no_track string when playback stops.
   */
  private String statusText;

  // music service objects
  private AudioService audioService;
  /**
   * Non-null exactly while registered: onStart registers it only when null, and onStop unregisters
   * it and sets it back to null.
   */
  private AudioServiceReceiver audioServiceReceiver;

  /**
   * Set when cacheConnection connects; onStop unbinds cacheConnection only while this is true.
   */
  private boolean audioCacheBound;
  /**
   * Holds the bound cache service; when it is null, the download, delete and play-after-download
   * menu actions fall back to starting AudioCacheService with an intent.
   */
  private AudioCacheService audioCacheService;

  /**
   * Registered in onStart for the ringtone service's result broadcasts and unregistered in onStop.
   */
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;

  /**
   * Local broadcasts stay inside this app process; the instance is fetched in onCreate before
   * onStart registers receivers on it.
   */
  private LocalBroadcastManager broadcastManager;

  /**
   * A fresh CacheSyncTask is started each time the cache service connects; onStop cancels it,
   * which also stops the per-item loop through isCancelled.
   */
  private CacheSyncTask cacheTask;

  // state saved in case we don't have our views when the info comes in
  private View trackInfoView;
  /**
   * The trackInfo fields below are filled by fillTrackInfo and read by onPrepareDialog for dialog
   * 2; they are saved to and restored from the bundle so the dialog can be repainted after the
   * activity is recreated.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched; it is set before showDialog(3), and when it is restored from
   * the bundle, onCreate treats the screen as restoring track info and loads the playlist with a
   * maximum age of 0.
   */
  AudioItem pendingInfoItem;
  /**
   * Task fetching track info for pendingInfoItem; cancelled by the progress dialog's cancel
   * listener and by onDestroy, and cleared by showTrackInfo once a result arrives.
   */
  TrackInfoLoader trackInfoTask;
  /**
   * Compared against an item's uri in differsFromLastBad: a live-stream item whose uri equals it
   * skips the remote fetch and gets empty info. Saved and restored under the key "LastBad7Html".
   */
  volatile String lastBadHtml;

  /**
   * True when the resource arrays describe a list that goes through the playlist manager; it
   * decides whether onRestart reloads and whether onStop saves the list.
   */
  private boolean playlistExpandable;
  /**
   * When true, the first track starts once both the service and the playlist are present; it is
   * cleared after that attempt in onServiceConnected and refreshList.
   */
  private boolean autoPlayPending;
  private boolean retainingInstance;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * Null until onCreateOptionsMenu finds the refresh item, and null again when the refresh action
   * is removed; startRefreshAnimation then records the request in startProgressWhenReady instead.
   */
  private MenuItem refreshMenuItem;
  /**
   * Records a refresh animation asked for before the menu existed; onCreateOptionsMenu starts it,
   * and the flag survives recreation through the bundle.
   */
  private boolean startProgressWhenReady;
  /**
   * Decides whether the options menu keeps its refresh item; set when the playlist is expandable.
   */
  private boolean needRefreshAction;
  /**
   * True while dialog 2 is open; the OK button and cancel clear it, and onSaveInstanceState stores
   * it so the dialog state survives recreation.
   */
  boolean showingTrackInfo;

  private Playlist playlist;

  private TrackInfoTask pendingTask;

  private SeekBar seekBar;
  private TextView timeCurrentView;
  private TextView trackTitleView;

  // service control buttons
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;

  /**
   * Station index resolved once in onCreate; the share paths use it to name the station when they
   * have no track text.
   */
  int appIndex = -1;
  /**
   * -1 in both fields means no sound request is pending; otherwise they carry the action and track
   * index across the permission dialog, the system settings screen and the permission result
   * callback.
   */
  private int permissionRequestCode = -1;
  private int pendingItemId = -1;

  /**
   * Re-read from preferences in each onStart.
   */
  private PlayerMode playbackMode = PlayerMode.STREAM;
  /**
   * One toast object is reused, so a new message replaces the text of the one still showing
   * instead of queueing another toast.
   */
  private Toast statusToast = null;
  /**
   * The starting values hold until applyToolbarTint runs at the end of onCreate.
   */
  private int toolbarTint = -536870913;
  private int toolbarAccent = -536870913;
  /**
   * bindRequested stops onStart from issuing a second bind while the first has not connected yet;
   * onStop resets both flags after unbinding.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;

  /**
   * Gate the context menu entries; onContextItemSelected checks the same flags again before acting
   * on a chosen entry.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;
  /**
   * When true, the toolbar share item is forced to show as an action; when false it is removed
   * from the menu.
   */
  private boolean showShareAction = true;

  /**
   * The visibility that the next blink tick applies to the time view.
   */
  private boolean titleBlinkOn = false;

  /**
   * Created with the activity, so it posts to the main thread's looper; showTrackInfo and
   * onPrepareDialog use it to run dialog work there.
   */
  private final Handler mainHandler = new Handler();
  private int lastRotation = -1;
  /**
   * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent; it is used
   * once, by whichever of onServiceConnected or refreshList finds both the service and the
   * playlist ready, and then reset to -1.
   */
  private int autoPlayTrack = -1;

  /**
   * Class for interacting with a music player service connection
   */
  private ServiceConnection audioConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service)
    {
      // The binder carries a reference to the service; its get() may give null, which the null
      // checks that follow allow for.
      ServiceBinder binder = (ServiceBinder) service;
      audioService = (AudioService) binder.serviceRef.get();
      // The bound flag is set before updatePlaybackState, which does nothing unless the service is
      // playing a list that matches ours.
      serviceBound = true;
      updatePlaybackState();

      // When the activity reconnects to a service that is paused on our list, the time display
      // starts blinking at once, as it does for a Paused state broadcast.
      if (audioService != null && isServiceOnPlaylist()
          && audioService.getState() == AudioService.PlaybackState.Paused)
      {
        startTimeBlink();
      }

      // Reconciles the two lists: a non-empty service list that matches ours replaces our object
      // so both sides share one position and state; an empty or missing service list is replaced
      // by ours; a non-empty list that does not match is left alone.
      if (playlist != null && audioService != null)
      {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0)
        {
          if (playlist.isSamePlaylist(servicePlaylist))
          {
            // take over the playlist the service is already using
            playlist = servicePlaylist;
            // Sets the same player type value that the play requests from this activity carry in
            // their extras.
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else
        {
          // transfer the one we've got already to the bound service
          audioService.setPlaylist(playlist);
          // Same player type and auto-play settings as in the branch that adopts the service list.
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        }

        // A track from the launching intent wins over autoPlayPending; both are cleared so the
        // start happens once, and the return skips the first-track start below.
        if (autoPlayTrack >= 0)
        {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
          return;
        }

        if (autoPlayPending)
        {
          playTrack(0); // just start playing the first track
          autoPlayPending = false;
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // Only the flag is reset; audioService keeps its reference, so later isServiceOnPlaylist
      // checks still use it.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service)
    {
      ServiceBinder binder = (ServiceBinder) service;
      // Unlike the audio connection, this path calls methods on the result straight away, so it
      // relies on get() returning the service here.
      audioCacheService = (AudioCacheService) binder.serviceRef.get();
      audioCacheBound = true;

      // Selects and preloads the named files on the cache service before CacheSyncTask starts,
      // since the task queries cache item states right after.
      audioCacheService.selectFile("audio_cache.dat");
      audioCacheService.preloadFile("Radio72207_cache.dat");
      // The task reads the playlist and both services through its activity field, so the field has
      // to be set before execute.
      cacheTask = new CacheSyncTask();
      cacheTask.activity = Radio72207.this;
      cacheTask.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // pendingTask is dropped along with the bound flag when the cache service goes away.
      audioCacheBound = false;
      pendingTask = null;
    }
  };

  // blink supporter for the time display
  private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
  {
    // Each tick flips the time view between visible and invisible; startTimeBlink runs this while
    // paused, and stopTimeBlink stops it and forces the view visible.
    @Override
    public final void run()
    {
      if (timeCurrentView != null)
      {
        timeCurrentView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
        titleBlinkOn = !titleBlinkOn;
      }
    }
  });

  /**
   * Update seek time display / progress bar
   */
  private Runnable progressUpdater = new Runnable()
  {
    // Reposts itself after UPDATE_POSITION_DELAY_MS for as long as the service reports playing, so
    // the loop ends on its own after a pause or stop. A position of -1 means the service has none
    // and shows as "0:00".
    @Override
    public final void run()
    {
      if (audioService != null)
      {
        if (seekBar != null)
        {
          int position = audioService.getPosition();
          if (position != -1)
          {
            seekBar.setProgress(position);
            setTimeText(TimeFormatter.format(position));
          }
          else
          {
            seekBar.setProgress(position);
            setTimeText("0:00");
          }

          if (audioService.isPlaying())
          {
            // we queue another update after this one
            seekBar.postDelayed(progressUpdater, UPDATE_POSITION_DELAY_MS);
          }
          // Returns so the seek-bar branch does not also run the time-only branch below.
          return;
        }

        // no seek bar; just update the time
        int position = audioService.getPosition();
        // Without a seek bar the loop goes on through the time view; the formatting of the
        // position is the same as above.
        if (position != -1)
        {
          setTimeText(TimeFormatter.format(position));
        }
        else
        {
          setTimeText("0:00");
        }

        if (audioService.isPlaying())
        {
          timeCurrentView.postDelayed(progressUpdater, UPDATE_POSITION_DELAY_MS);
        }
      }
    }
  };

  /**
   * Builds "title (artist, album, year)" leaving out empty parts, adds the uri for web links, and
   * wraps the result in the listening_to string. Example: title "T", artist empty, album "B", year
   * "Y" gives "T (B, Y)"; with artist "A" as well it gives "T (A, B, Y)".
   */
  private String buildNowPlayingText(AudioItem item)
  {
    String text = "";
    if (item != null)
    {
      String title = item.title;
      if (title != null && title.length() > 0)
      {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;

        // The parentheses are added only when at least one detail is present; a title with no
        // artist, album or year stays bare.
        if (hasArtist || hasAlbum || hasYear)
        {
          String details = title + " (";
          if (hasArtist)
          {
            details = details + artist;
            if (hasAlbum)
            {
              details = details + ", " + album;
            }
            if (hasYear)
            {
              details = details + ", " + year;
            }
          }
          else if (!hasAlbum)
          {
            if (hasYear)
            {
              details = details + year;
            }
          }
          else
          {
            details = details + album;
            if (hasYear)
            {
              details = details + ", " + year;
            }
          }
          title = details + ")";
        }

        // For a web link the uri follows after a space, for example "T (B) " and then the uri;
        // other items keep the title alone.
        text = item.isWebLink() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
      }
      else
      {
        // With no title the uri itself is the text, and with neither the wrapped text is empty,
        // though the listening_to wrapper still gives a non-empty result.
        String uri = item.uri;
        if (uri != null && uri.length() > 0)
        {
          text = item.uri;
        }
      }
    }
    return getString(com.mivorio.dev396765.app388447.R.string.listening_to, text);
  }

  /**
   * Stores the action and track first because the permission dialog and the system request answer
   * later through callbacks that read these fields. If storage permission is already held, the
   * sound is set at once and the pending fields are cleared.
   */
  private void setAsSound(int requestCode, int itemId)
  {
    permissionRequestCode = requestCode;
    pendingItemId = itemId;

    // Without storage permission, either a rationale dialog is shown first or the permission is
    // requested directly with the action value as the request code, so onRequestPermissionsResult
    // knows which sound type was asked for.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED)
    {
      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        DialogInterface.OnClickListener dialogClick = new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            // showConfirmDialog passes this same listener for both buttons, so the Cancel button
            // lands in the default branch and clears the pending request.
            switch (which)
            {
              case DialogInterface.BUTTON_POSITIVE:
              {
                // Reads permissionRequestCode when the button is pressed, which holds the action
                // value stored at the top of setAsSound.
                ActivityCompat.requestPermissions(Radio72207.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    permissionRequestCode);
                break;
              }
              default:
              {
                permissionRequestCode = -1;
                pendingItemId = -1;
                break;
              }
            }
          }
        };
        DialogInterface.OnCancelListener cancelClick = new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            permissionRequestCode = -1;
            pendingItemId = -1;
          }
        };
        // Back or a touch outside the dialog goes to cancelClick, which also clears the pending
        // request.
        showConfirmDialog(getString(com.mivorio.dev396765.app388447.R.string.file_save_permission_request), dialogClick, cancelClick);
      }
      else
      {
        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            requestCode);
      }
    }
    else
    {
      // permission has previously been granted
      switch (requestCode)
      {
        // The three action values map onto RingtoneManager's ringtone, notification and alarm
        // types; any other value does nothing.
        case ACTION_SET_RINGTONE:
        {
          setRingtoneFromItem(itemId, RingtoneManager.TYPE_RINGTONE);
          break;
        }
        case ACTION_SET_NOTIFICATION:
        {
          setRingtoneFromItem(itemId, RingtoneManager.TYPE_NOTIFICATION);
          break;
        }
        case ACTION_SET_ALARM:
        {
          setRingtoneFromItem(itemId, RingtoneManager.TYPE_ALARM);
          break;
        }
        default:
        {
          break;
        }
      }

      // Cleared only on this direct path; the request paths keep the values until the permission
      // result arrives or the dialog is dismissed.
      permissionRequestCode = -1;
      pendingItemId = -1;
    }
  }

  /**
   * Asks the playlist manager service to load the playlist JSON file, passing the maximum age
   * through unchanged. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
   * to PlaylistManagerReceiver, and the latter triggers expandPlaylist.
   */
  private void loadPlaylist(long maxAgeInMilliseconds)
  {
    Intent loadIntent = new Intent("com.mivorio.dev396765.app388447.Radio72207.PlaylistManager.action.LOAD", null,
        Radio72207.this, Radio72207_PlaylistManager.class);
    loadIntent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.FILENAME",
        "Radio72207_playlist.json");
    loadIntent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.MAX_AGE_MILLISECS",
        maxAgeInMilliseconds);
    startService(loadIntent);
  }

  /**
   * The task fields are cleared on the calling thread, and the dialog swap is posted to
   * mainHandler so the view work runs on the main thread whichever thread calls this.
   */
  void showTrackInfo(final AudioItem item, final TrackInfo info)
  {
    trackInfoTask = null;
    pendingInfoItem = null;
    if (mainHandler != null)
    {
      mainHandler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          // Removes progress dialog 3 before opening dialog 2, and fillTrackInfo runs first
          // because onPrepareDialog reads the fields it fills; the scroll offset is reset so a new
          // info view starts at the top.
          removeDialog(3);
          fillTrackInfo(item, info);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          // The event label reflects whether the item's uri differs from lastBadHtml.
          Analytics.logEvent("Radio", "Show Track Info",
              differsFromLastBad(item.uri) ? "Valid 7.html" : "Invalid 7.html");
        }
      });
    }
  }

  /**
   * Applies the mode to our list and to the service's list, which may be the same object, then
   * stores mode.name() under PLAYLIST_MODE. getPlaylistMode reads it back with valueOf, so the
   * stored text must stay a constant name of ShuffleMode.
   */
  private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
  {
    if (playlist != null)
    {
      playlist.shuffleMode = mode;
    }

    Playlist servicePlaylist;
    if (audioService != null)
    {
      servicePlaylist = audioService.getPlaylist();
    }
    else
    {
      servicePlaylist = null;
    }
    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = mode;
    }

    // persist our music mode in our preferences
    SharedPreferences audioPrefs = getAudioPreferences();
    if (audioPrefs != null)
    {
      SharedPreferences.Editor prefEditor = audioPrefs.edit();
      if (prefEditor != null)
      {
        prefEditor.putString("PLAYLIST_MODE", mode.name());
        // commit writes the preferences synchronously, so a getPlaylistMode call right after sees
        // the new value.
        prefEditor.commit();
      }
    }

    // Callers from the options menu pass null so the change is silent; the toolbar toggles pass a
    // message and show it as a toast.
    if (message != null && message.length() > 0)
    {
      showToast(message);
    }
  }

  /**
   * The service gets the mode through its setter while our list's field is set directly; the name
   * stored under REPEAT_MODE is read back by getSavedRepeatMode with valueOf.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message)
  {
    if (audioService != null)
    {
      audioService.setRepeatMode(mode);
    }

    if (playlist != null)
    {
      playlist.repeatMode = mode;
    }

    // persist our repeat mode in our preferences
    SharedPreferences audioPrefs = getAudioPreferences();
    if (audioPrefs != null)
    {
      SharedPreferences.Editor prefEditor = audioPrefs.edit();
      if (prefEditor != null)
      {
        prefEditor.putString("REPEAT_MODE", mode.name());
        prefEditor.commit();
      }
    }

    if (message != null && message.length() > 0)
    {
      showToast(message);
    }
  }

  /**
   * Fills the fields that onPrepareDialog shows in dialog 2. Stream info counts only when it is
   * not the very object returned by TrackInfo.empty(), since the test compares references.
   */
  private void fillTrackInfo(AudioItem item, TrackInfo info)
  {
    String shoutcastInfo;
    if (info != null && info != TrackInfo.empty())
    {
      String lineSep = System.getProperty("line.separator");
      // With a song title the dialog title becomes the item title, a blank line, then the song,
      // for example "Station", empty line, "Song".
      if (info.getSongTitle().length() > 0)
      {
        trackInfoTitle = item.title + lineSep + lineSep + info.getSongTitle();
      }
      else
      {
        trackInfoTitle = item.title;
      }
      // Builds five lines: online or offline status, current and unique listeners, peak listeners,
      // maximum listeners and bitrate, joined by the platform line separator.
      shoutcastInfo = getString(info.status != 0
              ? com.mivorio.dev396765.app388447.R.string.metadata_status_online
              : com.mivorio.dev396765.app388447.R.string.metadata_status_offline)
          + lineSep + getString(com.mivorio.dev396765.app388447.R.string.metadata_current_listeners,
          info.currentListeners, info.uniqueListeners)
          + lineSep + getString(com.mivorio.dev396765.app388447.R.string.metadata_peak_listeners,
          info.peakListeners)
          + lineSep + getString(com.mivorio.dev396765.app388447.R.string.metadata_max_listeners,
          info.maxListeners)
          + lineSep + getString(com.mivorio.dev396765.app388447.R.string.metadata_bitrate,
          info.bitrate);
    }
    else
    {
      trackInfoTitle = item.title;
      shoutcastInfo = "";
    }

    // if a track info dialog is still around, its repainting code looks here for values
    trackInfoShoutcast = shoutcastInfo;
    // Artist, album and year are blanked so onPrepareDialog hides those rows for every item filled
    // here.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * Both buttons share okAction, which tells them apart through the which argument
   * (BUTTON_POSITIVE for OK); cancelAction covers dismissal by back or outside touch.
   */
  private void showConfirmDialog(String question,
                                 DialogInterface.OnClickListener okAction,
                                 DialogInterface.OnCancelListener cancelAction)
  {
    new AlertDialog.Builder(this).setMessage(question)
        .setPositiveButton(android.R.string.ok, okAction)
        .setNegativeButton(android.R.string.cancel, okAction)
        .setOnCancelListener(cancelAction)
        .create()
        .show();
  }

  /**
   * Shows play or pause but not both: the active state is kept only when the service is playing
   * our list, so a service busy with another list shows play. Buttons are looked up lazily and may
   * stay null if the layout lacks them.
   */
  private void updatePlayPauseButtons(boolean activeState)
  {
    activeState = (activeState && isServiceOnPlaylist());

    if (playButton == null)
    {
      playButton = (ImageButton) findViewById(com.mivorio.dev396765.app388447.R.id.play);
    }
    if (playButton != null)
    {
      if (activeState)
      {
        playButton.setVisibility(View.GONE);
      }
      else
      {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null)
    {
      pauseButton = (ImageButton) findViewById(com.mivorio.dev396765.app388447.R.id.pause);
    }
    if (pauseButton != null)
    {
      if (activeState)
      {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else
      {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * True when the cache service is bound and the file it maps the name to exists on disk; null or
   * empty names give false without touching the service.
   */
  private boolean isCachedFileValid(String fileName)
  {
    return audioCacheService != null && fileName != null && fileName.length() > 0
        && new File(audioCacheService.getFilePath(fileName)).exists();
  }

  /**
   * A null url gives false, so an item with no uri is treated like the last bad one.
   */
  private boolean differsFromLastBad(String url)
  {
    return url != null && !url.equals(lastBadHtml);
  }

  /**
   * Stores the pending action, then asks for confirmation; OK opens the system screen that grants
   * this package write-settings access, and its result returns to onActivityResult under
   * WRITE_SETTINGS_REQUEST, which runs setAsSound again with the stored values.
   */
  private void requestWriteSettingsPermission(int requestCode, int itemId)
  {
    permissionRequestCode = requestCode;
    pendingItemId = itemId;

    DialogInterface.OnClickListener dialogClick = new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
          case DialogInterface.BUTTON_POSITIVE:
          {
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.mivorio.dev396765.app388447"));
            startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
            break;
          }
          default:
          {
            permissionRequestCode = -1;
            pendingItemId = -1;
            break;
          }
        }
      }
    };
    DialogInterface.OnCancelListener cancelClick = new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        permissionRequestCode = -1;
        pendingItemId = -1;
      }
    };
    showConfirmDialog(getString(com.mivorio.dev396765.app388447.R.string.write_settings_permission_request), dialogClick, cancelClick);
  }

  /**
   * Aligns a newly received playlist with the one the service is currently playing and
   * hands it to the service.
   */
  private void syncWithServicePlaylist(Playlist newPlaylist)
  {
    // Does nothing without a service or a new list; when the service has no list at all, the new
    // list is handed over directly at the end.
    if (audioService != null && newPlaylist != null)
    {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.prepare();
        // Callers pass the playlist field itself, so this reference test skips index alignment
        // when the service already holds our exact object.
        if (!servicePlaylist.isSameObject((Object) playlist)) // reference test
        {
          // A different list leaves the service untouched, because this return also skips
          // setPlaylist.
          if (!servicePlaylist.isSamePlaylist(newPlaylist))
          {
            return;
          }

          // Keeps the service's index if it still points at the service's current item; otherwise
          // the current item is searched in the new list, first as an item and then by uri.
          // Example: the service plays a track now at index 2 of the reloaded list, so the index
          // becomes 2.
          int currentIndex = servicePlaylist.getCurrentIndex();
          if (currentIndex == -1
              || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
          {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null)
            {
              currentIndex = newPlaylist.indexOf(currentItem);
              if (currentIndex == -1)
              {
                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
              }
            }
            else
            {
              currentIndex = -1;
            }
          }

          // An index of -1 is not valid, so the new list keeps its own index when the item was not
          // found.
          if (newPlaylist.isValidIndex(currentIndex))
          {
            newPlaylist.setCurrentIndex(currentIndex);
          }
        }

        // update our new playlist's state to match that of the service
        newPlaylist.state = audioService.getState();
      }

      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  /**
   * Empty or null messages show nothing.
   */
  private void showToast(String message)
  {
    if (message != null && message.length() > 0)
    {
      if (statusToast == null)
      {
        statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (statusToast != null)
      {
        statusToast.setText(message);
        statusToast.show();
      }
    }
  }

  /**
   * A tint of -1 means "take the primary color of the toolbar theme"; if that theme attribute is
   * absent, the previous toolbarTint stays. The accent is derived from the tint and stored, and
   * the tint is applied to the control icons and text.
   */
  private void applyToolbarTint(int tint)
  {
    if (tint == -1)
    {
      int themeRes = ThemeUtils.resolveAttr(this, com.mivorio.dev396765.app388447.R.attr.toolbar_theme);
      if (themeRes != 0)
      {
        tint = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeRes));
        toolbarTint = tint;
      }
    }
    else
    {
      toolbarTint = tint;
    }

    toolbarAccent = toolbarTint;
    int themeRes = ThemeUtils.resolveAttr(this, com.mivorio.dev396765.app388447.R.attr.toolbar_theme);
    if (themeRes != 0)
    {
      toolbarAccent = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeRes), toolbarTint);
    }

    ImageView play = (ImageView) findViewById(com.mivorio.dev396765.app388447.R.id.play);
    if (play != null)
    {
      // SRC_IN keeps each icon's shape but replaces its color with the tint.
      play.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
    }
    ImageView pause = (ImageView) findViewById(com.mivorio.dev396765.app388447.R.id.pause);
    if (pause != null)
    {
      pause.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
    }

    TextView title = (TextView) findViewById(com.mivorio.dev396765.app388447.R.id.track_title);
    if (title != null)
    {
      title.setTextColor(toolbarTint);
    }
    TextView time = (TextView) findViewById(com.mivorio.dev396765.app388447.R.id.time_current);
    if (time != null)
    {
      time.setTextColor(toolbarTint);
    }

    ImageView stop = (ImageView) findViewById(com.mivorio.dev396765.app388447.R.id.stop);
    if (stop != null)
    {
      stop.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Checks run in order: external storage mounted, a playlist present, a valid track index, not a
   * live stream, and for ringtones a phone radio. The file work is then handed to
   * SetRingtoneService with the item, the playlist folder and the sound type.
   */
  private void setRingtoneFromItem(int contextId, int ringtoneType)
  {
    if (isExternalStorageMounted())
    {
      if (playlist != null)
      {
        AudioItem selectedItem = null;
        if (playlist.isValidIndex(contextId))
        {
          selectedItem = playlist.getItem(contextId);
        }
        if (selectedItem != null)
        {
          // Live streams are refused for every sound type, with a toast naming the type through
          // getSoundTypeName.
          if (selectedItem.type.isLiveStream())
          {
            Toast.makeText(this,
                getString(com.mivorio.dev396765.app388447.R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
            return;
          }
          else if (!hasCellularRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
          {
            Toast.makeText(this,
                com.mivorio.dev396765.app388447.R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG).show();
            return;
          }

          // start a service to save the file and set it as the sound
          Intent intent = new Intent(this, SetRingtoneService.class);
          // The folder travels with the item so the service can locate the track file.
          intent.putExtra("com.mivorio.dev396765.app388447.SetRingtoneService.AUDIO_ITEM", selectedItem);
          intent.putExtra("com.mivorio.dev396765.app388447.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.mivorio.dev396765.app388447.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          startService(intent);
        }
        else
        {
          Toast.makeText(this, com.mivorio.dev396765.app388447.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else
      {
        Toast.makeText(this, com.mivorio.dev396765.app388447.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else
    {
      Toast.makeText(this,
          getString(com.mivorio.dev396765.app388447.R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
          Toast.LENGTH_LONG).show();
    }
  }

  /**
   * The time view is looked up lazily and cached; onStop leaves this one cached.
   */
  private void setTimeText(String time)
  {
    if (timeCurrentView == null)
    {
      timeCurrentView = (TextView) findViewById(com.mivorio.dev396765.app388447.R.id.time_current);
    }

    if (timeCurrentView != null)
    {
      timeCurrentView.setText(time);
    }
  }

  /**
   * Moves our list to the index, reads the item from the adapter, and starts the service with the
   * track index. If the service is not bound yet, it binds with the same intent and the state
   * update waits for onServiceConnected. recyclerView must exist, since it is used without a null
   * check.
   */
  private void playTrack(int index)
  {
    if (playlist != null)
    {
      playlist.setCurrentIndex(index);
    }

    TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
    AudioItem currentItem = null;
    if (adapter != null)
    {
      currentItem = (AudioItem) adapter.getItem(index);
    }
    if (currentItem != null && audioService != null)
    {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);
      Intent playIntent = new Intent(audioService.getPlayAction(), null,
          Radio72207.this, audioService.getClass());
      playIntent.putExtra("com.mivorio.dev396765.app388447.extra.TRACK_INDEX", index);
      startService(playIntent);
      // Clearing the cached view makes the next updatePlaybackState write the service's
      // now-playing text.
      trackTitleView = null; // triggers us to directly display any status updates

      if (!serviceBound)
      {
        bindRequested = true;
        bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      updatePlaybackState();
    }
  }

  private void setTrackTitle(String text)
  {
    statusText = text;
    if (trackTitleView == null)
    {
      trackTitleView = (TextView) findViewById(com.mivorio.dev396765.app388447.R.id.track_title);
    }
    if (trackTitleView != null)
    {
      trackTitleView.setText(text);
    }
  }

  /**
   * Maps the three RingtoneManager types to display names; any other type throws
   * IllegalArgumentException, so callers must pass one of those three.
   */
  private String getSoundTypeName(int ringtoneType)
  {
    int resId;
    if (ringtoneType != RingtoneManager.TYPE_ALARM)
    {
      switch (ringtoneType)
      {
        case RingtoneManager.TYPE_RINGTONE:
        {
          resId = com.mivorio.dev396765.app388447.R.string.ringtone;
          break;
        }
        case RingtoneManager.TYPE_NOTIFICATION:
        {
          resId = com.mivorio.dev396765.app388447.R.string.notification_sound;
          break;
        }
        default:
        {
          throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
      }
    }
    else
    {
      resId = com.mivorio.dev396765.app388447.R.string.alarm_sound;
    }
    return getString(resId);
  }

  private static String getEventPrefix()
  {
    // Gives "radio_event".
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Stores a fresh playlist shell, carrying the name, the stored shuffle mode and repeat OFF, as
   * the manager's current playlist, then asks the manager to fill it from the four resource arrays
   * and save the JSON file. The answer comes back as PLAYLIST_EXPANDED or an ERROR broadcast, and
   * either ends the refresh animation started here.
   */
  private void expandPlaylist()
  {
    Intent loadIntent = new Intent("com.mivorio.dev396765.app388447.Radio72207.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Radio72207_PlaylistManager.class);

    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.name = "Radio72207/radio_playlist_10";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getPlaylistMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.ownerClassName = getClass().getName();
    // The shell has to be set before the service starts so the manager expands this list and not
    // an older one.
    Radio72207_PlaylistManager.setCurrentPlaylist(expander.build());

    loadIntent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.FILES_RES_ID", com.mivorio.dev396765.app388447.R.array.Radio72207_track_files);
    loadIntent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.TITLES_RES_ID", com.mivorio.dev396765.app388447.R.array.Radio72207_track_titles);
    loadIntent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.mivorio.dev396765.app388447.R.array.Radio72207_track_descriptions);
    loadIntent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.mivorio.dev396765.app388447.R.array.Radio72207_track_types);

    loadIntent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.FILENAME", "Radio72207_playlist.json");
    loadIntent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    this.startService(loadIntent);

    startRefreshAnimation();
  }

  /**
   * Creates the adapter on first use and afterwards swaps in the current playlist, then restores
   * the saved scroll position. Auto-play starts only when the service is stopped, or paused on
   * another list, so it does not interrupt playback or a pause on this list.
   */
  private void refreshList()
  {
    if (recyclerView == null)
    {
      return;
    }

    if (recyclerView.getAdapter() == null)
    {
      recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist,
          com.mivorio.dev396765.app388447.R.layout.audio_list_row_radio72207));
    }
    else
    {
      TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
      if (adapter != null)
      {
        adapter.setPlaylist(playlist);
      }
    }

    restoreScrollPosition();

    if (playlist != null && audioService != null)
    {
      // Example: autoPlayTrack is 2 while the service is paused on this same list; nothing plays,
      // but autoPlayTrack is still reset so it is not tried again.
      if (autoPlayTrack >= 0)
      {
        boolean listensToCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped()
            || (audioService.isPaused() && !listensToCurrent))
        {
          playTrack(autoPlayTrack); // start this track from the beginning
        }
        autoPlayTrack = -1;
      }
      else
      {
        if (!autoPlayPending)
        {
          // Nothing is pending, so there is nothing to clear below.
          return;
        }
        boolean listensToCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped()
            || (audioService.isPaused() && !listensToCurrent))
        {
          playTrack(0);
        }
      }
      autoPlayPending = false;
    }
  }

  /**
   * A named preferences file for shuffle and repeat modes, separate from getPreferences(0), which
   * holds the list position.
   */
  private SharedPreferences getAudioPreferences()
  {
    return getSharedPreferences("com.mivorio.dev396765.app388447.AudioActivity",
        Context.MODE_PRIVATE);
  }

  /**
   * The stored preference wins, then our list's mode, then the service's, then SEQUENTIAL. valueOf
   * throws IllegalArgumentException if the stored name is not a ShuffleMode constant.
   */
  private Playlist.ShuffleMode getPlaylistMode()
  {
    Playlist.ShuffleMode result = null;
    SharedPreferences prefs = getAudioPreferences();
    String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
    if (savedMode != null)
    {
      result = Playlist.ShuffleMode.valueOf(savedMode);
    }
    if (result == null)
    {
      if (playlist != null)
      {
        result = playlist.shuffleMode;
      }
      else if (audioService != null)
      {
        result = audioService.getShuffleMode();
      }
      else
      {
        result = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return result;
  }

  private Playlist.RepeatMode getSavedRepeatMode()
  {
    SharedPreferences prefs = getAudioPreferences();
    String name = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
    // Falls back to OFF when nothing is stored; like the shuffle mode, an unknown stored name
    // makes valueOf throw.
    return name != null ? Playlist.RepeatMode.valueOf(name) : Playlist.RepeatMode.OFF;
  }

  private void restoreScrollPosition()
  {
    // Reads "listIndex", written by saveListPosition; with nothing saved the list scrolls to
    // position 0.
    SharedPreferences prefs = getPreferences(0);
    if (prefs != null)
    {
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null)
      {
        layoutManager.scrollToPosition(listIndex);
      }
    }
  }

  private void saveListPosition()
  {
    if (layoutManager != null)
    {
      // -1 means no row is fully visible, for example while the list is empty, so position 0 is
      // stored instead.
      int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisibleIndex == -1)
      {
        firstVisibleIndex = 0;
      }

      SharedPreferences prefs = getPreferences(0);
      if (prefs != null)
      {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        if (prefsEditor != null)
        {
          prefsEditor.putInt("listIndex", firstVisibleIndex);
          if (playlist != null)
          {
            // Also records the playlist's state name and current index under "playerState" and
            // "currentTrack".
            prefsEditor.putString("playerState", playlist.state.name());
            prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          prefsEditor.commit();
        }
      }
    }
  }

  /**
   * Visibility is forced back on because the blinker may have stopped while the view was hidden.
   */
  private void stopTimeBlink()
  {
    if (titleBlinker != null && timeCurrentView != null)
    {
      titleBlinker.stop();
      timeCurrentView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Central guard: true only when both exist and the service's list matches ours, so service
   * broadcasts about another list are ignored.
   */
  private boolean isServiceOnPlaylist()
  {
    return (audioService != null && playlist != null
        && playlist.isSamePlaylist(audioService.getPlaylist()));
  }

  private boolean canWriteSettings()
  {
    // Before Android 6.0 (API 23) apps could write system settings without this grant, so true is
    // returned there.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
  }

  private void resetProgress()
  {
    if (seekBar == null)
    {
      seekBar = (SeekBar) findViewById(com.mivorio.dev396765.app388447.R.id.seekbar);
    }
    if (seekBar != null)
    {
      seekBar.setProgress(0);
    }
    setTimeText("0:00");
  }

  private boolean hasCellularRadio()
  {
    TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as having a radio; only a reported phone type of NONE
    // blocks ringtone setting.
    return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private static boolean isExternalStorageMounted()
  {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * With no menu item yet, the request is kept in startProgressWhenReady and replayed by
   * onCreateOptionsMenu.
   */
  private void startRefreshAnimation()
  {
    if (refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      startProgressWhenReady = false;
    }
    else
    {
      startProgressWhenReady = true;
    }
  }

  private void stopRefreshAnimation()
  {
    if (refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    // Cleared in both cases so a pending start is dropped too.
    startProgressWhenReady = false;
  }

  private void startTimeBlink()
  {
    if (titleBlinker != null)
    {
      titleBlinker.start();
    }
  }

  /**
   * Acts only when the service is on our list. The title is written only when trackTitleView is
   * null, which playTrack and onStop arrange; the progress loop is started when the service is
   * playing and the time view exists.
   */
  private void updatePlaybackState()
  {
    if (audioService != null && isServiceOnPlaylist())
    {
      if (audioService.hasCurrentTrack())
      {
        if (trackTitleView == null)
        {
          setTrackTitle(audioService.getNowPlayingText());
        }
        int currentPosition = audioService.getPosition();
        if (currentPosition != -1)
        {
          setTimeText(TimeFormatter.format(currentPosition));
        }
        else
        {
          setTimeText("0:00");
        }
        if (audioService.isPlaying() && timeCurrentView != null)
        {
          timeCurrentView.postDelayed(progressUpdater, UPDATE_POSITION_DELAY_MS);
        }
      }
      else
      {
        setTimeText("0:00");
      }
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  private void savePlaylist()
  {
    Intent saveIntent = new Intent("com.mivorio.dev396765.app388447.Radio72207.PlaylistManager.action.SAVE",
        null, Radio72207.this, Radio72207_PlaylistManager.class);
    saveIntent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.FILENAME", "Radio72207_playlist.json");

    // The list is handed to the manager before the SAVE intent starts, so the service writes this
    // list.
    Radio72207_PlaylistManager.setCurrentPlaylist(playlist);
    startService(saveIntent);
  }

  @Override
  public final void onTrackClick(int index)
  {
    // A negative index means no track was hit and is ignored.
    if (index < 0)
    {
      return;
    }

    playTrack(index);
    getEventPrefix();
    getActivityTitleForAnalytics();
    Analytics.logEvent("Radio", "Play", "Radio72207");
  }

  /**
   * Each entry's group id is the action value and its item id is the track index;
   * onContextItemSelected reads both back. The track info entry is added only when the item
   * exists, and the ringtone entry also needs a phone radio.
   */
  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int contextId)
  {
    if (playlist != null && playlist.isValidIndex(contextId))
    {
      AudioItem item = playlist.getItem(contextId);
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        menu.add(ACTION_TRACK_INFO, contextId, 0, com.mivorio.dev396765.app388447.R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(com.mivorio.dev396765.app388447.R.string.audio_context_menu_title);
      }

      if (ringtoneAllowed && hasCellularRadio())
      {
        menu.add(ACTION_SET_RINGTONE, contextId, 0, com.mivorio.dev396765.app388447.R.string.audio_context_menu_ringtone);
      }

      if (notificationAllowed)
      {
        menu.add(ACTION_SET_NOTIFICATION, contextId, 0, com.mivorio.dev396765.app388447.R.string.audio_context_menu_notification_sound);
      }

      if (alarmAllowed)
      {
        menu.add(ACTION_SET_ALARM, contextId, 0, com.mivorio.dev396765.app388447.R.string.audio_context_menu_alarm_sound);
      }

      if (shareAllowed)
      {
        menu.add(ACTION_SHARE, contextId, 0, com.mivorio.dev396765.app388447.R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(com.mivorio.dev396765.app388447.R.string.Radio72207_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Radio";
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(com.mivorio.dev396765.app388447.R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean isParentReachable()
  {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent)
  {
    switch (requestCode)
    {
      case WRITE_SETTINGS_REQUEST:
      {
        // Got write settings permission?
        if (canWriteSettings())
        {
          // With the grant in place, setAsSound runs again with the stored values and then deals
          // with the storage permission; without it the request is dropped.
          if (permissionRequestCode != -1 && pendingItemId != -1)
          {
            setAsSound(permissionRequestCode, pendingItemId);
          }
        }
        else
        {
          permissionRequestCode = -1;
          pendingItemId = -1;
        }
        break;
      }
      default:
      {
        break;
      }
    }

    // Runs for every request code, after this activity's own handling.
    super.onActivityResult(requestCode, resultCode, intent);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override
  public void onClick(View view)
  {
    // Each control is matched by view id. Play resends the list with the current index, and prev
    // and next go through the service only when it is on our list; otherwise they move our own
    // list and redraw the rows.
    if (view != null)
    {
      int id = view.getId();
      if (id == com.mivorio.dev396765.app388447.R.id.play)
      {
        if (audioService != null)
        {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          Intent playIntent = new Intent(audioService.getPlayAction(), null,
              Radio72207.this, audioService.getClass());
          playIntent.putExtra("com.mivorio.dev396765.app388447.extra.TRACK_INDEX",
              playlist != null ? playlist.getCurrentIndex() : 0);
          playIntent.putExtra("com.mivorio.dev396765.app388447.extra.PLAYER_TYPE", 3);
          startService(playIntent);
          getEventPrefix();
          getActivityTitleForAnalytics();
          Analytics.logEvent("Radio", "Play", "Radio72207");
        }
      }
      else if (id == com.mivorio.dev396765.app388447.R.id.pause)
      {
        if (audioService != null)
        {
          startService(new Intent(audioService.getPauseAction(), null, Radio72207.this, audioService.getClass()));
        }
      }
      else if (id == com.mivorio.dev396765.app388447.R.id.stop)
      {
        if (audioService != null)
        {
          startService(new Intent(audioService.getStopAction(), null, Radio72207.this, audioService.getClass()));
        }
      }
      else if (id == com.mivorio.dev396765.app388447.R.id.prev)
      {
        if (isServiceOnPlaylist())
        {
          startService(new Intent(audioService.getPreviousAction(), null, Radio72207.this, audioService.getClass()));
        }
        else if (playlist != null)
        {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
          }
        }
        else
        {
          Toast.makeText(this, com.mivorio.dev396765.app388447.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == com.mivorio.dev396765.app388447.R.id.next)
      {
        if (isServiceOnPlaylist())
        {
          startService(new Intent(audioService.getNextAction(), null, Radio72207.this, audioService.getClass()));
        }
        else if (playlist != null)
        {
          playlist.advance(Playlist.AdvanceMode.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
          }
        }
        else
        {
          Toast.makeText(this, com.mivorio.dev396765.app388447.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == com.mivorio.dev396765.app388447.R.id.indicator_shuffle)
      {
        // Toggles between SEQUENTIAL and SHUFFLE based on the stored or derived mode, announcing
        // the new state in a toast.
        if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
        {
          setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(com.mivorio.dev396765.app388447.R.string.audio_shuffle_is_on));
        }
        else
        {
          setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.mivorio.dev396765.app388447.R.string.audio_shuffle_is_off));
        }
      }
      else if (id == com.mivorio.dev396765.app388447.R.id.indicator_repeat)
      {
        // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist the cycle starts
        // from OFF.
        Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        switch (repeatMode)
        {
          case OFF:
          {
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                getString(com.mivorio.dev396765.app388447.R.string.repeating_current_song));
            break;
          }
          case ONE_TRACK:
          {
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                getString(com.mivorio.dev396765.app388447.R.string.repeating_all_songs));
            break;
          }
          case ALL_TRACKS:
          {
            setRepeatMode(Playlist.RepeatMode.OFF, getString(com.mivorio.dev396765.app388447.R.string.repeat_is_off));
            break;
          }
          default:
          {
            break;
          }
        }
      }
    }
  }

  /**
   * The item id carries the track index and -1 goes to the superclass. The track info group is
   * handled in the else branch below; the others switch on the group id, and unknown groups fall
   * through to super.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int itemId = item.getItemId();
    if (itemId != -1)
    {
      int groupId = item.getGroupId();
      if (groupId != ACTION_TRACK_INFO)
      {
        switch (groupId)
        {
          case ACTION_SET_RINGTONE:
          {
            // Each sound action checks its allowed flag again, then either proceeds to storage
            // permission via setAsSound or first asks for write-settings access.
            if (ringtoneAllowed)
            {
              if (canWriteSettings())
              {
                setAsSound(ACTION_SET_RINGTONE, itemId);
              }
              else
              {
                requestWriteSettingsPermission(ACTION_SET_RINGTONE, itemId);
              }
            }
            break;
          }
          case ACTION_SET_NOTIFICATION:
          {
            if (notificationAllowed)
            {
              if (canWriteSettings())
              {
                setAsSound(ACTION_SET_NOTIFICATION, itemId);
              }
              else
              {
                requestWriteSettingsPermission(ACTION_SET_NOTIFICATION, itemId);
              }
            }
            break;
          }
          case ACTION_SET_ALARM:
          {
            if (alarmAllowed)
            {
              if (canWriteSettings())
              {
                setAsSound(ACTION_SET_ALARM, itemId);
              }
              else
              {
                requestWriteSettingsPermission(ACTION_SET_ALARM, itemId);
              }
            }
            break;
          }
          case ACTION_SHARE:
          {
            if (shareAllowed)
            {
              Intent intent = null;
              if (playlist != null)
              {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null)
                {
                  String playingText = buildNowPlayingText(audioItem);
                  // buildNowPlayingText wraps its text in listening_to, so this fallback to the
                  // station name applies only when that wrapper gives an empty string.
                  if (playingText.length() == 0)
                  {
                    playingText = getString(com.mivorio.dev396765.app388447.R.string.listening_to,
                        StationNameResolver.getStationName(this, appIndex));
                  }

                  intent = new Intent();
                  intent.setAction(Intent.ACTION_SEND);
                  intent.setType("text/plain");
                  intent.putExtra(Intent.EXTRA_TEXT, playingText);
                }
                else
                {
                  Toast.makeText(this, com.mivorio.dev396765.app388447.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
              }
              else
              {
                Toast.makeText(this, com.mivorio.dev396765.app388447.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
              }

              if (intent != null)
              {
                startActivity(intent);
              }
            }
            break;
          }
          case 11:
          {
            // download the track and play it once it is cached
            if (playlist != null)
            {
              AudioItem audioItem = playlist.getItem(itemId);
              if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
              {
                // Two separate codes from RequestCodeGenerator keep the load and play
                // PendingIntents from matching each other, since PendingIntents with the same
                // target and request code are treated as one.
                int requestCode = RequestCodeGenerator.next();
                Playlist currentPlaylist = playlist;
                String title = audioItem.title;
                Intent playIntent = new Intent("com.mivorio.dev396765.app388447.audio.action.PLAY", null,
                    Radio72207.this, AudioService.class);
                playIntent.putExtra("com.mivorio.dev396765.app388447.extra.TRACK_INDEX", itemId);
                playIntent.putExtra("com.mivorio.dev396765.app388447.extra.PLAYER_TYPE", 3);
                if (currentPlaylist != null)
                {
                  playIntent.putExtra("com.mivorio.dev396765.app388447.extra.PLAYLIST_ID", currentPlaylist.id);
                }
                playIntent.putExtra("com.mivorio.dev396765.app388447.extra.PLAYLIST_MANAGER_PREFIX",
                    Radio72207_PlaylistManager.getPrefix());
                if (title != null && !title.isEmpty())
                {
                  playIntent.putExtra("com.mivorio.dev396765.app388447.extra.TITLE", title);
                }
                Intent loadIntent = Radio72207_PlaylistManager.createLoadIntent(Radio72207.this,
                    "Radio72207_playlist.json");
                // The play intent carries a PendingIntent that reloads the playlist file, along
                // with the list id and manager prefix, so the service can restore the list when it
                // plays the cached file.
                playIntent.putExtra("com.mivorio.dev396765.app388447.extra.PLAYLIST_LOAD_INTENT",
                    PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                PendingIntent playAudio = PendingIntent.getService(this, requestCode, playIntent, 0);

                if (playAudio != null)
                {
                  // The bound cache service gets the play PendingIntent directly; otherwise the
                  // same uri and PendingIntent are sent in a DOWNLOAD intent to AudioCacheService.
                  if (audioCacheService != null)
                  {
                    audioCacheService.startDownload(audioItem.uri, false, true, playAudio);
                  }
                  else
                  {
                    Intent downloadIntent = new Intent("com.mivorio.dev396765.app388447.AudioCache.action.DOWNLOAD",
                        null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev396765.app388447.extra.FROM_URI", audioItem.uri);
                    downloadIntent.putExtra("com.mivorio.dev396765.app388447.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("com.mivorio.dev396765.app388447.extra.AUTOPLAY_INTENT", playAudio);
                    startService(downloadIntent);
                  }

                  getEventPrefix();
                  getActivityTitleForAnalytics();
                  Analytics.logEvent("Radio", "Play", "Radio72207");
                }
                else
                {
                  Toast.makeText(this,
                      com.mivorio.dev396765.app388447.R.string.error_unable_to_start_audio_service,
                      Toast.LENGTH_LONG).show();
                }
              }
            }
            break;
          }
          // Group 12 downloads a non-live, downloadable item without auto-play, through the bound
          // service or a DOWNLOAD intent.
          case 12:
          {
            if (playlist != null)
            {
              AudioItem audioItem = playlist.getItem(itemId);
              if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
              {
                if (audioCacheService == null)
                {
                  Intent downloadIntent = new Intent("com.mivorio.dev396765.app388447.AudioCache.action.DOWNLOAD",
                      null, getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("com.mivorio.dev396765.app388447.extra.FROM_URI", audioItem.uri);
                  downloadIntent.putExtra("com.mivorio.dev396765.app388447.extra.AUTOPLAY", false);
                  startService(downloadIntent);
                }
                else
                {
                  audioCacheService.download(audioItem.uri);
                }
              }
            }
            break;
          }
          // Group 13 cancels the item's download, and only through the bound cache service.
          case 13:
          {
            if (playlist != null && audioCacheService != null)
            {
              AudioItem audioItem = playlist.getItem(itemId);
              if (audioItem != null)
              {
                audioCacheService.cancelDownload(audioItem.uri);
              }
            }
            break;
          }
          // Groups 14 and 15 both play the chosen track.
          case 14:
          case 15:
          {
            playTrack(itemId);
            getEventPrefix();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio72207");
            break;
          }
          // Groups 16 and 17 pause or stop only when the chosen index is the current track of the
          // list the service plays.
          case 16:
          {
            if (audioService != null && playlist != null
                && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)))
            {
              audioService.playerType = 3;
              audioService.setAutoPlay(false);
              startService(new Intent(audioService.getPauseAction(), null, Radio72207.this, audioService.getClass()));
            }
            break;
          }
          case 17:
          {
            if (audioService != null && playlist != null
                && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)))
            {
              audioService.playerType = 3;
              audioService.setAutoPlay(false);
              startService(new Intent(audioService.getStopAction(), null, Radio72207.this, audioService.getClass()));
            }
            break;
          }
          // Group 18 stops playback when the chosen track is the service's current one, sets the
          // track's cache priority to 0 when the cache service is bound, and redraws the rows if
          // anything changed.
          case 18:
          {
            if (audioService != null && playlist != null)
            {
              boolean changed = false;
              if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
              {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                audioService.stopPlayback();
                if (audioCacheService != null)
                {
                  audioCacheService.setItemPriority(playlist.getUri(itemId), 0);
                }
                changed = true;
              }
              else if (audioCacheService != null)
              {
                audioCacheService.setItemPriority(playlist.getUri(itemId), 0);
                changed = true;
              }

              if (changed)
              {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                  adapter.notifyDataSetChanged();
                }
              }
            }
            break;
          }
          // Group 19 deletes the cached file for the item, through the bound service or a DELETE
          // intent.
          case 19:
          {
            if (playlist != null)
            {
              AudioItem audioItem = playlist.getItem(itemId);
              if (audioItem != null)
              {
                if (audioCacheService == null)
                {
                  Intent deleteIntent = new Intent("com.mivorio.dev396765.app388447.AudioCache.action.DELETE",
                      null, getApplicationContext(), AudioCacheService.class);
                  deleteIntent.putExtra("com.mivorio.dev396765.app388447.extra.FROM_URI", audioItem.uri);
                  startService(deleteIntent);
                }
                else
                {
                  audioCacheService.deleteCached(audioItem.uri);
                }
              }
            }
            break;
          }
          default:
          {
            return super.onContextItemSelected(item);
          }
        }
      }
      else if (playlist != null)
      {
        AudioItem audioItem = playlist.getItem(itemId);
        if (audioItem != null)
        {
          // The item is stored before showDialog(3), because onPrepareDialog for that dialog reads
          // it to choose and start the fetch.
          pendingInfoItem = audioItem;
          showDialog(3);
        }
      }
      return true;
    }
    return super.onContextItemSelected(item);
  }

  @Override
  public void onCreate(Bundle bundle)
  {
    // The superclass is expected to set the content view, since the views looked up below come
    // from audio_main.
    super.onCreate(bundle);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(com.mivorio.dev396765.app388447.R.string.Radio72207_activity_title);

    ViewStub stub = (ViewStub) findViewById(com.mivorio.dev396765.app388447.R.id.music_controls);
    if (stub != null)
    {
      // The stub becomes the radio_controls layout; NO_ID keeps the id the layout gives its root,
      // which onToolbarSwatchReady looks up as music_controls.
      stub.setLayoutResource(com.mivorio.dev396765.app388447.R.layout.radio_controls);
      stub.setInflatedId(View.NO_ID);
      if (stub.inflate() == null)
      {
        stub.setVisibility(View.GONE);
      }
    }

    if (playButton == null)
    {
      playButton = (ImageButton) findViewById(com.mivorio.dev396765.app388447.R.id.play);
    }
    if (playButton != null)
    {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null)
    {
      pauseButton = (ImageButton) findViewById(com.mivorio.dev396765.app388447.R.id.pause);
    }
    if (pauseButton != null)
    {
      pauseButton.setOnClickListener(this);
    }
    if (stopButton == null)
    {
      stopButton = (ImageButton) findViewById(com.mivorio.dev396765.app388447.R.id.stop);
    }
    if (stopButton != null)
    {
      stopButton.setOnClickListener(this);
    }

    // The recycler is used without a null check here and elsewhere, so the layout must contain it.
    recyclerView = (RecyclerView) findViewById(com.mivorio.dev396765.app388447.R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (appIndex == -1)
    {
      appIndex = StationNameResolver.getStationIndex(this);
    }

    boolean restoringTrackInfo;
    if (bundle != null)
    {
      // Restores the dialog and refresh state written by onSaveInstanceState; a pending info item
      // also marks the screen as restoring track info.
      restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
      showingTrackInfo = restoringTrackInfo;
      lastBadHtml = bundle.getString("LastBad7Html");
      pendingInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
      if (pendingInfoItem != null)
      {
        restoringTrackInfo = true;
      }
      trackInfoTitle = bundle.getString("TrackInfoTitle");
      trackInfoAlbum = bundle.getString("TrackInfoAlbum");
      trackInfoArtist = bundle.getString("TrackInfoArtist");
      trackInfoYear = bundle.getString("TrackInfoYear");
      trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
      trackInfoDescription = bundle.getString("TrackInfoDescription");
      trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
      statusText = bundle.getString("StatusText");
      if (statusText != null)
      {
        setTrackTitle(statusText);
      }
      startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = bundle.getBoolean("NeedRefreshAction");
      playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      restoringTrackInfo = false;
    }

    Intent intent = getIntent();
    if (intent != null)
    {
      // A missing "AutoPlayTrack" extra gives -1, meaning nothing to auto-play.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayPending = false;

    // No load or expand running in the manager: expandable lists load from the JSON file, and all others are
    // built at once from the resource arrays.
    if (!Radio72207_PlaylistManager.isLoading(this))
    {
      // An expandable list is loaded from its file with a maximum age of 86400000 ms (24 × 60 × 60
      // × 1000), or 0 while track info is showing or being restored. Otherwise the list is built
      // now and shown through refreshList.
      playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev396765.app388447.R.array.Radio72207_track_types,
          com.mivorio.dev396765.app388447.R.array.Radio72207_track_files);
      if (playlistExpandable)
      {
        needRefreshAction = true;
        loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
      }
      else
      {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio72207/radio_playlist_10";
        Playlist.PlaylistExpander tracks = expander.withResources(this,
            com.mivorio.dev396765.app388447.R.array.Radio72207_track_files,
            com.mivorio.dev396765.app388447.R.array.Radio72207_track_titles,
            com.mivorio.dev396765.app388447.R.array.Radio72207_track_descriptions,
            com.mivorio.dev396765.app388447.R.array.Radio72207_track_types);
        tracks.source = Playlist.PlaylistSource.AUTOMATIC;
        tracks.shuffleMode = getPlaylistMode();
        tracks.repeatMode = Playlist.RepeatMode.OFF;
        tracks.ownerClassName = getClass().getName();
        playlist = tracks.build();
        refreshList();
      }
    }
    else
    {
      // A manager load or expand is already running, so its result arrives by broadcast once
      // onStart registers the receiver; a fresh start still works out whether the list is
      // expandable.
      if (bundle == null)
      {
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
            com.mivorio.dev396765.app388447.R.array.Radio72207_track_types,
            com.mivorio.dev396765.app388447.R.array.Radio72207_track_files);
      }
      // An expand in progress shows the refresh animation, deferred until the menu exists if
      // needed.
      if (Radio72207_PlaylistManager.isExpanding(this))
      {
        startRefreshAnimation();
      }
    }

    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadBanner(this, (LinearLayout) findViewById(com.mivorio.dev396765.app388447.R.id.contentAdLayout));

    Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (defaultDisplay != null)
    {
      lastRotation = defaultDisplay.getRotation();
    }

    // -1 selects the theme's toolbar color until onToolbarSwatchReady supplies a tint.
    applyToolbarTint(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;
    // Dialog 2 shows track info around trackInfoView, which is kept so onPrepareDialog and
    // onSaveInstanceState can reach its rows; dialog 3 is the progress dialog shown while info is
    // fetched.
    switch (id)
    {
      case 2:
      {
        trackInfoView = LayoutInflater.from(this).inflate(com.mivorio.dev396765.app388447.R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this)
            .setTitle(com.mivorio.dev396765.app388447.R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
              @Override
              public final void onClick(DialogInterface dialogInterface, int which)
              {
                // Both the OK button and cancel clear the flag so a later recreation does not
                // reopen the dialog.
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener()
            {
              @Override
              public final void onCancel(DialogInterface dialogInterface)
              {
                showingTrackInfo = false;
              }
            })
            .create();
        break;
      }
      case 3:
      {
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(com.mivorio.dev396765.app388447.R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialogInterface)
          {
            // Cancelling the progress dialog cancels the fetch and removes the dialog so its
            // cached instance is rebuilt next time.
            if (trackInfoTask != null)
            {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingInfoItem = null;
              removeDialog(3);
            }
          }
        });
        break;
      }
      default:
      {
        dialog = super.onCreateDialog(id);
        break;
      }
    }
    return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(com.mivorio.dev396765.app388447.R.menu.radio_list_options_menu, menu);

    // The share item is kept and pinned as an action only when showShareAction is set; otherwise
    // it is removed.
    if (showShareAction)
    {
      MenuItem shareItem = menu.findItem(com.mivorio.dev396765.app388447.R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(com.mivorio.dev396765.app388447.R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(com.mivorio.dev396765.app388447.R.id.share);
    }

    // The refresh item exists only for expandable lists; a deferred animation request is replayed
    // here now that the item is known.
    if (needRefreshAction)
    {
      refreshMenuItem = menu.findItem(com.mivorio.dev396765.app388447.R.id.refresh);
      if (startProgressWhenReady)
      {
        startRefreshAnimation();
      }
    }
    else
    {
      refreshMenuItem = null;
      menu.removeItem(com.mivorio.dev396765.app388447.R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdManager.loadBanner(this, (LinearLayout) findViewById(com.mivorio.dev396765.app388447.R.id.contentAdLayout));
  }

  @Override
  public void onDestroy()
  {
    // The fetch is cancelled and the service reference dropped so late callbacks find nothing to
    // update.
    if (trackInfoTask != null)
    {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingInfoItem = null;
    audioService = null;

    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled = true;
    switch (item.getItemId())
    {
      case com.mivorio.dev396765.app388447.R.id.goto_current_track:
      {
        Toast.makeText(this, com.mivorio.dev396765.app388447.R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;
      }
      case com.mivorio.dev396765.app388447.R.id.refresh:
      {
        // The list position is saved first because expanding refills the list and refreshList
        // scrolls back to the saved position.
        saveListPosition();
        expandPlaylist();
        getEventPrefix();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Refresh", "Radio72207");
        Analytics.logEvent("Radio", "Refresh", null);
        break;
      }
      case com.mivorio.dev396765.app388447.R.id.repeat_mode_all:
      {
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        }
        else
        {
          handled = false;
        }
        break;
      }
      case com.mivorio.dev396765.app388447.R.id.repeat_mode_off:
      {
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        }
        else
        {
          handled = false;
        }
        break;
      }
      case com.mivorio.dev396765.app388447.R.id.repeat_mode_single:
      {
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        }
        else
        {
          handled = false;
        }
        break;
      }
      case com.mivorio.dev396765.app388447.R.id.share:
      {
        String textToShare = "";
        // Share text prefers the service's now-playing text unless it is the no_track string, then
        // adds the uri for a web link. Without a current service track it uses our list's current
        // item, and finally the station name.
        if (audioService != null && audioService.hasCurrentTrack())
        {
          String currentTitle = audioService.getNowPlayingText();
          if (currentTitle != null && currentTitle.length() > 0
              && !currentTitle.equals(getString(com.mivorio.dev396765.app388447.R.string.no_track)))
          {
            textToShare = getString(com.mivorio.dev396765.app388447.R.string.listening_to, currentTitle);
          }

          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.isWebLink())
          {
            if (textToShare.length() > 0)
            {
              textToShare += " ";
            }
            textToShare += currentItem.uri;
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1)
        {
          textToShare = buildNowPlayingText(playlist.getCurrentItem());
        }

        if (textToShare.length() == 0)
        {
          textToShare = getString(com.mivorio.dev396765.app388447.R.string.listening_to,
              StationNameResolver.getStationName(this, appIndex));
        }
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
        startActivity(sendIntent);
        break;
      }
      case com.mivorio.dev396765.app388447.R.id.shuffle_mode_off:
      {
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      }
      case com.mivorio.dev396765.app388447.R.id.shuffle_mode_on:
      {
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      }
      case com.mivorio.dev396765.app388447.R.id.stop:
      {
        if (audioService != null)
        {
          Intent stopIntent = new Intent(audioService.getStopAction(), null,
              Radio72207.this, audioService.getClass());
          startService(stopIntent);
        }
        break;
      }
      default:
      {
        handled = false;
        break;
      }
    }

    if (!handled)
    {
      handled = super.onOptionsItemSelected(item);
    }

    return handled;
  }

  @Override
  public void onPause()
  {
    super.onPause();
    // Saves the first visible row so refreshList can scroll back to it.
    saveListPosition();
    retainingInstance = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    switch (id)
    {
      case 2:
      {
        // Each row, artist, album, year, stream info and description, is shown only when its text
        // is non-empty; fillTrackInfo blanks artist, album and year, so those rows are hidden for
        // info filled there.
        if (showingTrackInfo && trackInfoView != null)
        {
          TextView titleView = (TextView) trackInfoView.findViewById(com.mivorio.dev396765.app388447.R.id.title_text);
          if (titleView != null)
          {
            // An empty or null title falls back to the track_has_no_title string.
            titleView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
                ? trackInfoTitle : getString(com.mivorio.dev396765.app388447.R.string.track_has_no_title));
          }

          View heading = trackInfoView.findViewById(com.mivorio.dev396765.app388447.R.id.artist_heading);
          View line = trackInfoView.findViewById(com.mivorio.dev396765.app388447.R.id.artist_line);
          TextView text = (TextView) trackInfoView.findViewById(com.mivorio.dev396765.app388447.R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0)
          {
            if (heading != null)
            {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null)
            {
              line.setVisibility(View.VISIBLE);
            }
            if (text != null)
            {
              text.setText(trackInfoArtist);
              text.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (heading != null)
            {
              heading.setVisibility(View.GONE);
            }
            if (line != null)
            {
              line.setVisibility(View.GONE);
            }
            if (text != null)
            {
              text.setVisibility(View.GONE);
            }
          }

          heading = trackInfoView.findViewById(com.mivorio.dev396765.app388447.R.id.album_heading);
          line = trackInfoView.findViewById(com.mivorio.dev396765.app388447.R.id.album_line);
          text = (TextView) trackInfoView.findViewById(com.mivorio.dev396765.app388447.R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
          {
            if (heading != null)
            {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null)
            {
              line.setVisibility(View.VISIBLE);
            }
            if (text != null)
            {
              text.setText(trackInfoAlbum);
              text.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (heading != null)
            {
              heading.setVisibility(View.GONE);
            }
            if (line != null)
            {
              line.setVisibility(View.GONE);
            }
            if (text != null)
            {
              text.setVisibility(View.GONE);
            }
          }

          heading = trackInfoView.findViewById(com.mivorio.dev396765.app388447.R.id.year_heading);
          line = trackInfoView.findViewById(com.mivorio.dev396765.app388447.R.id.year_line);
          text = (TextView) trackInfoView.findViewById(com.mivorio.dev396765.app388447.R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0)
          {
            if (heading != null)
            {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null)
            {
              line.setVisibility(View.VISIBLE);
            }
            if (text != null)
            {
              text.setText(trackInfoYear);
              text.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (heading != null)
            {
              heading.setVisibility(View.GONE);
            }
            if (line != null)
            {
              line.setVisibility(View.GONE);
            }
            if (text != null)
            {
              text.setVisibility(View.GONE);
            }
          }

          heading = trackInfoView.findViewById(com.mivorio.dev396765.app388447.R.id.shoutcast_heading);
          line = trackInfoView.findViewById(com.mivorio.dev396765.app388447.R.id.shoutcast_line);
          text = (TextView) trackInfoView.findViewById(com.mivorio.dev396765.app388447.R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
          {
            if (heading != null)
            {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null)
            {
              line.setVisibility(View.VISIBLE);
            }
            if (text != null)
            {
              text.setText(trackInfoShoutcast);
              text.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (heading != null)
            {
              heading.setVisibility(View.GONE);
            }
            if (line != null)
            {
              line.setVisibility(View.GONE);
            }
            if (text != null)
            {
              text.setVisibility(View.GONE);
            }
          }

          heading = trackInfoView.findViewById(com.mivorio.dev396765.app388447.R.id.description_heading);
          line = trackInfoView.findViewById(com.mivorio.dev396765.app388447.R.id.description_line);
          text = (TextView) trackInfoView.findViewById(com.mivorio.dev396765.app388447.R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0)
          {
            if (heading != null)
            {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null)
            {
              line.setVisibility(View.VISIBLE);
            }
            if (text != null)
            {
              text.setText(trackInfoDescription);
              text.setVisibility(View.VISIBLE);

              final ScrollView scrollView
                  = (ScrollView) trackInfoView.findViewById(com.mivorio.dev396765.app388447.R.id.scrollview);

              if (scrollView != null)
              {
                // restore the scroll position once the layout is done
                scrollView.post(new Runnable()
                {
                  // Posted so the scroll runs after layout has measured the restored text;
                  // scrolling earlier would clamp to a shorter view.
                  @Override
                  public final void run()
                  {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          }
          else
          {
            if (heading != null)
            {
              heading.setVisibility(View.GONE);
            }
            if (line != null)
            {
              line.setVisibility(View.GONE);
            }
            if (text != null)
            {
              text.setVisibility(View.GONE);
            }
          }
        }
        break;
      }
      case 3:
      {
        // Runs each time the progress dialog is shown and picks a fetcher: live streams go to
        // RemoteTrackInfoTask unless the uri matches the last bad one, assets are read through a
        // file descriptor, and other items go to HtmlFetchTask.
        final AudioItem infoItem = pendingInfoItem;
        if (infoItem != null)
        {
          if (infoItem.type.isLiveStream())
          {
            // first make sure this url isn't one we already know is bad
            if (differsFromLastBad(infoItem.uri))
            {
              pendingInfoItem = infoItem;
              // A callback object is built from this activity and the item for the remote task.
              Downloader.DownloadListener callback = new Radio72207$15(this, infoItem);
              RemoteTrackInfoTask shoutcastTask = new RemoteTrackInfoTask(callback);
              trackInfoTask = shoutcastTask;
              shoutcastTask.execute(new String[]{infoItem.uri});
              return;
            }
            // A stream known to be bad skips the network and shows empty info at once.
            showTrackInfo(infoItem, TrackInfo.empty());
            return;
          }

          pendingInfoItem = infoItem;
          MetadataCallback callback = new Radio72207$16(this, infoItem);

          if (infoItem.isAsset())
          {
            // read the info from the asset file itself
            AssetInfoTask assetTask = new AssetInfoTask(callback);
            trackInfoTask = assetTask;
            try
            {
              String fileName = infoItem.uri;
              String folder = playlist != null ? playlist.folder : null;
              // Example: folder "f" and uri "a.mp3" give "f/a.mp3"; a null or empty folder uses
              // the uri alone.
              String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
              assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
              return;
            }
            catch (IOException e)
            {
              e.printStackTrace();

              // When the asset cannot be opened, the task state is cleared and the info dialog
              // shows only the item's title and description.
              trackInfoTask = null;
              // The task fields are cleared before posting, so a later cancel of the progress
              // dialog finds no task to cancel.
              pendingInfoItem = null;

              if (mainHandler != null)
              {
                mainHandler.post(new Radio72207$17(this, infoItem));
              }
              return;
            }
          }

          HtmlFetchTask htmlTask = new HtmlFetchTask(callback);
          trackInfoTask = htmlTask;
          htmlTask.execute(new String[]{infoItem.uri});
          return;
        }

        // Without a pending item nothing can be fetched, so the progress dialog gives way to a
        // message.
        if (mainHandler != null)
        {
          // The posted object is built from this activity alone, since there is no item to report
          // on.
          mainHandler.post(new Radio72207$18(this));
        }
        Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
        break;
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // The request codes are the sound action values; a grant sets the stored track as that type of
    // sound, and a denial or an empty result array does nothing.
    switch (requestCode)
    {
      case ACTION_SET_RINGTONE:
      {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setRingtoneFromItem(pendingItemId, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case ACTION_SET_NOTIFICATION:
      {
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setRingtoneFromItem(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case ACTION_SET_ALARM:
      {
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setRingtoneFromItem(pendingItemId, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default:
      {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
      }
    }

    // The pending request is cleared for every code, including those passed to the superclass.
    permissionRequestCode = -1;
    pendingItemId = -1;
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();

    // Only expandable lists react: EXPANDED status runs a new expand, SAVED reloads the file with
    // a 24-hour maximum age, and any other status does nothing.
    if (playlistExpandable)
    {
      AdManager.resume();

      PlaylistStatus status = Radio72207_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED)
      {
        loadPlaylist(1000L * 60L * 60L * 24L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle bundle)
  {
    super.onRestoreInstanceState(bundle);
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle bundle)
  {
    super.onSaveInstanceState(bundle);

    // Keys here must match those read in onCreate; the scroll offset is read live from the dialog
    // view so it reflects where the user left it.
    if (pendingInfoItem != null)
    {
      bundle.putParcelable("GettingTrackInfo", pendingInfoItem);
    }
    bundle.putString("LastBad7Html", lastBadHtml);
    bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null)
    {
      View scrollView = trackInfoView.findViewById(com.mivorio.dev396765.app388447.R.id.scrollview);
      if (scrollView != null)
      {
        trackInfoScrollY = scrollView.getScrollY();
        bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    bundle.putString("TrackInfoTitle", trackInfoTitle);
    bundle.putString("TrackInfoAlbum", trackInfoAlbum);
    bundle.putString("TrackInfoArtist", trackInfoArtist);
    bundle.putString("TrackInfoYear", trackInfoYear);
    bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
    bundle.putString("TrackInfoDescription", trackInfoDescription);

    bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    bundle.putBoolean("NeedRefreshAction", needRefreshAction);
    bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
    bundle.putString("StatusText", statusText);
  }

  @Override
  public void onStart()
  {
    super.onStart();

    // playbackMode might have changed in our preferences
    playbackMode = PodcastPreferences.getPlayerMode(this);

    // Binds the audio and cache services once per start; bindRequested blocks a repeat while the
    // audio bind is still pending, and onStop clears it after unbinding.
    if (!serviceBound && !bindRequested)
    {
      bindRequested = true;

      Intent audioIntent = new Intent("com.mivorio.dev396765.app388447.audio.action.START", null, Radio72207.this,
          AudioService.class);
      // The start intent carries the same player type value used by the play requests.
      audioIntent.putExtra("com.mivorio.dev396765.app388447.extra.PLAYER_TYPE", 3);
      bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // Three local receivers are registered here, each only when not yet registered, and onStop
    // unregisters all three.
    if (audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app388447.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev396765.app388447.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev396765.app388447.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev396765.app388447.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev396765.app388447.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
      {
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }

    if (ringtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app388447.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev396765.app388447.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null)
      {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }

    if (playlistManagerReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app388447.Radio72207.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev396765.app388447.Radio72207.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev396765.app388447.Radio72207.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev396765.app388447.Radio72207.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev396765.app388447.Radio72207.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null)
      {
        broadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }

    // Refreshes the controls when the service is already bound; on a first start it does nothing
    // until the connection arrives.
    updatePlaybackState();
  }

  @Override
  public void onStop()
  {
    super.onStop();
    // Stops the blink so the timer does not run while the activity is hidden.
    if (titleBlinker != null)
    {
      titleBlinker.stop();
    }

    // An expandable list is written back unless the manager is already saving.
    if (playlistExpandable && !Radio72207_PlaylistManager.isSaving(this))
    {
      savePlaylist();
    }

    if (cacheTask != null)
    {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    // unbind music service
    if (serviceBound)
    {
      // Unbinding and both flag resets happen together, so the next onStart binds again.
      unbindService(audioConnection);
      serviceBound = false;
      bindRequested = false;
    }

    if (audioCacheBound)
    {
      unbindService(cacheConnection);
      audioCacheBound = false;
    }

    // Unregister our receivers
    if (audioServiceReceiver != null)
    {
      // Unregistering pairs with onStart; nulling the fields lets onStart register fresh
      // receivers.
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (ringtoneReceiver != null)
    {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistManagerReceiver != null)
    {
      broadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // clear references to views so we'll know we're not updating them
    trackTitleView = null;
    // Dropping the views forces the next updatePlaybackState to look them up and write the title
    // again.
    seekBar = null;

    stopRefreshAnimation();
  }

  @Override
  protected void onToolbarSwatchReady(int toolbarBackgroundColor, int tint)
  {
    // -1 means no background color is supplied, so the control strip keeps its current color while
    // the tint still goes to applyToolbarTint.
    if (toolbarBackgroundColor != -1)
    {
      toolbarColor = toolbarBackgroundColor;

      LinearLayout musicControls = (LinearLayout) findViewById(com.mivorio.dev396765.app388447.R.id.music_controls);
      if (musicControls != null)
      {
        musicControls.setBackgroundColor(toolbarColor);
      }
    }

    applyToolbarTint(tint);
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  protected void setContentView()
  {
    // The layout named here is the one onCreate searches for the controls stub and the recycler.
    setContentView(com.mivorio.dev396765.app388447.R.layout.audio_main);
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.mivorio.dev396765.app388447.SetRingtoneService.RINGTONE_SET".equals(action))
      {
        "com.mivorio.dev396765.app388447.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      // Loaded and expanded lists both get the saved repeat and shuffle modes, are aligned with
      // the service, and are shown. The service gets the list only when it exists and holds no
      // list or a matching one.
      boolean pushToService = true;
      if ("com.mivorio.dev396765.app388447.Radio72207.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // only hand the playlist to a service that is idle or already playing this list
        if (audioService == null
            || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
        {
          pushToService = false;
        }

        // Modes are read before the list is replaced, so getPlaylistMode falls back to the old
        // list's mode if nothing is stored.
        Playlist.RepeatMode mode = getSavedRepeatMode();
        Playlist.ShuffleMode shuffle = getPlaylistMode();
        Playlist loaded = Radio72207_PlaylistManager.getCurrentPlaylist();
        if (loaded != null)
        {
          playlist = loaded;
          playlist.repeatMode = mode;
          playlist.shuffleMode = shuffle;
          syncWithServicePlaylist(playlist);
          refreshList();
          // The loaded list is saved again so the file matches the applied modes.
          savePlaylist();

          // pushToService is false whenever audioService is null, so the calls below do not run
          // without a service.
          if (pushToService)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }

          updatePlaybackState();

          if (audioService != null && isServiceOnPlaylist()
              && audioService.getState() == AudioService.PlaybackState.Paused)
          {
            startTimeBlink();
          }
        }
        return;
      }

      if ("com.mivorio.dev396765.app388447.Radio72207.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // No usable file: the list is rebuilt from resources, which answers later with
        // PLAYLIST_EXPANDED.
        expandPlaylist();
        return;
      }

      if ("com.mivorio.dev396765.app388447.Radio72207.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        if (audioService == null
            || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
        {
          pushToService = false;
        }

        Playlist.RepeatMode mode = getSavedRepeatMode();
        Playlist.ShuffleMode shuffle = getPlaylistMode();
        Playlist expanded = Radio72207_PlaylistManager.getCurrentPlaylist();
        if (expanded != null)
        {
          playlist = expanded;
          playlist.repeatMode = mode;
          playlist.shuffleMode = shuffle;
          syncWithServicePlaylist(playlist);
          refreshList();

          if (pushToService)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }

        // The refresh animation ends whether or not an expanded list was found.
        stopRefreshAnimation();
        return;
      }

      if (!"com.mivorio.dev396765.app388447.Radio72207.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.mivorio.dev396765.app388447.Radio72207.PlaylistManager.broadcast.ERROR".equals(action))
      {
        // Only an ERROR broadcast reaches this block; valueOf needs a PlaylistStatus constant
        // name, and ERROR_EXPANDING ends the refresh animation.
        String statusName = intent.getStringExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.STATUS");
        if (statusName != null)
        {
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status)
          {
            case ERROR_EXPANDING:
            {
              stopRefreshAnimation();
              break;
            }
            default:
            {
              break;
            }
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }

  /**
   * Broadcast receiver to handle audio broadcasts
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      // Broadcasts about a list other than ours are dropped, so another screen's playback does not
      // change these controls.
      if (!isServiceOnPlaylist())
      {
        // service isn't playing our current list
        return;
      }

      if ("com.mivorio.dev396765.app388447.broadcast.STATE_CHANGED".equals(action))
      {
        String stateString = intent.getStringExtra("com.mivorio.dev396765.app388447.extra.STATE");
        intent.getIntExtra("com.mivorio.dev396765.app388447.extra.PLAYER_TYPE", 0);
        // Each state sets the title, buttons, blink and time to match; every handled state then
        // redraws the list rows.
        switch (AudioService.PlaybackState.valueOf(stateString))
        {
          case Preparing:
          {
            if (audioService != null)
            {
              setTrackTitle(audioService.getNowPlayingText());
            }
            // Preparing shows pause and resets progress to 0 before any position arrives.
            updatePlayPauseButtons(true);
            stopTimeBlink();

            if (seekBar != null)
            {
              seekBar.setProgress(0);
            }

            setTimeText("0:00");
            break;
          }
          case Stopped:
          {
            resetProgress();
            updatePlayPauseButtons(false);
            stopTimeBlink();

            // Stopped blanks the title unless it already shows the no_track text.
            if (statusText != null && !statusText.equals(getString(com.mivorio.dev396765.app388447.R.string.no_track)))
            {
              setTrackTitle("");
            }
            break;
          }
          case Playing:
          {
            updatePlaybackState();
            updatePlayPauseButtons(true);
            stopTimeBlink();
            break;
          }
          case Paused:
          {
            updatePlayPauseButtons(false);
            startTimeBlink();
            break;
          }
          default:
          {
            break;
          }
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
        return;
      }

      if ("com.mivorio.dev396765.app388447.broadcast.POSITION_CHANGED".equals(action))
      {
        if (seekBar != null)
        {
          // A missing position extra is treated as 0.
          int position = intent.getIntExtra("com.mivorio.dev396765.app388447.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setTimeText(TimeFormatter.format(position));
          return;
        }

        // no seek bar; still update the numbers
        int position = intent.getIntExtra("com.mivorio.dev396765.app388447.extra.SEEK_POSITION", 0);
        setTimeText(TimeFormatter.format(position));
        return;
      }

      if ("com.mivorio.dev396765.app388447.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String nowPlaying = intent.getStringExtra("com.mivorio.dev396765.app388447.extra.NOW_PLAYING_TEXT");
        // An empty text becomes the no_track string; a real text is blanked while the service is
        // stopped, unless the title already shows no_track.
        if (nowPlaying != null && nowPlaying.length() != 0)
        {
          // keep the title blank while playback is stopped
          if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
              && statusText != null
              && !statusText.equals(getString(com.mivorio.dev396765.app388447.R.string.no_track)))
          {
            nowPlaying = "";
          }
        }
        else
        {
          nowPlaying = getString(com.mivorio.dev396765.app388447.R.string.no_track);
        }
        setTrackTitle(nowPlaying);
        return;
      }

      if (!"com.mivorio.dev396765.app388447.broadcast.TRACK_CHANGED".equals(action)
          && "com.mivorio.dev396765.app388447.broadcast.ERROR".equals(action))
      {
        // Only ERROR broadcasts reach this block, and their message replaces the title.
        String message = intent.getStringExtra("com.mivorio.dev396765.app388447.extra.ERROR_MESSAGE");
        if (message != null)
        {
          setTrackTitle(message);
        }
      }
    }
  }

  /**
   * Brings the cache state of every playlist item in line with the files on disk and
   * with what the audio service is currently playing.
   */
  final class CacheSyncTask extends AsyncTask<Object, Void, Object>
  {
    /**
     * Set before execute; doInBackground reads the playlist and both services through it on a
     * background thread.
     */
    Radio72207 activity;

    @Override
    protected final Object doInBackground(Object[] params)
    {
      // Nothing is checked unless the playlist and the cache service both exist; cacheChanged then
      // reports whether any item state was touched.
      Playlist playlist = activity.playlist;
      boolean cacheChanged = false;
      if (playlist != null && activity.audioCacheService != null)
      {
        // Queued items are downloaded only while NetworkState reports a connection.
        boolean downloadAllowed = NetworkState.isConnected();

        if (activity.audioService != null)
        {
          boolean playlistIsCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // When the service is on another list, a placeholder item stands in for the current one,
          // and the current-item updates below are skipped through playlistIsCurrent.
          AudioItem currentItem = playlistIsCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          cacheChanged = false;
          // The loop checks isCancelled before each item so onStop's cancel ends it early.
          for (int i = 0; i < count && !isCancelled(); i++)
          {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null)
            {
              String uri = item.uri;
              boolean isCurrentItem = item.isSameItem(currentItem);
              if (activity.audioCacheService.isComplete(uri))
              {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                // For completed items the flag is cleared when a pinned entry's file is gone; an
                // unpinned DOWNLOADED entry gets the flag if its file exists, or is reset to NONE
                // if not.
                if (cacheItem.pinned)
                {
                  if (!activity.isCachedFileValid(cacheItem.fileName))
                  {
                    activity.audioCacheService.setItemFlag(uri, false);
                    cacheChanged = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  if (activity.isCachedFileValid(cacheItem.fileName))
                  {
                    activity.audioCacheService.setItemFlag(uri, true);
                  }
                  else
                  {
                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                  cacheChanged = true;
                }

                // The status read here comes from the cache item fetched above, before any of the
                // changes just made.
                CacheItem.CacheState cacheStatus = cacheItem.state;
                if (downloadAllowed && cacheStatus == CacheItem.CacheState.QUEUED)
                {
                  if (item.isDownloadable() && !item.type.isLiveStream())
                  {
                    activity.audioCacheService.download(item.uri);
                  }
                }
                else if ((cacheStatus == CacheItem.CacheState.PLAYING || cacheStatus == CacheItem.CacheState.STREAMING)
                    && (!playlistIsCurrent || !isCurrentItem))
                {
                  activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                  cacheChanged = true;
                }
              }

              // The service's current item gets STREAMING or PLAYING while playing, or PAUSED
              // while paused, whether or not it is complete in the cache.
              if (playlistIsCurrent && isCurrentItem)
              {
                if (activity.audioService.isPlaying())
                {
                  if (activity.audioService.isStreaming())
                  {
                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                  }
                  else
                  {
                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                  }
                  cacheChanged = true;
                }
                else if (activity.audioService.isPaused())
                {
                  activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                  cacheChanged = true;
                }
              }
            }
          }
        }
        else
        {
          // Without an audio service only the file checks run: a pinned item whose file still
          // exists, or an unpinned item that is not DOWNLOADED, is left as it is.
          int count = activity.playlist.size();
          cacheChanged = false;
          for (int i = 0; i < count && !isCancelled(); i++)
          {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null)
            {
              String uri = item.uri;
              if (activity.audioCacheService.isComplete(uri))
              {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                if (cacheItem.pinned)
                {
                  if (activity.isCachedFileValid(cacheItem.fileName))
                  {
                    continue;
                  }
                  activity.audioCacheService.setItemFlag(uri, false);
                }
                else
                {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                  {
                    continue;
                  }
                  if (activity.isCachedFileValid(cacheItem.fileName))
                  {
                    activity.audioCacheService.setItemFlag(uri, true);
                  }
                  else
                  {
                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                }
                cacheChanged = true;
              }
            }
          }
        }
      }
      else if (activity.playlist != null)
      {
        AudioCacheService cacheService = activity.audioCacheService;
      }

      return cacheChanged;
    }

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Object result)
    {
      // The Boolean returned by doInBackground; the rows are redrawn only when something changed,
      // the task was not cancelled and the recycler exists.
      Boolean changed = (Boolean) result;
      if (!isCancelled() && changed && activity.recyclerView != null)
      {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
