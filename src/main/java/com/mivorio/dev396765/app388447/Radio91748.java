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
 * Serves as click listener for the transport buttons and mode indicators and as both row-click and
 * row context-menu listener of the TrackListAdapter it creates, so taps on the list and controls
 * reach onClick, onTrackClick or onCreateTrackContextMenu here.
 */
public class Radio91748 extends MivorioActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.ContextMenuListener {
    /**
     * These request codes also select the ringtone type: startRingtonePermissionFlow and
     * onRequestPermissionsResult map 1, 2 and 3 to the RingtoneManager ringtone, notification and
     * alarm types. The permission requested with them is WRITE_EXTERNAL_STORAGE.
     */
    protected static final int REQUEST_READ_EXTERNAL_STORAGE = 1;
    protected static final int REQUEST_READ_EXTERNAL_STORAGE_NOTIFICATIONS = 2;
    protected static final int REQUEST_READ_EXTERNAL_STORAGE_ALARMS = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult resumes the pending
     * ringtone flow only for this code and only when the permission now reports granted.
     */
    protected static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Context menu group ids: the group id picks the action in onContextItemSelected and the item
     * id carries the playlist row. onCreateTrackContextMenu adds groups 1 to 4 and 6; the other
     * ids are handled whenever a menu item carries them.
     */
    protected static final int CONTEXT_MENU_RINGTONE = 1;
    protected static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    protected static final int CONTEXT_MENU_ALARM_SOUND = 3;
    protected static final int CONTEXT_MENU_SHARE = 4;
    protected static final int CONTEXT_MENU_TRACK_INFO = 6;
    protected static final int CONTEXT_MENU_DOWNLOAD_TRACK_AND_PLAY = 11;
    protected static final int CONTEXT_MENU_DOWNLOAD_TRACK = 12;
    protected static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    protected static final int CONTEXT_MENU_PLAY_TRACK_ITEM = 14;
    protected static final int CONTEXT_MENU_PLAY_SELECTED_ITEM = 15;
    protected static final int CONTEXT_MENU_PAUSE_SELECTED_ITEM = 16;
    protected static final int CONTEXT_MENU_STOP_SELECTED_ITEM = 17;
    protected static final int CONTEXT_MENU_STOP_AND_DELETE_SELECTED_ITEM = 18;
    protected static final int CONTEXT_MENU_DELETE_DOWNLOADED_TRACK = 19;

    /**
     * Managed dialog ids passed to showDialog. Preparing the loading dialog starts the metadata
     * fetch, and the fetched result later opens the track info dialog.
     */
    protected static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_LOADING_ID3 = 3;

    /**
     * Keys holding enum names of Playlist.ShuffleMode and RepeatMode; they are read back with
     * valueOf, so a stored name that matches no constant throws IllegalArgumentException.
     */
    private static final String PREFS_SHUFFLE = "PLAYLIST_MODE";
    private static final String PREFS_REPEAT = "REPEAT_MODE";

    /**
     * Shared preferences file for shuffle and repeat modes; the list position keys below go to
     * getPreferences instead, which is this activity's own private file.
     */
    private static final String PREFS_AUDIO = "com.mivorio.dev396765.app388447.AudioActivity";
    private static final String PREFS_LIST_INDEX = "listIndex";
    private static final String PREFS_PLAYER_STATE = "playerState";
    private static final String PREFS_CURRENT_TRACK = "currentTrack";

    /**
     * Max age handed to the playlist manager on an ordinary load, 1000 * 60 * 60 * 24 = 86,400,000
     * ms. The zero value is used when the activity is recreated with the info dialog open or a
     * fetch in flight.
     */
    private static final long CACHE_MAX_AGE = 1000L * 60L * 60L * 24L; // 24 hours
	private static final long QUICK_CACHE_MAX_AGE = 0L; // if showing track info

	/**
	 * The playlist file name goes to every load, save and expand request; the two cache names are
	 * given to AudioCacheService once it binds, one selected and one preloaded.
	 */
	private static final String PLAYLIST_FILENAME = "Radio91748_playlist.json";
	private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
    private static final String ACTIVITY_CACHE_FILENAME = "Radio91748_cache.dat";

	/**
	 * Bundle keys written in onSaveInstanceState and read in onCreate; they carry the track info
	 * dialog text and scroll offset, the item whose info is loading, lastBadHtml, the title text
	 * and the refresh-action flags across recreation.
	 */
	private static final String SS_SHOWING_TRACKINFO = "ShowingTrackInfo";
    private static final String SS_TRACKINFO_TITLE = "TrackInfoTitle";
    private static final String SS_TRACKINFO_ALBUM = "TrackInfoAlbum";
    private static final String SS_TRACKINFO_ARTIST = "TrackInfoArtist";
    private static final String SS_TRACKINFO_YEAR = "TrackInfoYear";
    private static final String SS_TRACKINFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SS_TRACKINFO_DESCRIPTION = "TrackInfoDescription";
	private static final String SS_TRACKINFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String SS_LAST_BAD_7HTML = "LastBad7Html";
	private static final String SS_GETTING_TRACKINFO = "GettingTrackInfo";
	private static final String SS_STATUS_TEXT = "StatusText";
    private static final String SS_REFRESHING = "StartProgressWhenActionReady";
    private static final String SS_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String SS_NEED_REFRESH_ACTION = "NeedRefreshAction";
	
    /**
     * Tint colours for the control icons and texts. applyToolbarTheme overwrites them, so the
     * initial value only lasts when it is called with -1 and the toolbar_theme attribute does not
     * resolve.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    private int toolbarColor;
    /**
     * Station index from StationNameResolver, filled in onCreate while still -1 and used to name
     * the station in share text when no track text is available.
     */
    int listIndexRes = -1;

    /**
     * Last text given to setTrackTitle; saved across recreation and compared with the no_track
     * string so a stop does not blank out that placeholder.
     */
    private String statusText;
	/**
	 * serviceBound follows the connection callbacks; bindRequested stops onStart and playTrack
	 * from binding again while a bind is pending but not yet connected. onStop resets both after
	 * unbinding.
	 */
	private boolean serviceBound = false;
    private boolean bindRequested = false;
	/**
	 * Playlist shown in the list. When the service already holds a playlist describing the same
	 * list, that instance replaces this one, so index and mode changes made here are seen by the
	 * service too.
	 */
	private Playlist playlist;
    /**
     * Ringtone flow state kept across permission and settings dialogs: the request code that
     * selects the sound type and the playlist row. Both are -1 when no flow is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;
    /**
     * Each flag both adds its context menu entry and is checked again when the entry is chosen, so
     * an entry cannot act while its flag is false.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;

    /**
     * Decides whether onCreateOptionsMenu pins the share action to the toolbar or removes it.
     */
    private boolean sharePresent = true;

	/**
	 * Set only from the service connections and nulled in onDestroy; callers check it for null
	 * before use.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * playlistExpandable is true when the track arrays need the playlist manager to expand them,
     * and decides whether onStop saves and onRestart reloads. autoPlayPending asks for track 0
     * once both the service and the playlist are ready.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;

    /**
     * Set when the framework retains state across a configuration change and cleared again in
     * onPause.
     */
    private boolean retainedConfig;

    /**
     * Created in onCreate. Several methods call recyclerView.getAdapter() without a null check, so
     * they depend on onCreate having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
	/**
	 * refreshMenuItem is the refresh action from the options menu, or null when absent.
	 * progressWhenReady remembers a request to show refresh progress made before the menu existed;
	 * needRefreshAction decides whether the menu keeps the refresh item at all.
	 */
	private MenuItem refreshMenuItem;
    private boolean progressWhenReady;
    private boolean needRefreshAction;
	/**
	 * True while the track info dialog should be visible; its OK button and cancel reset it, and a
	 * saved true value makes the recreated activity load with the zero max age.
	 */
	boolean showingTrackInfo;
    private TrackInfoTask infoTaskHolder;

