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
import android.support.v4.view.MenuItemCompat;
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

/**
 * Serves as the click listener for the play, pause and stop buttons, and through updateAdapter as
 * the track-click and context-menu listener handed to TrackListAdapter, so row taps arrive in
 * onTrackClick and onCreateTrackContextMenu.
 */
public class Radio72206 extends MivorioActivity implements View.OnClickListener,
        TrackListAdapter.TrackClickListener, TrackListAdapter.ContextMenuListener {

    private static boolean isFirstLaunch = true;
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * with the key "material".
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Keys for the instance-state bundle written in onSaveInstanceState and read back in onCreate;
     * LIST_INDEX, PLAYER_STATE and CURRENT_TRACK go instead to the activity's own preferences in
     * saveScrollPosition, and AUTOPLAY_TRACK and FROM_NOTIFICATION are read as extras of the
     * launching intent.
     */
    private static final String LIST_INDEX = "listIndex";
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";
    private static final String AUTOPLAY_TRACK = "AutoPlayTrack";
    private static final String FROM_NOTIFICATION = "fromNotification";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_ITEM = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String DIALOG_SCROLL_Y = "TrackInfoScrollY";
    private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";

    /**
     * Name of the shared preferences file that holds the shuffle and repeat modes under
     * PLAYLIST_MODE and REPEAT_MODE, stored as enum names and read back with valueOf; it is
     * separate from the getPreferences file used for the scroll position.
     */
    private static final String SETTINGS_GROUP = "com.mivorio.dev396765.app388447.AudioActivity";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Context-menu group ids: each menu entry carries its action in the group id and the track
     * index in the item id, and onContextItemSelected switches on the group, so these values must
     * stay distinct from each other and from the request codes 1 to 3, which also serve as groups.
     */
    private static final int MENU_SHARE = 4;
    private static final int MENU_TRACK_INFO = 6;

    /**
     * Further group ids that onContextItemSelected handles for cache downloads and for playback
     * control of the chosen row.
     */
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_PLAY_NOW = 14;
    private static final int MENU_PLAY_TRACK = 15;
    private static final int MENU_PAUSE_PLAYBACK = 16;
    private static final int MENU_STOP_PLAYBACK = 17;
    private static final int MENU_DISCARD_FROM_CACHE = 18;
    private static final int MENU_DELETE_DOWNLOAD = 19;

    /**
     * Ids passed to showDialog and removeDialog; onCreateDialog builds the dialog for each id, and
     * onPrepareDialog fills it or starts work for it every time it is shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * The first three codes serve both as runtime-permission request codes and as context-menu
     * group ids for the three sound types; SETTINGS_REQUEST_CODE marks the return from the system
     * write-settings screen in onActivityResult.
     */
    private static final int RINGTONE_REQUEST_CODE = 1;
    private static final int NOTIFICATION_REQUEST_CODE = 2;
    private static final int ALARM_REQUEST_CODE = 3;
    private static final int SETTINGS_REQUEST_CODE = 50;

    /**
     * Stays at -1 until onCreate fills it from StationNameResolver.getStationIndex; it is passed
     * back to StationNameResolver.getStationName to build fallback share text.
     */
    int themeColor = -1;
    private int swatchColor;

    /**
     * The ringtone action that waits on a permission answer, held as a request code and a playlist
     * index; -1 in either means nothing is pending, and each completion, refusal or cancel path
     * puts both back to -1.
     */
    private int permissionRequestCode = -1;
    private int permissionItemIndex = -1;

    /**
     * Last text passed to setTrackTitle; it survives recreation through the bundle and is compared
     * with the no_track string before the title is blanked on stop.
     */
    private String statusText;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerMode playerType = PlayerMode.STREAM;

    /**
     * Each receiver reference is non-null only while the receiver is registered, from onStart to
     * onStop; the null checks in onStart rely on this to avoid registering twice.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * One Toast is kept and its text replaced, so a new message from showToast takes over from the
     * one already showing.
     */
    private Toast toast = null;

    /**
     * Tint for the control icons and text; applyToolbarColors replaces it with the toolbar theme's
     * primary color or with the swatch's body text color.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = primaryColor;

    /**
     * True when the playlist manager loads and expands the playlist, instead of the playlist being
     * built directly from resources; it decides whether onRestart reloads and whether onStop
     * saves.
     */
    private boolean playlistExpandable;
    /**
     * Whether the options menu keeps the refresh item; onCreateOptionsMenu removes the item
     * otherwise.
     */
    private boolean needRefreshAction;
    /**
     * Set when the refresh animation is requested before the options menu exists, so
     * onCreateOptionsMenu can start it once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;
    /**
     * When true, the next updateAdapter or service connection starts track 0; onCreate resets it
     * to false, and both consumers clear it after acting.
     */
    private boolean needsPlaylistRefresh;
    /**
     * True while the track info dialog is open; it is saved in the bundle so the dialog content
     * survives recreation, and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * serviceBound follows the audio connection callbacks. bindRequested is set as soon as
     * bindService is called, so onStart and playTrack do not bind again before the connection
     * arrives, and onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Switches for the context-menu entries; the ringtone entry also needs telephony, and
     * onContextItemSelected checks the same switch again before acting.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareInMenu = true;

    /**
     * Flipped on every blink tick, so the time label alternates between visible and invisible, one
     * state per tick.
     */
    private boolean timeVisibleToggle = false;

    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the activity; showTrackInfo and onPrepareDialog use it to touch dialogs from task
     * callbacks.
     */
    private final Handler handler = new Handler();

    private Playlist playlist;

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Set from the binder when the audio connection comes up and cleared in onDestroy; nearly
     * every playback path checks it for null first.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Cleared when the cache connection drops.
     */
    private TrackInfoTask loader;
    /**
     * Cache reconciliation task, started on each cache connection and cancelled in onStop.
     */
    private Radio72206.CacheSyncTask cacheTask;
    private boolean cacheBound;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Track index from the AUTOPLAY_TRACK intent extra, with -1 meaning none; the service
     * connection or updateAdapter plays it once and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog; onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * Text for the sections of the track info dialog, set by showTrackInfo or restored from the
     * bundle; a null or empty value hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched. Its presence in the saved bundle makes onCreate
     * treat the dialogs as being recreated.
     */
    AudioItem trackInfoItem;
    /**
     * The running fetch task, kept so that the progress dialog's cancel handler and onDestroy can
     * cancel it.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * Uri compared by isNewBadHtml; while a live stream's uri equals it, onPrepareDialog skips the
     * remote query and shows empty info. It is saved in the bundle, and volatile makes a write on
     * one thread visible to the others.
     */
    volatile String lastBadHtml;

    /**
     * Connection for AudioService: on connect it shows the service's state, then reconciles
     * playlists and runs any pending auto-play; on disconnect it only clears serviceBound.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder holds the service behind serviceRef, so get() may return null; the checks
            // on audioService below cover that case.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Runs before the playlist reconciliation so the controls show whatever the service is
            // already doing.
            updatePlaybackState();

            // A service paused on this playlist restarts the time blink that onStop halted.
            if ((audioService != null) && isPlaylistPlaying()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if ((playlist == null) || (audioService == null)) {
                return;
            }

            Playlist servicePlaylist = audioService.getPlaylist();

            // A service with no playlist, or an empty one, takes this screen's playlist, without
            // auto-play.
            if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
            } else {
                // When the service already holds the same playlist, the screen adopts the
                // service's instance so both share one current index and playback state, and the
                // adapter is pointed at it; a different playlist in the service is left alone.
                if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
            }

            // A pending auto-play track takes precedence over the refresh request; both flags are
            // cleared so the start happens once per request.
            if (autoPlayTrack >= 0) {
                playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                needsPlaylistRefresh = false;
            } else if (needsPlaylistRefresh) {
                playTrack(0);
                needsPlaylistRefresh = false;
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The cache service is pointed at its data file, and this screen's cache file is
            // preloaded, before the sync task reads any cache records.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.preloadFile("Radio72206_cache.dat");
            // owner is set before execute because doInBackground reaches the activity's playlist
            // and services through it; onStop cancels this task.
            cacheTask = new CacheSyncTask();
            cacheTask.owner = Radio72206.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            loader = null;
        }
    };

    /**
     * Blinks the current time label while playback is paused; it starts on pause and stops on
     * stop, preparing, playing or onStop, and those paths also force the label visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisibleToggle ? View.VISIBLE : View.INVISIBLE);
                timeVisibleToggle = !timeVisibleToggle;
            }
        }
    });

    /**
     * Refreshes the seek bar and time label from the service position and reposts itself every
     * 1000 ms only while the service reports playing, so the loop ends by itself after pause or
     * stop; a position of -1 shows as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // The seek bar is the posting target when it is cached, and the time label
                    // otherwise.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share line for one item: the title with any album, artist and year in
     * parentheses, joined by commas, or the bare uri when the title is empty. For the title Drive,
     * no album, the artist Ann and the year 1999 the text is Drive (Ann, 1999); a title with no
     * details gives just Drive. The result always goes through the listening_to format, even for a
     * null item, where the inserted text is empty.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlaying = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if ((title == null) || (title.length() <= 0)) {
                String url = audioItem.uri;
                if ((url != null) && (url.length() > 0)) {
                    nowPlaying = audioItem.uri;
                }
            } else {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {
                    nowPlaying = title + " (";
                    if (hasAlbum) {
                        nowPlaying += album;
                        if (hasArtist) {
                            nowPlaying += ", " + artist;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasArtist) {
                        nowPlaying += artist;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                } else {
                    nowPlaying = title;
                }

                // Web-link items also get their uri after a space; this step runs only on the
                // titled branch, since an untitled item already shows its uri.
                if (audioItem.isWebLink()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Runs a sound assignment once external-storage write permission is held, or asks for that
     * permission. The pending code and index are stored first because the answer arrives later in
     * onRequestPermissionsResult, which reads permissionItemIndex to know which row to use.
     */
    private void setRingtoneWithPermission(int requestCode, int itemIndex) {
        // Check whether we have the system permission to write the audio file.
        permissionRequestCode = requestCode;
        permissionItemIndex = itemIndex;
        int permission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before asking for it.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, int which) {
                                // Both dialog buttons reach this listener through
                                // showConfirmDialog, so which tells OK apart from Cancel.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The user agreed; ask the system for the permission.
                                        ActivityCompat.requestPermissions(Radio72206.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    // Any button other than OK, Cancel included, drops the pending
                                    // action.
                                    default:
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequestCode = -1;
                                        permissionItemIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionItemIndex = -1;
                            }
                        });
                return;
            } else {
                // Ask the system for the permission directly.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
                return;
            }
        } else {
            // We have the system permission so do whatever is needed.
            switch (requestCode) {
                case RINGTONE_REQUEST_CODE:
                    setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_REQUEST_CODE:
                    setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_REQUEST_CODE:
                    setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Either the action has run or the code was not one of the three sound types; in both
            // cases nothing stays pending.
            permissionRequestCode = -1;
            permissionItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file. The answer comes back as
     * a PLAYLIST_LOADED broadcast, or as PLAYLIST_NOT_LOADED, on which PlaylistManagerReceiver
     * expands the playlist from resources instead.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev396765.app388447.Radio72206.PlaylistManager.action.LOAD", null, this,
                Radio72206_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.FILENAME", "Radio72206_playlist.json");
        // Callers pass 86400000, which is 24 hours in milliseconds, or 0 from onCreate while a
        // track info dialog is shown or being recreated.
        intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Shows the track info dialog for a finished fetch. The task and item references are cleared
     * at once on the calling thread, and the dialog work is posted to the handler so removeDialog
     * and showDialog run on the activity's thread.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // TrackInfo.empty() is compared by reference, so only that shared instance
                    // counts as no data; any other TrackInfo object is treated as valid.
                    boolean validInfo = (info != null) && (info != TrackInfo.empty());
                    String shoutcast = "";
                    if (validInfo) {
                        String eol = System.getProperty("line.separator");
                        // A non-empty song title goes under the item title after two line
                        // separators: the item title, a blank line, then the song.
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + eol + eol + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines of stream statistics: online or offline from status, then
                        // current and unique listeners, peak listeners, maximum listeners and
                        // bitrate, each from its own string resource.
                        shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + eol +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + eol +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + eol +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are always blank on this path, so onPrepareDialog
                    // hides those sections; the description comes from the playlist item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // The scroll offset is reset so a newly shown dialog starts at the top;
                    // otherwise only a saved bundle sets it.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // The analytics label depends on whether the item's uri differs from
                    // lastBadHtml.
                    Analytics.logEvent("Radio", "Show Track Info", isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Applies the shuffle mode to this screen's playlist and to the service's, which may be
     * separate objects, then stores it so getPlayMode returns it later; a null or empty message
     * keeps the change silent, as on the options-menu paths.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Follows the same pattern as setPlaylistMode for repeat: the service is told through
     * setRepeatMode, the local playlist gets the field, and getSavedRepeatMode reads the stored
     * name back when a playlist is loaded.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Builds an OK/Cancel dialog in which both buttons share yesListener, while back or a touch
     * outside goes to cancelListener; callers use both paths to clear their pending state.
     */
    private void showConfirmDialog(String question, DialogInterface.OnClickListener yesListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(question)
                .setPositiveButton(android.R.string.ok, yesListener)
                .setNegativeButton(android.R.string.cancel, yesListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows exactly one of play and pause: pause only when showPause is true and this screen's
     * playlist is the one in the service, so a service busy with another playlist still leaves
     * play visible.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        boolean playingPlaylist = showPause && isPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            if (playingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and a file exists at the
     * cache service's path for that name.
     */
    private boolean isCachedFilePresent(String fileName) {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; while lastBadHtml is null, every
     * non-null uri counts.
     */
    private boolean isNewBadHtml(String html) {
        return (html != null) && !html.equals(lastBadHtml);
    }


    /**
     * Asks the user to allow changes to system settings; OK opens the system screen for this
     * package, and its return is handled in onActivityResult under SETTINGS_REQUEST_CODE, where
     * the stored code and index carry the action forward.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        permissionRequestCode = requestCode;
        permissionItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Send the user to the system screen that grants the permission.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev396765.app388447"));
                                startActivityForResult(intent, SETTINGS_REQUEST_CODE);
                                break;
                            // Cancel, or any other button, gives up and clears the pending action.
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                permissionItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionItemIndex = -1;
                    }
                });
    }


    /**
     * Ignores null or empty messages; otherwise reuses the single Toast created on first use.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Sets the tint for the control bar. The value 0xffffffff requests the primary color of the
     * toolbar theme instead, and if that theme attribute does not resolve, primaryColor keeps its
     * previous value. secondaryColor is then derived from primaryColor through the same theme, or
     * else equals it.
     */
    private void applyToolbarColors(int primaryToolbarColor) {
        if (primaryToolbarColor == 0xffffffff) {
            int toolbarThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                primaryToolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
                this.primaryColor = primaryToolbarColor;
            }
        } else {
            this.primaryColor = primaryToolbarColor;
        }

        this.secondaryColor = this.primaryColor;

        int toolbarThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getThemedContext(this, toolbarThemeResId), this.primaryColor);
        }

        // The play, pause and stop icons are tinted with SRC_IN so only their shape takes the
        // color, and the title and time text get the same color.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks, in order, mounted external storage, a loaded playlist, a valid index, a non-live
     * item and, for the ringtone type only, telephony, and shows a long toast for the first check
     * that fails; otherwise SetRingtoneService does the work, and its result comes back to
     * SetRingtoneReceiver.
     */
    private void setRingtone(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The service receives the item, the playlist folder and the
                        // RingtoneManager type.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev396765.app388447.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev396765.app388447.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev396765.app388447.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Looks the label up on first use and again after onStop clears it; without a label the text
     * is dropped.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Makes the given row current and starts it in the service. The local index moves first, even
     * if nothing plays afterward; playback starts only when the adapter has an item at that index
     * and the service is connected, and the service receives this playlist before the play intent.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem trackItem = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if ((trackItem != null) && (null != audioService)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev396765.app388447.extra.TRACK_INDEX", index);
            // startService delivers the play command even while a bind is still pending.
            startService(intent);
            // Dropping the cached title view makes the next updatePlaybackState call
            // setTrackTitle, because it sets the title only while trackTitleView is null.
            trackTitleView = null;

            // When not yet bound, binding with the same play intent lets the connection callback
            // refresh the controls; when already bound, they are refreshed right away.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackState();
            }
        }
    }

    /**
     * Also records the text in statusText; the view is looked up lazily, and the text is still
     * recorded when the view is missing.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Puts the current playlist into the list, creating the adapter on first use, restores the
     * saved scroll position, then handles a pending auto-play or refresh. Either one starts only
     * when the service is stopped, or paused on another playlist, so a playlist already loaded and
     * paused in the service is not restarted; the request is cleared either way.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio72206));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        // Without both a playlist and a connected service the pending requests stay set, so the
        // connection callback can run them later.
        if ((playlist == null) || (audioService == null)) {
            return;
        }

        if (autoPlayTrack >= 0) {
            Playlist servicePlaylist = audioService.getPlaylist();

            boolean isSamePlaylist = playlist.isSamePlaylist(servicePlaylist);

            // For example, with autoPlayTrack at 2 and the service paused on a different playlist,
            // track 2 starts; when the service is paused on this playlist nothing starts, and
            // autoPlayTrack still becomes -1.
            if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else {
            if (!needsPlaylistRefresh) {
                return;
            }

            Playlist servicePlaylist = audioService.getPlaylist();

            boolean isSamePlaylist = playlist.isSamePlaylist(servicePlaylist);

            if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                playTrack(0);
            }
        }

        needsPlaylistRefresh = false;
    }

    // Hands a newly loaded playlist to the audio service, keeping the service's current track
    // selected when the service is playing the same playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service already holds exactly this new object, only the playback state
                // below is copied.
                if (!servicePlaylist.isSameObject(playlist)) {
                    // A service busy with a different playlist keeps it, and the new playlist is
                    // not handed over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own current index is used only if its item matches the item
                    // the service reports as current; otherwise the current item is looked up in
                    // the new playlist, first as an item and then by uri, giving -1 when nothing
                    // matches or there is no current item.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if ((trackIndex == -1) ||
                            !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            trackIndex = newPlaylist.indexOf(currentTrack);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index outside the new playlist, such as -1, leaves its current index
                    // unchanged. For example, if index 4 of the service's copy no longer holds the
                    // service's current item and that item sits at index 6 in the new playlist,
                    // index 6 becomes current.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new playlist takes the service's playback state before the service receives
                // it.
                newPlaylist.state = audioService.getState();
            }
            // Also reached when the service has no playlist yet, and then the new one is handed
            // over as it is.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Maps the three RingtoneManager types to display names for toasts; any other value throws
     * IllegalArgumentException, and the callers here pass only those three.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
    }

    /**
     * Returns the fixed string radio_event.
     */
    private static String getEventPrefix() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays and save
     * the result. A playlist with this screen's name, the saved shuffle mode and repeat OFF is
     * published as the manager's current playlist before the service starts; the PLAYLIST_EXPANDED
     * handler later applies the saved repeat mode and stops the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app388447.Radio72206.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio72206_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Radio72206/radio_playlist_9";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlayMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio72206_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio72206_track_files);
        intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio72206_track_titles);
        intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio72206_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio72206_track_types);
        intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.FILENAME", "Radio72206_playlist.json");
        // With SAVE_AFTER_EXPANDING set, the PLAYLIST_EXPANDED handler, unlike the PLAYLIST_LOADED
        // one, does not call savePlaylist.
        intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences(SETTINGS_GROUP, Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored shuffle mode when there is one, else the local playlist's mode, else the
     * service's, else SEQUENTIAL. A stored name that matches no constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlayMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAudioPreferences();
        String savedMode = (prefs != null) ? prefs.getString(PLAYLIST_MODE, null) : null;
        if (savedMode != null) {
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Returns the stored repeat mode, or OFF when nothing is stored; an unknown stored name makes
     * valueOf throw.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getAudioPreferences();
        String name = prefs != null ? prefs.getString(REPEAT_MODE, null) : null;
        return name != null ? Playlist.RepeatMode.valueOf(name) : Playlist.RepeatMode.OFF;
    }

    /**
     * Scrolls to the index saved by saveScrollPosition, or to the top when nothing was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, together with the
     * playlist's state name and current index; it runs on pause and before a refresh so the list
     * comes back to the same place.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, index);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.state.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds a playlist the same as this screen's, whatever the playback
     * state; it guards the playback controls and the handling of service broadcasts.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null) && (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0, where Settings.System.canWrite does not exist, writing settings counts
     * as allowed.
     */
    private boolean canWriteSettings() {
        boolean hasWritePermission;

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasWritePermission = Settings.System.canWrite(this);
        } else {
            hasWritePermission = true;
        }

        return hasWritePermission;
    }

    /**
     * Counts the device as a phone unless a TelephonyManager reports PHONE_TYPE_NONE; when there
     * is no manager the answer stays true.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            hasTelephony = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return hasTelephony;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view or, when the menu has not been built yet, sets
     * startProgressWhenReady so onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation() {
        boolean delay = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            delay = false;
        }
        startProgressWhenReady = delay;
    }

    /**
     * Collapses the refresh action view and clears any deferred start.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Brings the title, time and buttons into line with the service, but only when the service
     * holds this screen's playlist. The title is set only when the view reference is empty, as
     * after onStop or playTrack. While the service plays, progressUpdater is scheduled one second
     * out to keep the time moving.
     */
    private void updatePlaybackState() {
        if ((audioService != null) && isPlaylistPlaying()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                // A position of -1 shows as 0:00; any other value goes through TimeFormatter.
                String timeText = position != -1 ? TimeFormatter.format(position) : "0:00";
                setCurrentTimeText(timeText);
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist is published to the manager before the SAVE intent is sent; the result comes
     * back as PLAYLIST_SAVED, which the receiver ignores.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app388447.Radio72206.PlaylistManager.action.SAVE", null, this,
                Radio72206_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.FILENAME", "Radio72206_playlist.json");

        Radio72206_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Plays the tapped row; negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventPrefix();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio72206");
    }

    /**
     * Builds the row's context menu with the action in the group id and the row index in the item
     * id. A missing playlist or an invalid index adds no entries, and the track info entry appears
     * only for an item that exists.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if ((playlist == null) || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry needs telephony as well as its switch; the notification and alarm
        // entries need only their switches.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(RINGTONE_REQUEST_CODE, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(NOTIFICATION_REQUEST_CODE, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(ALARM_REQUEST_CODE, index, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(MENU_SHARE, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Returns the activity title string; the category string below matches the one this class
     * passes to Analytics.logEvent.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio72206_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the return from the system write-settings screen: if writing is now allowed and an
     * action is pending, it moves on to the storage-permission step; otherwise the pending action
     * is dropped. Every result is also passed to the superclass afterward.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if ((permissionRequestCode != -1) && (permissionItemIndex != -1)) {
                    setRingtoneWithPermission(permissionRequestCode, permissionItemIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play, pause and stop need a connected service and send it intents;
     * play first gives the service this playlist.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService == null) {
                return;
            }
            // Only bother to try to start the service if it exists.

            audioService.setPlaylist(playlist);
            audioService.playerType = 3;

            // The play intent targets the service's own class with its play action and carries the
            // playlist's current index, or 0 without a playlist, and player type 3.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev396765.app388447.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
            intent.putExtra("com.mivorio.dev396765.app388447.extra.PLAYER_TYPE", 3);
            startService(intent);

            getEventPrefix();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio72206");
        } else if (id == R.id.pause) {
            if (audioService == null) {
                return;
            }

            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        } else if (id == R.id.stop) {
            if (audioService == null) {
                return;
            }
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        } else if (id == R.id.prev) {
            // When the service holds this playlist, previous and next go to the service; otherwise
            // only the local cursor moves and the list redraws, without starting playback.
            if (isPlaylistPlaying()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlaylistPlaying()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles from the stored mode through getPlayMode, so it flips whatever was
            // last saved.
            if (getPlayMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from the local
            // playlist's mode; without a playlist the mode counts as OFF and becomes ONE_TRACK.
            switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Decodes a context-menu choice: the item id is the row index set in onCreateTrackContextMenu,
     * and the group id selects the action. An item id of -1 and unknown groups go to the
     * superclass; every handled group returns true, even when a guard inside it stops early.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case MENU_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // The item is stored and the progress dialog shown; onPrepareDialog for
                        // that dialog starts the actual fetch.
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case RINGTONE_REQUEST_CODE:
                if (ringtoneEnabled) {
                    // Sound assignment takes two permission steps: write access to system settings
                    // first, through the settings screen when it is missing, then external-storage
                    // write permission in setRingtoneWithPermission.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(RINGTONE_REQUEST_CODE, index);
                    } else {
                        requestWriteSettingsPermission(RINGTONE_REQUEST_CODE, index);
                    }
                }
                break;
            case NOTIFICATION_REQUEST_CODE:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(NOTIFICATION_REQUEST_CODE, index);
                    } else {
                        requestWriteSettingsPermission(NOTIFICATION_REQUEST_CODE, index);
                    }
                }
                break;
            case ALARM_REQUEST_CODE:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(ALARM_REQUEST_CODE, index);
                    } else {
                        requestWriteSettingsPermission(ALARM_REQUEST_CODE, index);
                    }
                }
                break;
            case MENU_SHARE:
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Shares the row as plain text through ACTION_SEND, with the station
                            // name as the fallback text.
                            String title = buildNowPlayingText(audioItem);
                            if (title.length() == 0) {
                                title = getString(R.string.listening_to,
                                        StationNameResolver.getStationName(this, themeColor));
                            }
                            Intent sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, title);
                            startActivity(sendIntent);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case MENU_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    // Only downloadable, non-live items qualify; this case hands the cache service
                    // a PendingIntent that plays the row.
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent built here gets its own number from
                        // RequestCodeGenerator, one for the play intent and another for the
                        // playlist-load intent.
                        int requestCode = RequestCodeGenerator.next();
                        Playlist pl = playlist;
                        String title = audioItem.title;
                        // The play intent carries the row index, player type 3, the playlist id,
                        // the manager's action prefix, the title when present, and a PendingIntent
                        // that loads the playlist file.
                        Intent playIntent = new Intent("com.mivorio.dev396765.app388447.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.mivorio.dev396765.app388447.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev396765.app388447.extra.PLAYER_TYPE", 3);
                        if (pl != null) {
                            playIntent.putExtra("com.mivorio.dev396765.app388447.extra.PLAYLIST_ID", pl.id);
                        }
                        playIntent.putExtra("com.mivorio.dev396765.app388447.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio72206_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev396765.app388447.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio72206_PlaylistManager.createLoadIntent(this,
                                "Radio72206_playlist.json");
                        playIntent.putExtra("com.mivorio.dev396765.app388447.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                        PendingIntent contentIntent = PendingIntent.getService(this,
                                requestCode, playIntent, 0);
                        if (contentIntent != null) {
                            // With the cache service bound the download starts directly; otherwise
                            // a DOWNLOAD intent starts AudioCacheService with the same uri, the
                            // autoplay flag and the play intent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri,
                                        false, true, contentIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev396765.app388447.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev396765.app388447.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev396765.app388447.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev396765.app388447.extra.AUTOPLAY_INTENT", contentIntent);
                                startService(downloadIntent);
                            }
                            getEventPrefix();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio72206");
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case MENU_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Plain download without auto-play, by a direct call when the cache
                        // service is bound or by a DOWNLOAD intent otherwise.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev396765.app388447.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev396765.app388447.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev396765.app388447.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case MENU_CANCEL_DOWNLOAD:
                if (playlist != null) {
                    // Cancelling needs the bound cache service; there is no intent fallback for
                    // it.
                    if (audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;
            case MENU_PAUSE_PLAYBACK: {
                // Only pause when the selected item is the one being played from this playlist.
                if ((audioService == null) || (playlist == null) ||
                        !playlist.isSamePlaylist(audioService.getPlaylist()) || !playlist.isCurrentIndex(index)) {
                    break;
                }
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());

                startService(intent);
                break;
            }
            case MENU_STOP_PLAYBACK: {
                // Only stop when the selected item is the one being played from this playlist.
                if ((audioService == null) || (playlist == null) ||
                        !playlist.isSamePlaylist(audioService.getPlaylist()) || !playlist.isCurrentIndex(index)) {
                    break;
                }

                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
                break;
            }
            case MENU_DISCARD_FROM_CACHE: {
                // Discarding needs both the service and a playlist; the row is stopped first when
                // it is the one playing from this playlist, and the list redraws after either
                // discard path runs.
                if ((audioService != null) && (playlist != null)) {
                    boolean discarded = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        // The item is playing, so stop it before discarding it.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemPriority(playlist.getUri(index), 0);
                        }
                        discarded = true;
                    } else if (audioCacheService != null) {
                        // Priority 0 lets the cache drop this item.
                        audioCacheService.setItemPriority(playlist.getUri(index), 0);
                        discarded = true;
                    }

                    if (discarded) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case MENU_DELETE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev396765.app388447.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev396765.app388447.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            case MENU_PLAY_NOW:
            // Both play entries start the row in the same way as a tap.
            case MENU_PLAY_TRACK:
                playTrack(index);
                getEventPrefix();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio72206");
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }


    /**
     * Sets up the screen in a fixed order: toolbar, control bar, buttons and list, then saved
     * state, the auto-play extra and the playlist source, and finally volume, ads, rotation and
     * colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio72206_activity_title);

        // The control bar is a ViewStub inflated with radio_controls; NO_ID keeps the inflated
        // layout's own id, and a failed inflate hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }


        // The buttons are looked up here and wired to onClick; updatePlayPauseButtons reuses the
        // same fields.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (null != playButton) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (null != stopButton) {
            stopButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler, because this and later calls use the list
        // directly.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only while it still holds the -1 default.
        if (themeColor == -1) {
            themeColor = StationNameResolver.getStationIndex(this);
        }

        // creatingDialogs turns true when the bundle holds a pending track info item, which means
        // a fetch dialog is being recreated.
        boolean creatingDialogs = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable(TRACK_INFO_ITEM);
            if (trackInfoItem != null) {
                creatingDialogs = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(DIALOG_SCROLL_Y, 0);
            // The saved status text goes back into the title view right away.
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // A launching intent can ask for a track to play once the service and playlist are
            // ready; -1 means none.
            autoPlayTrack = intent.getIntExtra(AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra(FROM_NOTIFICATION, false);
        }

        // Nothing asks for track 0 at creation; from here only autoPlayTrack can start playback.
        needsPlaylistRefresh = false;

        // If the manager is idle, an expandable playlist is requested from the saved file, and a
        // fixed playlist is built from resources at once; if the manager is busy, its result will
        // arrive by broadcast, and only the flags and the refresh animation are set here.
        if (!Radio72206_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio72206_track_types,
                    R.array.Radio72206_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is 24 hours in milliseconds, or 0 when the track info dialog is
                // shown or being recreated.
                long ttl = (!showingTrackInfo && !creatingDialogs) ?
                        86400000L : 0L;
                loadPlaylist(ttl);
            } else {
                // Without an expandable playlist, build it from the bundled resources.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Radio72206/radio_playlist_9";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Radio72206_track_files,
                        R.array.Radio72206_track_titles, R.array.Radio72206_track_descriptions,
                        R.array.Radio72206_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlayMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                // The fixed playlist uses the saved shuffle mode and repeat OFF, and goes straight
                // to the adapter, which also runs any auto-play if the service is already
                // connected.
                playlist = resourceBuilder.build();
                updateAdapter();
            }
        } else {
            // Without a bundle the flags are computed fresh; with one, the restored values stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio72206_track_types,
                        R.array.Radio72206_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio72206_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        @SuppressWarnings("deprecation")
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // 0xffffffff makes applyToolbarColors take the toolbar theme's primary color.
        applyToolbarColors(0xffffffff);
    }

    /**
     * Builds each of the two dialogs once per id; the managed-dialog framework keeps them until
     * removeDialog and calls onPrepareDialog before each show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, int which) {
                                // Both closing paths clear showingTrackInfo so the dialog is not
                                // treated as open when the activity is recreated.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels any running fetch and removes the
                        // dialog, so the next request builds a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
     * Inflates the options menu, pinning share to the action bar with its icon when shareInMenu is
     * set and removing it otherwise; refresh stays only when needRefreshAction is set, and a
     * deferred refresh animation starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareInMenu) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            // refreshMenuItem is kept so startRefreshAnimation and stopRefreshAnimation can expand
            // and collapse it; when the item is removed the field is cleared, so both leave the
            // menu alone.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Reloads the banner into the content ad layout after the base class's delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any track info fetch and drops the references to the item and the service before the
     * base teardown.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles options-menu actions; handled stays false for the shuffle items, and for the repeat
     * items when there is no playlist, so those items also reach the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the playlist is rebuilt so updateAdapter can
                // bring the list back to it.
                saveScrollPosition();
                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio72206");
                Analytics.logEvent("Radio", "Refresh", null);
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
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            // Stop is reported as handled even when no service is connected.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.share:
                String title = "";
                // Share text prefers the service's now-playing text, skipping the no_track
                // placeholder, plus the uri of a web-link item; without a current track it falls
                // back to the local playlist's current item, and then to the station name.
                if ((audioService != null) && audioService.hasCurrentTrack()) {
                    String track = audioService.getNowPlayingText();
                    if ((track != null) && (track.length() > 0) &&
                            !track.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, track);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.isWebLink()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += audioItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    title = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (title.length() == 0) {
                    title = getString(R.string.listening_to,
                            StationNameResolver.getStationName(this, themeColor));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(sendIntent);
                handled = true;
                break;
        }

        return handled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position each time the screen leaves the foreground, and clears the
     * retaining flag.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        retainingInstance = false;
    }

    /**
     * Runs before each showing of a managed dialog. For track info it fills five sections; for the
     * fetch dialog it starts the background lookup that ends in showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Filled only while showingTrackInfo is set and the view exists; each section's
            // heading, rule and text are shown together when its text is non-empty and hidden
            // together otherwise.
            if (showingTrackInfo && (trackInfoView != null)) {
                // Title
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows the track_has_no_title text.
                    titleText.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Artist
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistRuleView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistRuleView != null) {
                        artistRuleView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistRuleView != null) {
                        artistRuleView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                // Album
                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumRuleView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumRuleView != null) {
                        albumRuleView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumRuleView != null) {
                        albumRuleView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                // Year
                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearRuleView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearRuleView != null) {
                        yearRuleView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearRuleView != null) {
                        yearRuleView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                // ShoutCast
                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastRuleView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastRuleView != null) {
                        shoutcastRuleView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastRuleView != null) {
                        shoutcastRuleView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                // Description
                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionRuleView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionRuleView != null) {
                        descriptionRuleView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The saved scroll offset is applied in a posted runnable so it runs
                            // after the new description text is laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionRuleView != null) {
                        descriptionRuleView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Starts the lookup for trackInfoItem; a null item instead posts a handler runnable
            // and logs an error.
            final AudioItem item = trackInfoItem;
            if (item == null) {
                if (handler != null) {
                    handler.post(new Radio72206$18(this));
                }
                Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
            } else {
                // Live streams are queried remotely unless their uri equals lastBadHtml, in which
                // case the empty info is shown straight away.
                if (item.type.isLiveStream()) {
                    // Skip the stream query when this address already failed.
                    if (isNewBadHtml(item.uri)) {
                        trackInfoItem = item;

                        Downloader.DownloadListener listener = new Radio72206$15(this, item);
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                        trackInfoTask = task;

                        task.execute(item.uri);
                    } else {
                        // With TrackInfo.empty(), showTrackInfo shows just the item title and
                        // description.
                        showTrackInfo(item, TrackInfo.empty());
                    }
                } else {
                    // Other items read their metadata from a bundled asset or, for anything else,
                    // from the uri; both paths keep the task in trackInfoTask so it can be
                    // cancelled.
                    trackInfoItem = item;
                    MetadataCallback callback = new Radio72206$16(this, item);

                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String filename = item.uri;
                            // An asset path gets the playlist folder as a prefix when one is set:
                            // the folder music and the uri a.mp3 open music/a.mp3.
                            String dir = playlist != null ? playlist.folder : null;
                            if ((dir != null) && !"".equals(dir)) {
                                filename = dir + '/' + filename;
                            }
                            task.execute(getAssets().openFd(filename));
                        } catch (IOException e) {
                            e.printStackTrace();
                            // If the asset cannot be opened, the pending state is cleared and a
                            // handler runnable is posted for the item.
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Radio72206$17(this, item));
                            }
                        }
                    } else {
                        HtmlFetchTask task = new HtmlFetchTask(callback);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code tells which sound type was requested, and permissionItemIndex tells which
     * row; an empty grantResults, as when the request is interrupted, counts as a refusal. Pending
     * state is cleared for every request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_REQUEST_CODE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_REQUEST_CODE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_REQUEST_CODE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(permissionItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionItemIndex = -1;

    }

    /**
     * When an expandable screen comes back, the manager's stored status decides what happens:
     * EXPANDED starts a fresh expansion, SAVED reloads the file with a 24-hour limit, and any
     * other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio72206_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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

    /**
     * Marks that a configuration change is in progress; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the track info state so onCreate can restore it. The pending item is written only
     * when it is non-null, and onCreate uses its presence to tell that a fetch dialog is being
     * recreated.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null) {
            savedInstanceState.putParcelable(TRACK_INFO_ITEM, trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The dialog's scroll offset is captured only while the dialog is shown; otherwise no
        // offset is written and onCreate reads 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView;
            scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(DIALOG_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        savedInstanceState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Reads the player mode, binds the audio and cache services once, registers the three local
     * receivers, and refreshes the controls from a service that is already connected.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerMode(this);
        // One guard covers both binds, so neither is repeated until onStop clears bindRequested
        // after unbinding the audio service.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent intent = new Intent("com.mivorio.dev396765.app388447.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev396765.app388447.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound alongside the audio service; its connection starts the
            // cache sync task.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app388447.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev396765.app388447.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev396765.app388447.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev396765.app388447.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev396765.app388447.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver,
                        filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app388447.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev396765.app388447.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app388447.Radio72206.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev396765.app388447.Radio72206.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev396765.app388447.Radio72206.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev396765.app388447.Radio72206.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev396765.app388447.Radio72206.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Changes the controls only if audioService is already set and holds this playlist.
        updatePlaybackState();

    }

    /**
     * Undoes onStart: stops the blink, saves an expandable playlist unless the manager is already
     * saving or expanding, cancels the cache sync, unbinds, unregisters, and forgets the cached
     * views.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (blinker != null) {
            blinker.stop();
        }

        // Save the expandable playlist unless the manager is already saving or expanding it.
        if (playlistExpandable && !Radio72206_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds only after a completed connection; bindRequested is cleared together with
        // serviceBound so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached views are dropped so the next lookup finds the current ones; setTrackTitle
        // via updatePlaybackState relies on trackTitleView being null.
        trackTitleView = null;
        seekBar = null;

        // Any running refresh animation stops here; expandPlaylist, including when called from
        // onRestart, starts it again.
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int bodyTextColor) {
        // Save the swatch color.
        if (swatchColor != 0xffffffff) {
            // Unless the swatch is the 0xffffffff marker, it becomes the control bar background;
            // the body text color then goes to applyToolbarColors as the control tint, where the
            // same marker means the theme's color.
            this.swatchColor = swatchColor;

            LinearLayout controlView = (LinearLayout) findViewById(R.id.music_controls);
            if (controlView != null) {
                controlView.setBackgroundColor(this.swatchColor);
            }
        }
        applyToolbarColors(bodyTextColor);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * Uses audio_main as the screen layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev396765.app388447.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev396765.app388447.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives playlist load, save and expand results from the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A loaded playlist gets the current shuffle mode and the saved repeat mode. It is synced
            // to the service, shown, and saved again.
            if ("com.mivorio.dev396765.app388447.Radio72206.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether to hand the loaded playlist to the service is decided before the
                // playlist field changes: it is handed over when the service has no playlist or
                // holds one the same as the old local list.
                boolean stopPlayerOnPlaylistSet = (audioService != null) && ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlayMode();

                Playlist loadedPlaylist = Radio72206_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The loaded playlist replaces the local one and takes the stored repeat mode
                    // and the current shuffle mode before it is synced and shown.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    savePlaylist();
                    // After syncServicePlaylist, the service is given the playlist again when the
                    // earlier check allowed it.
                    if (stopPlayerOnPlaylistSet) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Refresh the status and current track title.
                    updatePlaybackState();

                    // A service paused on this playlist restarts the blink.
                    if ((audioService != null) && isPlaylistPlaying()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev396765.app388447.Radio72206.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // There is no saved file to load, so the playlist is rebuilt from resources.
                expandPlaylist();
            } else if ("com.mivorio.dev396765.app388447.Radio72206.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Ignore.
            } else if ("com.mivorio.dev396765.app388447.Radio72206.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a load but without saving again, and the refresh animation stops
                // whether or not a playlist arrived.
                boolean stopPlayerOnPlaylistSet = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlayMode();

                Playlist loadedPlaylist = Radio72206_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    if (stopPlayerOnPlaylistSet) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev396765.app388447.Radio72206.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is an enum name; only ERROR_EXPANDING has an effect here,
                // stopping the refresh animation.
                String statusString = intent.getStringExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * This class receives audio playback changes broadcast by the audio service and acts
     * upon them as appropriate.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // If our playlist isn't playing, ignore any audio service action notifications.
            if (!isPlaylistPlaying()) {
                return;
            }

            // The state extra is an enum name and goes through valueOf.
            if ("com.mivorio.dev396765.app388447.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev396765.app388447.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app388447.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Stopped resets the seek bar and time, shows play, stops the blink and forces
                    // the time visible so it is not left hidden mid-blink, and blanks a non-null
                    // title other than the no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        if ((statusText != null) &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the now-playing text and the pause button, and resets the
                    // time and the seek bar.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Playing refreshes state through updatePlaybackState, which also schedules
                    // the progress ticks.
                    case Playing:
                        updatePlaybackState();
                        updatePlayPauseButtons(true);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    // Paused shows play and starts the time blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                }
                // The list redraws after any state change so the rows can reflect it.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev396765.app388447.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position goes to the bar when one is cached, and to the time label in
                // every case.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev396765.app388447.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev396765.app388447.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev396765.app388447.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track. While the service is stopped, new text turns a
                // non-null title other than no_track into an empty one.
                String trackTitle = intent.getStringExtra("com.mivorio.dev396765.app388447.extra.NOW_PLAYING_TEXT");
                if ((trackTitle == null) || (trackTitle.length() == 0)) {
                    trackTitle = getString(R.string.no_track);
                } else {
                    if ((audioService != null) &&
                            (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                        if ((statusText != null) &&
                                !statusText.equals(getString(R.string.no_track))) {
                            trackTitle = "";
                        }
                    }
                }
                setTrackTitle(trackTitle);
            } else if ("com.mivorio.dev396765.app388447.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev396765.app388447.broadcast.ERROR".equals(action)) {
                // Errors show their message in the title; a missing message leaves the title
                // unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev396765.app388447.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Matches the cache service's records for each playlist item against the files on storage and
     * against what the audio service is playing, off the main thread. It returns whether any
     * record changed, and onPostExecute redraws the list in that case; cancellation in onStop ends
     * the loop between items.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the cache connection before execute; every access to the playlist and the
         * services goes through it.
         */
        Radio72206 owner;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] paramArrayOfParams) {
            boolean changed = false;
            // Without a playlist or a bound cache service there is nothing to match, and the
            // result is false.
            if ((owner.playlist == null) || (owner.audioCacheService == null)) {
                if (owner.playlist != null) {
                    AudioCacheService audioCacheService = owner.audioCacheService;
                }
            } else {
                // The network state is read once for the whole pass.
                boolean connected = NetworkState.isConnected();

                if (owner.audioService != null) {
                    boolean isPlaylistPlaying = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // The service's current item counts only when the service holds this playlist;
                    // otherwise AudioItem.empty() is compared against each row.
                    AudioItem currentItem = isPlaylistPlaying ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int size = owner.playlist.size();
                    for (int index = 0; (index < size) && !isCancelled(); index++) {
                        AudioItem item = owner.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isItemPlaying = item.isSameItem(currentItem);
                            if (owner.audioCacheService.isComplete(uri)) {
                                CacheItem cache = owner.audioCacheService.getCacheItem(uri);
                                // A pinned record whose file is gone has its flag cleared; a
                                // downloaded, unpinned record gets the flag when its file exists
                                // and drops to NONE when it does not.
                                if (cache.pinned) {
                                    if (!owner.isCachedFilePresent(cache.fileName)) {
                                        // The file no longer exists on external storage, so it can't be used.
                                        owner.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (owner.isCachedFilePresent(cache.fileName)) {
                                        // The file exists, so flag it as cached.
                                        owner.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state for the next checks is read from the cache record
                                // fetched at the top of this iteration.
                                CacheItem.CacheState state = cache.state;
                                // While connected, queued items are downloaded now if they are
                                // downloadable and not live.
                                if (connected && (state == CacheItem.CacheState.QUEUED)) {
                                    // The file is queued for download; while connected, download it now.
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.download(item.uri);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))) {
                                    // Marked as playing or streaming but no longer is, so mark it stopped.
                                    if (!isPlaylistPlaying || !isItemPlaying) {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The row being played gets STREAMING or PLAYING while the service
                            // plays, or PAUSED while it is paused; this runs for every matching
                            // row, whether or not its cache record is complete.
                            if (isPlaylistPlaying && isItemPlaying) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (owner.audioService.isPaused()) {
                                    // Paused playback, so mark this item paused.
                                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run: pinned records whose
                    // file is present and unpinned records not in DOWNLOADED are skipped, and
                    // every other complete record counts as a change.
                    int size = owner.playlist.size();
                    for (int index = 0; (index < size) && !isCancelled(); index++) {
                        AudioItem item = owner.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (owner.audioCacheService.isComplete(uri)) {
                                CacheItem cache = owner.audioCacheService.getCacheItem(uri);
                                if (cache.pinned) {
                                    if (owner.isCachedFilePresent(cache.fileName)) {
                                        continue;
                                    }
                                    owner.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cache.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (owner.isCachedFilePresent(cache.fileName)) {
                                        owner.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            // Autoboxed to Boolean and read back in onPostExecute.
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task leaves the list as it is.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