    /**
     * Views looked up on demand; onStop clears trackTitleView and seekBar so they are found again
     * after a restart. seekBar is assigned only in the Stopped broadcast handler.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private View trackInfoView;

    /**
     * One Toast reused by showToast, so quick successive mode changes replace the message instead
     * of queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Created while the activity is constructed on the main thread, so posted runnables run on the
     * main thread.
     */
    private final Handler handler = new Handler();

    /**
     * Track info dialog content, filled by showTrackInfo, restored in onCreate and written into
     * the views by onPrepareDialog. pendingTrackInfoItem is the item being fetched and
     * trackInfoLoader the task fetching it, kept so the loading dialog can cancel it.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingTrackInfoItem;
    TrackInfoLoader trackInfoLoader;

    private PlayerMode playerMode = PlayerMode.STREAM;

    /**
     * isNewBadHtml compares item URIs with this value: a live stream whose URI equals it skips the
     * remote fetch and shows empty info. Declared volatile so a write from another thread is
     * visible to the main thread.
     */
    volatile String lastBadHtml;

	/**
	 * Track index from the launching intent's AutoPlayTrack extra; played once the service
	 * connects or the playlist arrives, then reset to -1.
	 */
	private int autoPlayTrack = -1;
    private int displayRotation = -1;

    private static boolean sFirstRun = true;

    /**
     * Shared by all instances; isParentReachable passes it this activity and a key to decide
     * whether the parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

	/**
	 * On connect, refreshes the controls and then reconciles playlists: an empty service playlist
	 * receives this one, a service playlist describing the same list replaces the local one so
	 * both share state, and a different one is left alone. Pending auto-play runs last because
	 * playTrack needs audioService set.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
	    public void onServiceConnected(ComponentName className, IBinder service) {
	        ServiceBinder audioServiceBinder = (ServiceBinder) service;
	        // The binder exposes its service through serviceRef; the referenced object is cast
	        // straight to AudioService.
	        audioService = (AudioService) audioServiceBinder.serviceRef.get();
	        serviceBound = true;

            updatePlaybackUi();

            // The blink starts only when the service is Paused on this screen's playlist;
            // isPlaylistActive keeps a paused playlist from another screen from blinking here.
            boolean playingOrPaused = audioService != null && isPlaylistActive() &&
                (audioService.getState() == AudioService.PlaybackState.Paused);
            if (playingOrPaused) {
                if (blinkRunner != null) {
                    blinkRunner.start();
                }
            }

	        if (playlist != null && audioService != null) {
	            Playlist servicePlaylist = audioService.getPlaylist();
                // Example: a fresh service with zero items takes the local playlist without
                // auto-play; a service already holding the same list keeps its instance and the
                // adapter is pointed at it, so row highlighting follows playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
	                playlist = servicePlaylist;
                    audioService.playerType = 3;
	                audioService.setAutoPlay(false);
                    TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
	            }

                // The intent's track index wins over autoPlayPending; whichever triggers playback
                // is cleared so a later reconnect does not start it again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
	    }

	    public void onServiceDisconnected(ComponentName className) {
	        // Only the flag is cleared; audioService keeps its last reference until the next
	        // connect or onDestroy.
	        serviceBound = false;
	    }
	};

    /**
     * cacheBound mirrors serviceBound for the cache connection; infoTask is the running
     * CacheSyncTask, cancelled in onStop.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private CacheSyncTask infoTask;

    /**
     * Once bound, the cache service selects the audio cache file, preloads this screen's cache
     * file, and a CacheSyncTask starts with a back reference to this activity. The task reads
     * audioCacheService, which is only set here, so it must start after the assignment.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder audioCacheServiceBinder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) audioCacheServiceBinder.serviceRef.get();
            cacheBound = true;
            audioCacheService.selectFile(AUDIO_CACHE_FILENAME);
            audioCacheService.preloadFile(ACTIVITY_CACHE_FILENAME);
            infoTask = new CacheSyncTask();
            infoTask.radio = Radio91748.this;
            infoTask.execute();
        }

        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            infoTaskHolder = null;
        }
    };

    /**
     * Each run toggles the elapsed-time view between visible and invisible, giving a blinking
     * display while paused. blinkState starts false, so the first run hides the view.
     */
    private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);

                blinkState = !blinkState;
            }
        }
    });

	private boolean blinkState = false;

	/**
	 * Polls the service position and reposts itself a second later only while the service reports
	 * playing, so the loop stops on its own after pause or stop. A position of -1 means none is
	 * known and shows 0:00.
	 */
	private Runnable progressRunner = new Runnable() {
		public void run() {
            if (audioService != null) {
                int seekPosition;
                if (seekBar != null) {
                    seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunner, 1000);
                    }
                } else {
                    seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressRunner, 1000);
                    }
                }
            }
		}
	};

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    private static String getEventName() { return "Radio".toLowerCase() + "_event"; }

    /**
     * Negative indices are ignored; a valid index is played and logged as a Play event.
     */
    @Override
    public void onTrackClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }

        playTrack(trackIndex);

        getEventName();
        getActivityTitleForAnalytics();

        Analytics.logEvent("Radio", "Play", "Radio91748");
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int id) {
        // Builds the long-press menu for row id: the row becomes each entry's item id and the
        // action its group id, which onContextItemSelected decodes. A missing playlist or invalid
        // index gives an empty menu; a null item still gets the generic header but no track info
        // entry.
        if (playlist == null || !playlist.isValidIndex(id)) {
            return;
        }

        AudioItem item = playlist.getItem(id);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(CONTEXT_MENU_TRACK_INFO, id, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Ringtone is offered only on devices with a phone radio, the same test
        // setRingtoneFromItem applies.
        if (ringtoneAllowed && isPhoneDevice()) {
            menu.add(CONTEXT_MENU_RINGTONE, id, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, id, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(CONTEXT_MENU_ALARM_SOUND, id, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(CONTEXT_MENU_SHARE, id, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // the group id is the menu action, the item id is the track index in the playlist
        int itemId = item.getItemId();
        // An item id of -1 carries no row, so the framework default handles it. Recognised groups
        // return true; unknown groups go to super.
        if (itemId != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case CONTEXT_MENU_TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // The item is parked in pendingTrackInfoItem because showDialog only
                            // takes an id; onPrepareDialog for the loading dialog reads it to
                            // start the fetch.
                            pendingTrackInfoItem = audioItem;
                            showDialog(DIALOG_LOADING_ID3);
                        }
                    }
                    break;
                }

                case CONTEXT_MENU_RINGTONE: {
                    // With write-settings access the storage permission step runs at once;
                    // otherwise the user is first sent to the system settings screen and
                    // onActivityResult resumes with the same code and row. The notification and
                    // alarm cases follow this pattern.
                    if (ringtoneAllowed && canWriteSettings()) {
                        startRingtonePermissionFlow(REQUEST_READ_EXTERNAL_STORAGE, itemId);
                    } else if (ringtoneAllowed) {
                        startWriteSettingsPermissionFlow(REQUEST_READ_EXTERNAL_STORAGE, itemId);
                    }
                    break;
                }

                case CONTEXT_MENU_NOTIFICATION_SOUND: {
                    if (notificationAllowed && canWriteSettings()) {
                        startRingtonePermissionFlow(REQUEST_READ_EXTERNAL_STORAGE_NOTIFICATIONS, itemId);
                    } else if (notificationAllowed) {
                        startWriteSettingsPermissionFlow(REQUEST_READ_EXTERNAL_STORAGE_NOTIFICATIONS, itemId);
                    }
                    break;
                }

                case CONTEXT_MENU_ALARM_SOUND: {
                    if (alarmAllowed && canWriteSettings()) {
                        startRingtonePermissionFlow(REQUEST_READ_EXTERNAL_STORAGE_ALARMS, itemId);
                    } else if (alarmAllowed) {
                        startWriteSettingsPermissionFlow(REQUEST_READ_EXTERNAL_STORAGE_ALARMS, itemId);
                    }
                    break;
                }

                case CONTEXT_MENU_SHARE: {
                    Intent shareIntent = null;
                    if (shareAllowed) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String itemText = buildNowPlayingText(audioItem);
                                // Falls back to the station name resolved from listIndexRes when
                                // the built text is empty.
                                if (itemText.length() == 0){
                                    itemText = getString(R.string.listening_to, StationNameResolver.getStationName(this, listIndexRes));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT,  itemText);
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
                }

                // Downloads a non-live track and plays it afterwards. The service is not told to
                // play directly: a PendingIntent with a PLAY action, track index, player type 3,
                // playlist id, manager prefix, optional title and a nested PendingIntent that
                // reloads the playlist file is given to the cache service with the download.
                case CONTEXT_MENU_DOWNLOAD_TRACK_AND_PLAY: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code, because the system
                            // matches PendingIntents by intent and request code and ignores
                            // extras, so a reused code could return an earlier intent.
                            int requestCode = RequestCodeGenerator.next();
                            Playlist sourcePlaylist = playlist;
                            String title = audioItem.title;

                            Intent playCheckIntent = new Intent("com.mivorio.dev396765.app388447.audio.action.PLAY", null, this, AudioService.class);
                            playCheckIntent.putExtra("com.mivorio.dev396765.app388447.extra.TRACK_INDEX", itemId);
                            playCheckIntent.putExtra("com.mivorio.dev396765.app388447.extra.PLAYER_TYPE", 3);

                            if (sourcePlaylist != null) {
                                playCheckIntent.putExtra("com.mivorio.dev396765.app388447.extra.PLAYLIST_ID", sourcePlaylist.id);
                            }
                            playCheckIntent.putExtra("com.mivorio.dev396765.app388447.extra.PLAYLIST_MANAGER_PREFIX", Radio91748_PlaylistManager.getPrefix());

                            if (title != null && !title.isEmpty()) {
                                playCheckIntent.putExtra("com.mivorio.dev396765.app388447.extra.TITLE", title);
                            }

                            Intent loadIntent = Radio91748_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            int playlistRequestCode = RequestCodeGenerator.next();
                            playCheckIntent.putExtra("com.mivorio.dev396765.app388447.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, playlistRequestCode, loadIntent, 0));

                            PendingIntent playActionIntent = PendingIntent.getService(this, requestCode, playCheckIntent, 0);
                            if (playActionIntent != null) {
                                // With the cache service bound the download is started directly;
                                // otherwise a DOWNLOAD intent starts the service with the URI, the
                                // autoplay flag and the play intent as extras.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true, playActionIntent);
                                } else {
                                    final String DOWNLOAD = "com.mivorio.dev396765.app388447.AudioCache.action.DOWNLOAD";
                                    final String EXTRA_AUTOPLAY = "com.mivorio.dev396765.app388447.extra.AUTOPLAY";
                                    final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev396765.app388447.extra.AUTOPLAY_INTENT";
                                    final String EXTRA_FROM_URI = "com.mivorio.dev396765.app388447.extra.FROM_URI";

                                    Intent intent = new Intent(DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                                    intent.putExtra(EXTRA_AUTOPLAY, true);
                                    intent.putExtra(EXTRA_AUTOPLAY_INTENT, playActionIntent);
                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Radio", "Play", "Radio91748");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }

                // Same route without autoplay; live streams and non-downloadable items are skipped
                // silently.
                case CONTEXT_MENU_DOWNLOAD_TRACK: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                            } else {
                                final String DOWNLOAD = "com.mivorio.dev396765.app388447.AudioCache.action.DOWNLOAD";
                                final String EXTRA_AUTOPLAY = "com.mivorio.dev396765.app388447.extra.AUTOPLAY";
                                final String EXTRA_FROM_URI = "com.mivorio.dev396765.app388447.extra.FROM_URI";

                                Intent intent = new Intent(DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                                intent.putExtra(EXTRA_AUTOPLAY, false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                // Deletes the cached copy directly when the cache service is bound, otherwise
                // through a DELETE intent with the URI.
                case CONTEXT_MENU_DELETE_DOWNLOADED_TRACK: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(audioItem.uri);
                            } else {
                                final String DELETE = "com.mivorio.dev396765.app388447.AudioCache.action.DELETE";
                                final String EXTRA_FROM_URI = "com.mivorio.dev396765.app388447.extra.FROM_URI";

                                Intent intent = new Intent(DELETE, null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                // Cancelling needs the bound cache service; without it nothing happens.
                case CONTEXT_MENU_CANCEL_DOWNLOAD: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }

                case CONTEXT_MENU_PLAY_TRACK_ITEM:
                case CONTEXT_MENU_PLAY_SELECTED_ITEM: {
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();

                    Analytics.logEvent("Radio", "Play", "Radio91748");
                    break;
                }

                // Pause and stop act only when the service is playing this screen's playlist and
                // the row is its current track; other rows are ignored.
                case CONTEXT_MENU_PAUSE_SELECTED_ITEM: {
                    if (audioService != null && playlist != null) {
                        boolean shouldPause = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            shouldPause = playlist.isCurrentIndex(itemId);
                        }
                        if (shouldPause) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }

                // Stops playback when the row is the current track, then drops its cache priority
                // to 0. For any other row the priority is still reset when the cache service is
                // bound. The list is redrawn when either happened.
                case CONTEXT_MENU_STOP_AND_DELETE_SELECTED_ITEM: {
                    if (audioService != null && playlist != null) {
                        boolean shouldStop = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            shouldStop = playlist.isCurrentIndex(itemId);
                        }
                        if (shouldStop) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setItemPriority(playlist.getUri(itemId), 0);
                            }
                            shouldStop = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setItemPriority(playlist.getUri(itemId), 0);
                                shouldStop = true;
                            }
                        }

                        if (shouldStop) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                case CONTEXT_MENU_STOP_SELECTED_ITEM: {
                    if (audioService != null && playlist != null) {
                        boolean shouldStop = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            shouldStop = playlist.isCurrentIndex(itemId);
                        }
                        if (shouldStop) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }

                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Stores the code and row first so the dialog callbacks and onRequestPermissionsResult can
     * find them. Without storage write permission it either explains first, when the platform says
     * a rationale is due, or asks directly; with it the sound is set at once and the pending state
     * cleared.
     */
    private void startRingtonePermissionFlow(int requestCode, int rowIndex) {
        pendingRequestCode = requestCode;
        pendingRequestType = rowIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener positiveClicked = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Uses the stored pendingRequestCode because this callback runs
                                // after the dialog is answered.
                                ActivityCompat.requestPermissions(Radio91748.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelled = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, positiveClicked, cancelled);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Example: code 2 with permission already granted calls setRingtoneFromItem(row,
            // TYPE_NOTIFICATION); an unknown code does nothing.
            switch (requestCode) {
                case REQUEST_READ_EXTERNAL_STORAGE_ALARMS:
                    setRingtoneFromItem(rowIndex, RingtoneManager.TYPE_ALARM);
                    break;
                case REQUEST_READ_EXTERNAL_STORAGE_NOTIFICATIONS:
                    setRingtoneFromItem(rowIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_READ_EXTERNAL_STORAGE:
                    setRingtoneFromItem(rowIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }

    /**
     * Starts the playlist manager with a LOAD request for the playlist file and the given max age.
     * PlaylistManagerReceiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts that
     * follow.
     */
    private void loadPlaylist(long maxAgeInMillies) {
        Intent intent = new Intent("com.mivorio.dev396765.app388447.Radio91748.PlaylistManager.action.LOAD", null, this, Radio91748_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillies);
        startService(intent);
    }

	void showTrackInfo(AudioItem item, TrackInfo info) {
        // Clears the loader state at once, then posts the dialog work to the main-thread handler
        // so it runs on the main thread whatever thread calls this. Artist, album and year are
        // blanked and the scroll offset reset to the top.
        trackInfoLoader = null;
        pendingTrackInfoItem = null;

		if (handler != null) {
			final AudioItem finalItem = item;
			final TrackInfo finalInfo = info;

            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_LOADING_ID3);

                    String status;
                    // Compared by reference with TrackInfo.empty(); any other instance, even one
                    // with blank fields, takes the detailed branch, which puts the song title two
                    // line breaks under the item title.
                    if (finalInfo != null && finalInfo != TrackInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        trackInfoTitle = finalInfo.getSongTitle().length() > 0 ? (finalItem.title + newline + newline + finalInfo.getSongTitle()) : finalItem.title;
                        // status != 0 selects the online text. Example: status 1 with 12 current
                        // and 9 unique listeners gives the online line, then current, peak, max
                        // listener and bitrate lines, each separated by the platform line
                        // separator.
                        status = getString(finalInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                                getString(R.string.metadata_current_listeners, finalInfo.currentListeners, finalInfo.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, finalInfo.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, finalInfo.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, finalInfo.bitrate);
                    } else {
                        trackInfoTitle = finalItem.title;
                        status = "";
                    }

                    trackInfoShoutcast = status;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = finalItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // The event label depends on whether the item's URI differs from lastBadHtml.
                    Analytics.logEvent("Radio", "Show Track Info", isNewBadHtml(finalItem.uri)
                            ? "Valid 7.html"
                            : "Invalid 7.html");
                }
            });
		}
	}

	/**
	 * Creates the adapter on first use, with this activity as context and both listeners, or
	 * points the existing one at the current playlist, then restores the saved scroll position.
	 */
	private void refreshPlaylistAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio91748));
            } else {
                TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            restoreListPosition();

            if (playlist != null && audioService != null) {
                boolean isSamePlaylist = false;
                // Pending auto-play starts only when the service is stopped, or paused on a
                // different playlist, so a track paused on this playlist is not replaced.
                if (autoPlayTrack >= 0) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(autoPlayTrack);

                    }
                    // autoPlayTrack is cleared even when nothing was started, so the request is
                    // used at most once.
                    autoPlayTrack = -1;
                } else if (autoPlayPending) {
                    isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped()
                        || (audioService.isPaused() && !isSamePlaylist)) {
                        playTrack(0);
                    }
                }
                // Cleared whether or not it triggered playback, but only when both the playlist
                // and the service exist.
                autoPlayPending = false;
            }
        }
    }

	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences(PREFS_AUDIO, MODE_PRIVATE);
	}

    /**
     * Resolution order: the saved preference, then the local playlist, then the service, then
     * SEQUENTIAL. A saved name that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAudioPreferences();
        String savedMode = (prefs != null) ? prefs.getString(PREFS_SHUFFLE, null) : null;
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
     * Repeat mode comes only from preferences, defaulting to OFF; the loaded and expanded playlist
     * handlers apply it to each new playlist.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getAudioPreferences();
        String name = prefs != null ? prefs.getString(PREFS_REPEAT, null) : null;
        return name != null ? Playlist.RepeatMode.valueOf(name) : Playlist.RepeatMode.OFF;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs each time a managed dialog is shown. For track info it copies the stored fields
		// into the inflated view; for the loading dialog it starts the fetch, so showDialog with
		// the loading id is what begins loading.
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_TRACK_INFO: {
				// Nothing is filled unless showingTrackInfo is set and the view inflated by
				// onCreateDialog exists.
				if (showingTrackInfo && trackInfoView != null) {
					TextView textView;

					textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title);
						textView.setText(title);
					}

					View view1;
					View view2;

					// Artist, album, year, status and description all follow one rule: heading,
					// divider and text are hidden together when the value is null or empty, and
					// shown with the text otherwise. showTrackInfo blanks artist, album and year,
					// so those stay hidden for the items it fills.
					view1 = trackInfoView.findViewById(R.id.artist_heading);
					view2 = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist == null) || (trackInfoArtist.length() == 0)) {
						if (view1 != null) {
							view1.setVisibility(View.GONE);
						}
						if (view2 != null) {
							view2.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					} else {
						if (view1 != null) {
							view1.setVisibility(View.VISIBLE);
						}
						if (view2 != null) {
							view2.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}

					view1 = trackInfoView.findViewById(R.id.album_heading);
					view2 = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum == null) || (trackInfoAlbum.length() == 0)) {
						if (view1 != null) {
							view1.setVisibility(View.GONE);
						}
						if (view2 != null) {
							view2.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					} else {
						if (view1 != null) {
							view1.setVisibility(View.VISIBLE);
						}
						if (view2 != null) {
							view2.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}

					view1 = trackInfoView.findViewById(R.id.year_heading);
					view2 = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear == null) || (trackInfoYear.length() == 0)) {
						if (view1 != null) {
							view1.setVisibility(View.GONE);
						}
						if (view2 != null) {
							view2.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					} else {
						if (view1 != null) {
							view1.setVisibility(View.VISIBLE);
						}
						if (view2 != null) {
							view2.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}

                    view1 = trackInfoView.findViewById(R.id.shoutcast_heading);
                    view2 = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() == 0)) {
                        if (view1 != null) {
                            view1.setVisibility(View.GONE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (view1 != null) {
                            view1.setVisibility(View.VISIBLE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    view1 = trackInfoView.findViewById(R.id.description_heading);
					view2 = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription == null) || (trackInfoDescription.length() == 0)) {
						if (view1 != null) {
							view1.setVisibility(View.GONE);
						}
						if (view2 != null) {
							view2.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					} else {
						if (view1 != null) {
							view1.setVisibility(View.VISIBLE);
						}
						if (view2 != null) {
							view2.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								final ScrollView scrollViewFinal = scrollView;
								// Posted so it runs after the new text has been laid out; it
								// restores the offset captured in onSaveInstanceState.
								scrollView.post(new Runnable() { public void run() { scrollViewFinal.scrollTo(0, trackInfoScrollY); } });
							}
						}
					}
				}
			}
			break;

            case DIALOG_LOADING_ID3: {
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    // Live streams fetch status remotely unless their URI equals lastBadHtml, in
                    // which case empty info is shown at once. Other items read metadata from an
                    // asset file descriptor or fetch their URI; each loader is kept in
                    // trackInfoLoader so cancelling the dialog can stop it.
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            pendingTrackInfoItem = item;
                            // The callback receives this activity and the item; its result
                            // handling lives in that callback class.
                            Downloader.DownloadListener callback = new Radio91748$15(this, item);
                            RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
                            trackInfoLoader = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackInfo.empty());
                        }
                    } else {
                        pendingTrackInfoItem = item;
                        MetadataCallback callback = new Radio91748$16(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            trackInfoLoader = assetTask;
                            try {
                                String filename = item.uri;
                                // The asset path is the playlist folder joined with the item URI,
                                // or the URI alone without a folder. Example: folder "audio" and
                                // URI "a.mp3" open "audio/a.mp3".
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    folder = folder + "/" + filename;
                                } else {
                                    folder = filename;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(folder);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();

                                trackInfoLoader = null;
                                pendingTrackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Radio91748$17(this, item));
                                }
                            }
                        } else {
                            HtmlFetchTask fetchTask = new HtmlFetchTask(callback);
                            trackInfoLoader = fetchTask;
                            fetchTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item, a callback built with this activity is posted and an
                    // error event logged.
                    if (handler != null) {
                        handler.post(new Radio91748$18(this));
                    }

                    Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                }
            }
        }
    }

    private boolean isNewBadHtml(String html) {
        // True for a non-null value that differs from lastBadHtml; null never counts as new.
        return html != null && !html.equals(lastBadHtml);
    }

    @Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		switch (id) {
			case DIALOG_TRACK_INFO: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
    				.setTitle(R.string.track_info_dialog_title)
    				.setView(trackInfoView)
    				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
    					@Override
						public void onClick(DialogInterface dialog, int which) {
    						showingTrackInfo = false;
    					}
    				})
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }})
                        .create();
			}
			break;

            case DIALOG_LOADING_ID3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running loader; removeDialog makes the
                // next showDialog build a fresh dialog, which runs onPrepareDialog and so starts a
                // new fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_LOADING_ID3);
                        }
                    }
                });
                dialog = progressDialog;
            }
            break;

			default: {
				dialog = super.onCreateDialog(id);
			}
			break;
		}

		return dialog;
	}

    /**
     * Writes the mode to the local playlist, to the service's playlist (possibly the same object)
     * and to preferences with commit, so getPlaylistMode finds it first after a restart. A toast
     * appears only for a non-empty message; the options menu passes null.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_SHUFFLE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Unlike shuffle, the service receives the mode through setRepeatMode instead of a write to
     * its playlist field.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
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
                editor.putString(PREFS_REPEAT, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share is pinned to the toolbar when sharePresent. Refresh is kept only when
        // needRefreshAction, and a progress request made before the menu existed is applied now;
        // without refresh, refreshMenuItem is nulled so show and hide fall back to the flag.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (sharePresent) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Returns true only for cases that set isHandled; the shuffle items change the mode but
        // still go on to super, and the repeat items do nothing without a loaded playlist.
        boolean isHandled = false;
		switch (menuItem.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    isHandled = true;
                }
            }
            break;

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    isHandled = true;
                }
            }
            break;

            case R.id.repeat_mode_all:  {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    isHandled = true;
                }
            }
            break;

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                isHandled = true;
            }
            break;

            case R.id.refresh: {
                // The scroll position is saved first because the expanded playlist rebuilds the
                // list and refreshPlaylistAdapter restores the position from preferences.
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                Analytics.logEvent("Radio", "Refresh", "Radio91748");
                Analytics.logEvent("Radio", "Refresh", null);

                isHandled = true;
            }
            break;

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                isHandled = true;
            }
            break;

            case R.id.share: {
                // Share text preference: the service's now-playing text when it has a current
                // track, skipping the no_track placeholder, plus the URI for web links; else text
                // built from the playlist's current item; finally the station name. Example: now
                // playing "Song" on a web link gives listening_to("Song"), a space and the URI.
                String message = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0) {
                        String noTrack = getString(R.string.no_track);
                        if (!nowPlaying.equals(noTrack)) {
                            message = getString(R.string.listening_to, nowPlaying);
                        }
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.isWebLink()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        String url = item.uri;
                        message += url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = buildNowPlayingText(playlist.getCurrentItem());

                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to, StationNameResolver.getStationName(this, listIndexRes));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                isHandled = true;
            }
            break;

            default:
                break;
		}

		return isHandled || super.onOptionsItemSelected(menuItem);
	}

    private void savePlaylist() {
    	// The playlist reaches the manager through its static setLoadedPlaylist slot, set before
    	// the SAVE intent starts; the intent itself carries only the file name.
    	Intent intent = new Intent("com.mivorio.dev396765.app388447.Radio91748.PlaylistManager.action.SAVE", null, this, Radio91748_PlaylistManager.class);
    	intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio91748_PlaylistManager.setLoadedPlaylist(playlist);
    	startService(intent);
    }

    /**
     * Checks in order: external storage mounted, playlist present, row valid, item not a live
     * stream, and a phone device or a non-ringtone type. Each failure shows its own toast; success
     * starts SetRingtoneService with the item, playlist folder and RingtoneManager type. Example:
     * a notification sound on a device without a phone radio still proceeds.
     */
    private void setRingtoneFromItem(int rowIndex, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        } else {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(rowIndex)) {
                    item = playlist.getItem(rowIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (isPhoneDevice() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev396765.app388447.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev396765.app388447.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev396765.app388447.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Builds "title (artist, album, year)" from the parts present, appends the URI for web links,
     * or uses the URI when there is no title, then wraps it in the listening_to string. Example:
     * title "Song" and artist "Band" only gives "Song (Band)". A null item wraps an empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String message = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear)  {
                    String infoText = title + " (";
                    if (hasArtist) {
                        infoText += artist;
                        if (hasAlbum) {
                            infoText += ", " + album;
                        }
                        if (hasYear) {
                            infoText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        infoText += album;
                        if (hasYear) {
                            infoText += ", " + year;
                        }
                    } else { // hence hasYear
                        infoText += year;
                    }
                    title = infoText + ")";
                }
                if (item.isWebLink()) {
                    message = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    message = title;
                }
            } else { // no title
                if (item.uri != null && item.uri.length() > 0) {
                    message = item.uri;
                }
            }
        }

        String title = getString(R.string.listening_to, message);
        return title;
    }

	/**
	 * Maps a RingtoneManager type to its display name; any other value throws
	 * IllegalArgumentException, so callers pass only the three types.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int typeResId;
	
		switch (ringtoneType) {
	    	case RingtoneManager.TYPE_RINGTONE:
				typeResId = R.string.ringtone;
	    		break;
	    	case RingtoneManager.TYPE_NOTIFICATION:
	    		typeResId = R.string.notification_sound;
	    		break;
	    	case RingtoneManager.TYPE_ALARM:
	    		typeResId = R.string.alarm_sound;
	    		break;
	    	default:
	    		throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}
	
		return getString(typeResId);
	}

	/**
	 * Looks the view up on first use and does nothing when the layout has no time view.
	 */
	private void setCurrentTimeText(String formattedTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
        	currentTimeView.setText(formattedTime);
        }
    }
    
    /**
     * statusText is recorded even when no title view exists, so it is still saved across
     * recreation and checked by the stop handling.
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
        }
    }

	public class AudioServiceReceiver extends BroadcastReceiver {

		/**
		 * Handles the service broadcasts registered in onStart. All of them are ignored unless the
		 * service is playing this screen's playlist, so another screen's playback does not touch
		 * these controls.
		 */
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
            if (!isPlaylistActive()) {
                return;
            }

			if ("com.mivorio.dev396765.app388447.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev396765.app388447.extra.STATE");
				intent.getIntExtra("com.mivorio.dev396765.app388447.extra.PLAYER_TYPE", 0);

				// valueOf throws when the STATE extra is null or names no PlaybackState constant.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
                    // Playing and Preparing stop the blink and force the time visible, since the
                    // blink may have left it hidden; Paused starts the blink.
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);

                        if (blinkRunner != null && currentTimeView != null) {
                            blinkRunner.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                    }
                    break;

                    case Preparing: {
                        if (audioService != null) {
                            String nowPlaying = audioService.getNowPlayingText();

                            setTrackTitle(nowPlaying);
                        }

                        updatePlayPauseButtons(true);
                        if (blinkRunner != null && currentTimeView != null) {
                            blinkRunner.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                    }
                    break;

                    case Paused: {
                        updatePlayPauseButtons(false);

                        if (blinkRunner != null) {
                            blinkRunner.start();
                        }

                    }
                    break;

					case Stopped: {
                        // The seek bar is looked up here when missing, so Stopped is where it is
                        // first bound.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (blinkRunner != null && currentTimeView != null) {
                            blinkRunner.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // keep "No Track" instead of overwriting it with an empty string
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    }
					break;

                    default:
                        break;
				}

                // update adapter duration text
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.mivorio.dev396765.app388447.broadcast.POSITION_CHANGED".equals(action)) {
                // Both branches format the same SEEK_POSITION extra, defaulting to 0; only the
                // first also moves the seek bar.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev396765.app388447.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);

                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPostion = intent.getIntExtra("com.mivorio.dev396765.app388447.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPostion));
                }
			} else if ("com.mivorio.dev396765.app388447.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            	String title =  intent.getStringExtra("com.mivorio.dev396765.app388447.extra.NOW_PLAYING_TEXT");
            	// Empty text becomes the no_track placeholder. Non-empty text is replaced by an
            	// empty string when the service is stopped and the current title is not the
            	// placeholder, matching the blanking done on Stopped.
            	if (title == null || title.length() == 0) {
            		title = getString(R.string.no_track);
            	} else {
                    if (audioService != null) {
                        AudioService.PlaybackState playbackState = audioService.getState();
                        if (playbackState == AudioService.PlaybackState.Stopped) {
                            String currentText = statusText;
                            if (currentText != null && !currentText.equals(getString(R.string.no_track))) {
                                title = "";
                            }
                        }
                    }
                }
				setTrackTitle(title);
			} else if ("com.mivorio.dev396765.app388447.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev396765.app388447.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev396765.app388447.extra.ERROR_MESSAGE");
                // A null message leaves the current title unchanged.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
		}
	}

    /**
     * Refreshes controls from the service when it is playing this playlist. The title is set only
     * while trackTitleView has not been looked up, so playTrack and onStop null it to force a
     * refresh; later titles come from broadcasts. The progress loop starts a second later if
     * playing.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlaylistActive()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    String nowPlaying = audioService.getNowPlayingText();
                    setTrackTitle(nowPlaying);
                }

                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    setCurrentTimeText("0:00");
                }

                // The loop is posted through the time view, so it starts only when
                // setCurrentTimeText found one.
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressRunner, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            boolean isPlaying = audioService.isPlaying();
            updatePlayPauseButtons(isPlaying);
        }
    }

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Loaded and expanded results both take the manager's static loaded playlist, apply saved
		 * repeat and shuffle modes and sync it into the service. A load also saves the file again
		 * and refreshes playback controls; a failed load falls back to expanding from resources;
		 * expand completion or an expand error hides the refresh progress.
		 */
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.mivorio.dev396765.app388447.Radio91748.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed against the old local playlist before it is replaced; false without a
				// service, and true when the service holds no playlist yet.
				boolean isSamePlaylist = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					isSamePlaylist = false;
				}
	
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist loadedPlaylist = Radio91748_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					selectLoadedPlaylistAndSync(playlist);
                    refreshPlaylistAdapter();
                    // auto-save the loaded playlist
                    savePlaylist();

					// isSamePlaylist is false without a service, so audioService is non-null here.
					if (isSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();

                    boolean playingOrPaused = audioService != null && isPlaylistActive() &&
                        (audioService.getState() == AudioService.PlaybackState.Paused);

                    if (playingOrPaused) {
                        if (blinkRunner != null) {
                            blinkRunner.start();
                        }
					}
				}
			} else if ("com.mivorio.dev396765.app388447.Radio91748.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
			} else if ("com.mivorio.dev396765.app388447.Radio91748.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isSamePlaylist = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					isSamePlaylist = false;
				}
	
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist loadedPlaylist = Radio91748_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					selectLoadedPlaylistAndSync(playlist);
                    refreshPlaylistAdapter();

					if (isSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

                hideRefreshAction();
			} else if ("com.mivorio.dev396765.app388447.Radio91748.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev396765.app388447.Radio91748.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus result = PlaylistStatus.valueOf(status);
                    switch (result) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
			}
		}
	}

	/**
	 * Background pass that reconciles AudioCacheService records with files on disk and with what
	 * the service is playing. It reads the activity through radio, which must be set before
	 * execute, and returns whether any record changed so onPostExecute can redraw the list on the
	 * main thread.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio91748 radio;

        @Override
		protected void onCancelled() {
		}

		@Override
		protected Object doInBackground(Object... params) {
            boolean playlistUpdated = false;

            if (radio.playlist != null && radio.audioCacheService != null) {

                boolean cached;
                // Queued downloads start only while a network connection is reported.
                boolean streamingAllowed = NetworkState.isConnected();

                if  (radio.audioService != null) {
                    boolean isSamePlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());

                    // AudioItem.empty() is used when the service plays another playlist, so
                    // isSameItem below matches no row.
                    AudioItem audioItem = isSamePlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = radio.playlist.size();

                    // isCancelled is checked at each step so the cancel(true) in onStop ends the
                    // pass early.
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String trackUri = item.uri;

                        boolean isPlaying = item.isSameItem(audioItem);

                        // For completed entries: a pinned entry whose file is gone loses its flag;
                        // an unpinned DOWNLOADED entry gets the flag if its file exists or is
                        // reset to NONE if not. Example: unpinned, DOWNLOADED, file deleted gives
                        // status NONE and playlistUpdated true.
                        if (radio.audioCacheService.isComplete(trackUri)) {
                            CacheItem cacheItem = radio.audioCacheService.getCacheItem(trackUri);
                            if (cacheItem.pinned) {
                                cached = false;
                                if (radio.audioCacheService != null && cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 && new File(radio.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
                                    cached = true;
                                }
                                if (!cached) {
                                    radio.audioCacheService.setItemFlag(trackUri, false);
                                    playlistUpdated = true;
                                }
                            } else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    cached = false;
                                    if (radio.audioCacheService != null && cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 && new File(radio.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
                                        cached = true;
                                    }
                                    if (cached) {
                                        radio.audioCacheService.setItemFlag(trackUri, true);
                                    } else {
                                        radio.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.NONE);
                                    }
                                    playlistUpdated = true;
                                }
                            }

							CacheItem.CacheState state = cacheItem.state;
							// Uses the state read before the updates above. QUEUED entries are
							// downloaded when online; PLAYING or STREAMING records become STOPPED
							// unless they belong to the item the service is playing in this
							// playlist.
							if (streamingAllowed && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    radio.audioCacheService.download(item.uri);
                                }
							} else if (state == CacheItem.CacheState.PLAYING ||
									state == CacheItem.CacheState.STREAMING) {
								if (!isSamePlaylist || !isPlaying) {
									radio.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.STOPPED);
                                    playlistUpdated = true;
								}
							}
						}

                        // Runs for the playing row whether or not its cache entry is complete: its
                        // record mirrors the service as STREAMING or PLAYING while playing, PAUSED
                        // when paused, and is left alone otherwise.
                        if (isSamePlaylist && isPlaying) {
                            CacheItem.CacheState state = radio.audioService.isPlaying() ?
                                    (radio.audioService.isStreaming() ? CacheItem.CacheState.STREAMING :
                                    CacheItem.CacheState.PLAYING) :
                                    (radio.audioService.isPaused() ? CacheItem.CacheState.PAUSED :
                                    null);

                            if (state != null) {
                                radio.audioCacheService.setItemStatus(trackUri, state);
                                playlistUpdated = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run; no downloads start and
                    // no playback states change.
                    int itemCount = radio.playlist.size();
					for (int i = 0; i < itemCount && !isCancelled(); ++i) {
						AudioItem item = radio.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String trackUri = item.uri;

						if (radio.audioCacheService.isComplete(trackUri)) {
							CacheItem cacheItem = radio.audioCacheService.getCacheItem(trackUri);
							if (cacheItem.pinned) {
								cached = false;
								if (radio.audioCacheService != null && cacheItem.fileName != null &&
										cacheItem.fileName.length() > 0 && new File(radio.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
									cached = true;
								}
								if (!cached) {
									radio.audioCacheService.setItemFlag(trackUri, false);
                                    playlistUpdated = true;
								}
							} else {
								boolean downloaded = cacheItem.state == CacheItem.CacheState.DOWNLOADED;
								if (downloaded) {
									cached = false;
									if (radio.audioCacheService != null && cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 && new File(radio.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
										cached = true;
									}
									if (cached) {
										radio.audioCacheService.setItemFlag(trackUri, true);
									} else {
										radio.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.NONE);
									}
                                    playlistUpdated = true;
								}
							}
						}
					}
                }
			} else if (radio.playlist != null) {
				AudioCacheService service = radio.audioCacheService;
			}

			return playlistUpdated;
		}

		@Override
		protected void onPostExecute(Object result) {
            // Unboxes the Boolean from doInBackground; the list is redrawn only when a record
            // changed and the task was not cancelled.
            boolean playlistUpdated = (Boolean) result;
            if (!isCancelled()) {
                if (playlistUpdated) {
					if (radio.recyclerView != null) {
                        RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                        if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

    // keeps the current track of the service when the loaded playlist replaces its playlist
    private void selectLoadedPlaylistAndSync(Playlist loadedPlaylist) {
        // When the service holds a different playlist object, the loaded one replaces it only if
        // it describes the same list, and its current index is located so the playing track
        // carries over; otherwise the method returns without touching the service. A service with
        // no playlist simply receives the loaded one.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isSameObject((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // If the service's index does not point at its current item, the loaded list
                    // is searched by item, then by URI. Example: service index -1 with current URI
                    // u found at loaded index 4 selects 4.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = loadedPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(currentIndex)) {
                        loadedPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The loaded playlist takes the service's playback state, which saveListPosition
                // later stores.
                loadedPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    private boolean isPlaylistActive() {
        // Used to ignore broadcasts and route controls away from the service when it is playing
        // some other playlist.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Sets the local index, then looks the item up through the adapter and starts nothing if it is
     * missing; the index stays set either way. Otherwise the playlist goes to the service with a
     * PLAY intent for the index, binding with that intent if not yet bound, else refreshing the
     * controls.
     */
    private void playTrack(int listIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(listIndex);
        }

        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(listIndex);
        }
        if (item == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev396765.app388447.extra.TRACK_INDEX", listIndex);
            startService(intent);

            // Nulling the view makes updatePlaybackUi set the title again for the new track.
            trackTitleView = null;

            if (!serviceBound) {
	            bindRequested = true;
         		bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
          	} else {
                updatePlaybackUi();
          	}
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise records the request
     * so onCreateOptionsMenu applies it.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Scrolls to the saved first-visible row, row 0 when nothing was saved.
     */
    private void restoreListPosition() {
    	SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int index = preferences.getInt(PREFS_LIST_INDEX, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
		}
    }

    /**
     * Stores the first fully visible row (0 when none) plus the playlist's state and current index
     * in one commit; called from onPause and before a refresh.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(PREFS_LIST_INDEX, index);
                    if (playlist != null) {
                        editor.putString(PREFS_PLAYER_STATE, playlist.state.name());
                        editor.putInt(PREFS_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.mivorio.dev396765.app388447.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev396765.app388447.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

	/**
	 * Builds a playlist with this screen's name, shuffle mode, repeat OFF and owner class but
	 * without withResources, stores it in the manager's static slot, then asks the manager to
	 * expand the four track arrays into it and save the result. Refresh progress shows until
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
	 */
	private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app388447.Radio91748.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio91748_PlaylistManager.class);
        Playlist.PlaylistExpander loadedPlaylistInfo = new Playlist.PlaylistExpander(this);
        loadedPlaylistInfo.name = "Radio91748/radio_playlist_22";
        loadedPlaylistInfo.source = Playlist.PlaylistSource.AUTOMATIC;
        loadedPlaylistInfo.shuffleMode = getPlaylistMode();
        loadedPlaylistInfo.repeatMode = Playlist.RepeatMode.OFF;
        loadedPlaylistInfo.ownerClassName = getClass().getName();
        Radio91748_PlaylistManager.setLoadedPlaylist(loadedPlaylistInfo.build());
        intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.FILES_RES_ID", R.array.Radio91748_track_files);
        intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio91748_track_titles);
        intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio91748_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio91748_track_types);
        intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    @Override
	public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev396765.app388447.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev396765.app388447.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();

                    Analytics.logEvent("Radio", "Play", "Radio91748");
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }  else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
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
            } else if (viewId == R.id.next) {
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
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
            } else if (viewId == R.id.indicator_shuffle){
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    String message = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
                } else { // shuffling on
                    String message = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
                }
            } else if (viewId == R.id.indicator_repeat){
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF: {
                        String message = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                    }
                    break;

                    case ALL_TRACKS: {
                        String message = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, message);
                    }
                    break;

                    case ONE_TRACK: {
                        String message = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                    }
                    break;

                    default:
                        break;
                }
            }
        }
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio91748_activity_title);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // With -1 the inflated root keeps the id from its own layout instead of taking a new
            // one.
            controlsStub.setInflatedId(-1);
            View inflated = controlsStub.inflate();
            if (inflated == null) {
                controlsStub.setVisibility(View.GONE);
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

        if (listIndexRes == -1) {
            listIndexRes = StationNameResolver.getStationIndex(this);
        }

        boolean resuming = false;
        if (savedInstanceState != null) {
        	showingTrackInfo = savedInstanceState.getBoolean(SS_SHOWING_TRACKINFO);
            lastBadHtml = savedInstanceState.getString(SS_LAST_BAD_7HTML);
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(SS_GETTING_TRACKINFO);
            // A restored in-flight info item counts as resuming, which selects the zero max age
            // below.
            resuming = pendingTrackInfoItem != null;

            trackInfoTitle = savedInstanceState.getString(SS_TRACKINFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SS_TRACKINFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SS_TRACKINFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SS_TRACKINFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SS_TRACKINFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(SS_TRACKINFO_DESCRIPTION);

			trackInfoScrollY = savedInstanceState.getInt(SS_TRACKINFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(SS_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean(SS_REFRESHING);
            needRefreshAction = savedInstanceState.getBoolean(SS_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(SS_PLAYLIST_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // While the manager is already loading no new request is sent; the refresh flags are set
        // up only on a first launch, and progress shows if an expand is running.
        if (!Radio91748_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio91748_track_types, R.array.Radio91748_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

				// Example: a first launch passes 86,400,000 ms; recreation with the info dialog
				// open or a fetch pending passes 0.
				long maxAge = (!showingTrackInfo && !resuming) ? CACHE_MAX_AGE : QUICK_CACHE_MAX_AGE;
				loadPlaylist(maxAge);
			} else {
                // parse playlist directly from static arrays
                Playlist.PlaylistExpander loadedPlaylistInfo = new Playlist.PlaylistExpander(this);
                loadedPlaylistInfo.name = "Radio91748/radio_playlist_22";
				loadedPlaylistInfo = loadedPlaylistInfo.withResources(this, R.array.Radio91748_track_files, 
						R.array.Radio91748_track_titles, R.array.Radio91748_track_descriptions,
						R.array.Radio91748_track_types);
                loadedPlaylistInfo.source = Playlist.PlaylistSource.AUTOMATIC;
                loadedPlaylistInfo.shuffleMode = getPlaylistMode();
                loadedPlaylistInfo.repeatMode = Playlist.RepeatMode.OFF;
				loadedPlaylistInfo.ownerClassName = getClass().getName();
                playlist = loadedPlaylistInfo.build();

				// Without expansion the playlist exists at once, so the adapter is built now
				// instead of waiting for a broadcast.
				refreshPlaylistAdapter();
			}
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio91748_track_types, R.array.Radio91748_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio91748_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdContainer);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyToolbarTheme to take its colours from the toolbar theme.
        applyToolbarTheme(-1);
	}

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
        // A primary colour of -1 leaves the controls background unchanged; the text colour is
        // passed on, so -1 there also falls back to the theme.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(textColor);
    }

    /**
     * Picks primaryColor from the argument, or from the toolbar theme when -1, derives
     * secondaryColor from the theme, then tints the play, pause and stop icons with SRC_IN and
     * colours the title and time text. With argument -1 and no theme attribute, the previous
     * primaryColor stays.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }

        secondaryColor = primaryColor;
        color = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (color != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, color), primaryColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle =  (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView currentTime =  (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }
        ImageView stopIcon = (ImageView) findViewById(R.id.stop);
        if (stopIcon != null) {
            stopIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

	@Override
	public void onStart() {
		// Binds both services once per start, with bindRequested blocking a second bind while
		// connecting, registers the three local receivers if not already registered, then
		// refreshes the controls from whatever service reference is held.
		super.onStart();

        playerMode = PodcastPreferences.getPlayerMode(this);

        if (!serviceBound && !bindRequested) {
        	bindRequested = true;

            Intent intent = new Intent("com.mivorio.dev396765.app388447.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev396765.app388447.extra.PLAYER_TYPE", 3);

        	bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        	// The cache service is bound only alongside the audio service, under the same flags.
        	bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
    		IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app388447.broadcast.STATE_CHANGED");
    		intentFilter.addAction("com.mivorio.dev396765.app388447.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app388447.broadcast.POSITION_CHANGED");
    		intentFilter.addAction("com.mivorio.dev396765.app388447.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app388447.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
    		audioServiceReceiver = new AudioServiceReceiver();
    		if (audioServiceReceiver != null) {
    			broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
    		}
    	}
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app388447.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev396765.app388447.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app388447.Radio91748.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev396765.app388447.Radio91748.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev396765.app388447.Radio91748.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev396765.app388447.Radio91748.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev396765.app388447.Radio91748.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updatePlaybackUi();
    }

    @Override
	public void onResume() {
		super.onResume();
	}

    @Override
	public void onPause() {
		super.onPause();

        // Saving here stores the list position before every stop, configuration changes included.
        saveListPosition();

        retainedConfig = false;
	}

	@Override
	public void onStop() {
		// Stops the blink, saves an expandable playlist unless a save is already running, cancels
		// the cache sync, unbinds both services and unregisters the receivers registered in
		// onStart. View references are dropped so the next start looks them up again.
		super.onStop();
		if (blinkRunner != null) {
			blinkRunner.stop();
		}

        if (playlistExpandable && !Radio91748_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        if (serviceBound) {
            unbindService(serviceConnection);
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
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;

        seekBar = null;

        hideRefreshAction();
	}

    @Override
    public void onDestroy() {
        // Cancels any running metadata loader before the activity goes away and drops the service
        // reference.
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
	public void onSaveInstanceState(Bundle outState) {
		// The in-flight info item is stored only when present, so onCreate's resuming flag is
		// false otherwise.
		super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable(SS_GETTING_TRACKINFO, pendingTrackInfoItem);
        }

        outState.putString(SS_LAST_BAD_7HTML, lastBadHtml);

        outState.putBoolean(SS_SHOWING_TRACKINFO, showingTrackInfo);

		// The scroll offset is read from the live dialog view so a recreated dialog reopens the
		// description at the same place.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				// grab latest scroll position before saving
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(SS_TRACKINFO_SCROLL_Y, trackInfoScrollY);
			}
		}

		outState.putString(SS_TRACKINFO_TITLE, trackInfoTitle);
		outState.putString(SS_TRACKINFO_ALBUM, trackInfoAlbum);
		outState.putString(SS_TRACKINFO_ARTIST, trackInfoArtist);
        outState.putString(SS_TRACKINFO_YEAR, trackInfoYear);
        outState.putString(SS_TRACKINFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(SS_TRACKINFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(SS_REFRESHING, progressWhenReady);
        outState.putBoolean(SS_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(SS_PLAYLIST_EXPANDABLE, playlistExpandable);

        outState.putString(SS_STATUS_TEXT, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

    @Override
	protected void onRestart() {
        // For expandable playlists reads the manager's last status: EXPANDED expands again from
        // resources, SAVED reloads the file with the 24-hour max age, and other statuses leave the
        // playlist as it is.
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();
        }

        if (playlistExpandable) {
            PlaylistStatus status = Radio91748_PlaylistManager.readStatus(this);

	        if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
	            return;
	        } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(CACHE_MAX_AGE);
                return;
            }
        }
	}

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

	@Override
	protected void onUserLeaveHint() {
		// called when the user leaves the activity
		// (for any reason, e.g. App-switch, Call-start etc)
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The row comes from pendingRequestType, stored before the request. A grant for one of the
        // three codes sets the matching sound type and a denial does nothing; pending state is
        // cleared afterwards in every case, including codes passed to super.
        int rowIndex = pendingRequestType;
        int ringtoneType;
        switch (requestCode) {
            case REQUEST_READ_EXTERNAL_STORAGE_ALARMS: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    setRingtoneFromItem(rowIndex, ringtoneType);
                }
                break;
            }
            case REQUEST_READ_EXTERNAL_STORAGE_NOTIFICATIONS: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    setRingtoneFromItem(rowIndex, ringtoneType);
                }
                break;
            }
            case REQUEST_READ_EXTERNAL_STORAGE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    setRingtoneFromItem(rowIndex, ringtoneType);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    /**
     * Explains the need, then opens the system write-settings screen for this package with
     * REQUEST_WRITE_SETTINGS_PERMISSION; declining or cancelling clears the pending state so no
     * stale flow resumes.
     */
    private void startWriteSettingsPermissionFlow(int requestCode, int rowIndex) {
        pendingRequestCode = requestCode;
        pendingRequestType = rowIndex;

        DialogInterface.OnClickListener positiveClicked = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev396765.app388447"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelled = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        };
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, positiveClicked, cancelled);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The permission is checked again with canWriteSettings instead of being read from
        // resultCode; if granted and a flow is pending, the storage permission step runs next.
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestType != -1) {
                    startRingtonePermissionFlow(pendingRequestCode, pendingRequestType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean canWriteSettings() {
        boolean enabled = true;
        // Settings.System.canWrite exists from API 23; earlier versions need no runtime grant, so
        // true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            enabled = Settings.System.canWrite(this);
        }
        return enabled;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private boolean isPhoneDevice() {
        // only a device that reports no phone type is treated as not being a phone
        boolean isPhone = false;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager also counts as a phone.
        if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
             isPhone = true;
        }
        return isPhone;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String title = getString(R.string.Radio91748_activity_title);
        return title;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        String activityType = "Radio";
        return activityType;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                    DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons and tells them apart by its which argument.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private static boolean isExternalStorageMounted() {
        String externalDir = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(externalDir);
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause replaces play only when playing and the service is playing this playlist. Example:
        // another screen's playlist playing leaves play visible here.
        isPlaying = isPlaying && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Creates the Toast once with empty text and reuses it, so each call replaces the previous
     * message; empty or null messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
}
