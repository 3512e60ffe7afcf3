/*
 * Runs the screen for one radio playlist: it builds or loads the playlist, lists its tracks in a
 * RecyclerView, and passes play, pause, stop, skip and mode changes to a bound AudioService.
 * onStart binds the audio and cache services and registers three local broadcast receivers, and
 * onStop saves the playlist when no load is running, cancels the cache sync task, unbinds and
 * unregisters; the callbacks in between rely on that started state. Loading and expanding the
 * playlist happen in Radio72195_PlaylistManager. It reports back through broadcasts, which replace
 * currentPlaylist, move the service's current track into the new list and redraw the rows.
 * Per-track context actions set ringtones behind write-settings and storage permission checks,
 * share text, drive cache downloads, or open a track info dialog whose data a background loader
 * fetches and the saved instance state keeps across recreation.
 */
package com.mivorio.dev396765.app388447;

import android.app.AlertDialog;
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

public class Radio72195 extends MivorioActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * One checker shared by every instance of this activity; isParentReachable asks it whether the
     * "material" parent can be reached from here.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * -1 means the station is not resolved yet; onCreate fills it from StationNameResolver, and
     * both share paths use it to name the station when no track text can be built.
     */
    int stationId = -1;

    /**
     * The playlist this screen shows and edits. It is built in onCreate from resource arrays, or
     * replaced when the playlist manager reports a loaded or expanded list. On service connect it
     * can be replaced by the service's own instance when both describe the same playlist, so the
     * screen and the service then work on one object.
     */
    private Playlist currentPlaylist;

    /**
     * Last text given to setTitleText, kept even when no title view exists so it is saved for
     * recreation and so the Stopped handling can compare it with the no-track string.
     */
    private String statusText;

    private SeekBar seekBar;

    private TextView currentTimeView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private LocalBroadcastManager localBroadcast;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Content view of the track info dialog, set when that dialog is created; onPrepareDialog
     * fills its children and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Contents of the track info dialog. showTrackInfo writes them, onSaveInstanceState saves them
     * and onCreate restores them, so a dialog shown again after rotation is refilled from these
     * fields without a new fetch.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Track Info fetcher
    AudioItem trackInfoItem;
    /**
     * Background fetch for the track info, or null. The progress dialog's cancel listener and
     * onDestroy cancel it, and showTrackInfo clears it once a result arrives.
     */
    TrackInfoLoader trackInfoLoader;

    /**
     * Uri of the last live stream whose info fetch reported an error; isNewBadHtml compares
     * against it so that uri is not fetched again straight away. It is volatile, so a write made
     * from the download listener is visible to any thread that reads it.
     */
    volatile String lastBadHtml;
    
    /**
     * True when the resource arrays describe a playlist that the playlist manager has to expand.
     * It gates the reload in onRestart and the save in onStop, and is saved across recreation.
     */
    private boolean playlistExpandable;

    /**
     * Sound action (1 ringtone, 2 notification, 3 alarm) and track waiting for a permission
     * answer; -1 in both means nothing is pending. They carry the request across the rationale
     * dialog, the system settings screen and the result callbacks, and are reset once an answer
     * arrives or the user declines.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;

    /**
     * One Toast reused by showToast, so repeated messages update the same toast instead of
     * creating a new one each time.
     */
    private Toast toast = null;

    /**
     * serviceBound is set when the audio connection reports in. bindRequested stops onStart from
     * binding a second time while a bind is still on its way. onStop clears both only after it
     * unbinds.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Colors applied to the player controls by applyTheme; these defaults are replaced from the
     * toolbar theme or from the swatch color.
     */
    private int accentColor = 0xdfffffff;
    private int contrastColor = 0xdfffffff;


    /**
     * Switches for the per-track context menu items. onContextItemSelected checks the same flag
     * again before acting, so a disabled action does nothing even if its item is somehow selected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;

    
    /**
     * Phase of the paused-time blink: each tick shows the time when this is true, hides it when it
     * is false, then flips it.
     */
    private boolean blinkVisible = false;
    
    /**
     * Created while the activity is being constructed on the main thread, so runnables posted to
     * it run on the main thread, where views may be touched.
     */
    private final Handler handler = new Handler();

    /**
     * Request to start track 0 once a playlist and the service are both present; updateTrackList
     * and the service connection clear it after handling it.
     */
    private boolean playFirstTrack;
    /**
     * Set when the activity hands out a non-configuration instance for recreation, and cleared
     * again in onPause.
     */
    private boolean retained;
    /**
     * Display rotation read in onCreate; it stays -1 when no display is returned.
     */
    private int rotation = -1;

    /**
     * Service object taken from the binder. It is null until the first connection and after
     * onDestroy, and many methods read it without checking serviceBound, so they test it for null
     * themselves.
     */
    private AudioService audioService;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. It is played and
     * reset to -1 when the service connects, or when updateTrackList runs with both a playlist and
     * the service present.
     */
    private int autoPlayTrack = -1;

    /**
     * True while the track info dialog should be showing. The OK button and cancel clear it, and
     * it is saved so onPrepareDialog refills the dialog after recreation.
     */
    boolean showingTrackInfo;

    private TrackInfoTask infoTask;

    /**
     * On connect it refreshes the player controls, restarts the blink if the service is paused on
     * this playlist, then makes this screen's playlist and the service's playlist agree before any
     * pending auto-play runs.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            syncPlayerUi();
            // A paused service shows a frozen time, so the blink resumes to mark the pause, just
            // as the Paused broadcast does.
            if (audioService != null && isCurrentPlaylistPlaying()) {
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            // If the service already holds a non-empty list that is the same playlist, this screen
            // takes the service's instance so index and state changes are shared, and the adapter
            // is pointed at it. If the service holds no list or an empty one, it is given this
            // screen's list. A different non-empty list in the service is left alone.
            if (currentPlaylist != null && audioService != null) {
                Playlist playlist = audioService.getPlaylist();
                if (playlist != null && playlist.size() != 0)  {
                    if (currentPlaylist.isSamePlaylist(playlist)) {
                        currentPlaylist = playlist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // Auto-play runs only after the playlist is settled above, so the index refers to
                // the list the service now holds. A requested index wins over playFirstTrack, and
                // both are cleared so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstTrack = false;
                } else if (playFirstTrack) {
                    playTrack(0);
                    playFirstTrack = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy, so
            // code that tests audioService for null can still reach it.
            serviceBound = false;
        }
    };

    private AudioCacheService audioCache;
    private boolean cacheBound;

    /**
     * On connect it selects and preloads the cache files and starts a CacheSyncTask that brings
     * the cache states of the playlist's items up to date.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCache = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCache.selectFile("audio_cache.dat");
            audioCache.preloadFile("Radio72195_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // The task reads this activity's fields through owner; onStop cancels it before
            // unbinding the cache.
            cacheSyncTask.owner = Radio72195.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            infoTask = null;
        }
    };

    private BlinkTimer blinkTimer;
    {
        blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                // A tick that comes before the time view has been looked up does nothing and
                // leaves the phase as it was.
                if (currentTimeView != null) {
                    if (blinkVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkVisible = !blinkVisible;
                }
            }
        });
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * refreshItem is the menu's refresh action, or null before the menu exists or after the item
     * is removed. refreshPending remembers a spin request made before the item existed;
     * needsRefresh decides whether the item is kept at all.
     */
    private MenuItem refreshItem;
    private boolean refreshPending;
    private boolean needsRefresh;

    /**
     * Shows the service position once a second. It reschedules itself with postDelayed for 1000 ms
     * while the service reports playing, and stops as soon as it does not. The seek bar posts it
     * when one exists, the time view otherwise.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int curPos = audioService.getPosition();

                    // -1 means the service has no position; the label then falls back to 0:00.
                    if (curPos != -1) {
                        seekBar.setProgress(curPos);
                        setTimeText(TimeFormatter.format(curPos));
                    } else {
                        seekBar.setProgress(curPos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int curPos = audioService.getPosition();
                    if (curPos != -1) {
                        setTimeText(TimeFormatter.format(curPos));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the argument for the listening_to string for one item. With a title the form is Title
     * (Album, Artist, Year), leaving out empty parts, and leaving out the parentheses when all
     * three are empty. For example title "Song", no album, artist "Band" and year "1999" give
     * "Song (Band, 1999)". A titled web link item then gets its uri after a space. Without a title
     * the uri alone is used, and a null item gives an empty argument.
     */
    private String listeningText(AudioItem audioItem) {
        String format = "";
        if (audioItem != null) {
            // Radio Mode: Title (Album, Artist, Year)
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                format = title;
                // The separator is written before each later part, so no comma is left dangling
                // whichever subset is present.
                if (hasAlbum || hasArtist || hasYear) {
                    format += " (";
                    if (hasAlbum) {
                        format += album;
                        if (hasArtist) {
                            format += ", ";
                            format += artist;
                        }
                        if (hasYear) {
                            format += ", ";
                            format += year;
                        }
                    } else if (hasArtist) {
                        format += artist;
                        if (hasYear) {
                            format += ", ";
                            format += year;
                        }
                    } else if (hasYear) {
                        format += year;
                    }
                    format += ")";
                }

                // Only titled items reach here; untitled items already show their uri by itself.
                if (audioItem.isWebLink()) {
                    if (format.length() > 0) {
                        format += " ";
                    }
                    format += audioItem.uri;
                }
            } else {
                // Just use the file name
                String fileName = audioItem.uri;
                if (fileName != null && fileName.length() > 0) {
                    format = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, format);
    }

    /**
     * Maps the RingtoneManager type values 1 (ringtone), 2 (notification) and 4 (alarm) to display
     * names for the toasts in setAsSound. Any other value throws IllegalArgumentException, so
     * callers pass one of these three.
     */
    private String soundTypeName(int type) {
        String typeName = "";
        switch (type) {
            case 1: {
                typeName = getString(R.string.ringtone);
                break;
            }
            case 2: {
                typeName = getString(R.string.notification_sound);
                break;
            }
            case 4: {
                typeName = getString(R.string.alarm_sound);
                break;
            }

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * Lower-cases the literal, giving radio_event.
     */
    private static String eventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * True when the device has a phone radio. A missing TelephonyManager counts as capable, so
     * only an explicit PHONE_TYPE_NONE hides the ringtone menu item and blocks setting a ringtone.
     */
    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio72195_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays and to save
     * it to the JSON file afterwards; the result returns as a PLAYLIST_EXPANDED broadcast. The
     * refresh action starts spinning, or is marked pending if the menu has not been built yet.
     */
    private void expandPlaylist() {
        // Ask the playlist manager to expand the playlist
        Intent intent = new Intent("com.mivorio.dev396765.app388447.Radio72195.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio72195_PlaylistManager.class);

        // A shell playlist carrying the name, owner class, the shuffle mode from getShuffleMode
        // and repeat OFF; it reaches the manager through the static setCurrentPlaylist rather than
        // through the intent, and is set before startService is called.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Radio72195/radio_playlist_1";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio72195_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.FILES_RES_ID", R.array.Radio72195_track_files);
        intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio72195_track_titles);
        intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio72195_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio72195_track_types);
        intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.FILENAME", "Radio72195_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpin();
    }
    
    /**
     * Inflates the control stub, wires the buttons and the list, and restores saved dialog, title
     * and menu state. It then starts a load of an expandable playlist, builds a fixed playlist
     * straight from the resource arrays, or, if the manager is already loading or expanding, only
     * resumes the refresh spin. The services are bound later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio72195_activity_title);
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // setInflatedId(NO_ID) leaves the inflated control layout without an id, and an inflate
        // that returns null hides the stub.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);  
            }
        }
        // The button fields start null in a new instance; the lookup fills them once the controls
        // are inflated, and a button the layout lacks is simply left unwired.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks a station that has not been resolved.
        if (stationId == -1) {
            stationId = StationNameResolver.getStationIndex(this);
        }

        // These two flags pick the cache age for the first load below: coming back with the info
        // dialog open, or with an info fetch under way, asks the load for a fresh file.
        boolean wasShowingTrackInfo = false;
        boolean mightHaveStarted = false;
        if (savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            wasShowingTrackInfo = showingTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A saved item means an info fetch was running when the activity went away.
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                mightHaveStarted = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Puts back the title text shown before recreation.
            if (statusText != null) {
                setTitleText(statusText);
            }

            // Menu state. refreshPending makes onCreateOptionsMenu start the spin once the item
            // exists; needsRefresh keeps the refresh item in the menu.
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstTrack = false;

        // If the manager is already busy, no new load is started; its broadcast will hand the
        // playlist to the receiver registered in onStart.
        boolean hasStarted = Radio72195_PlaylistManager.isLoadingOrExpanding(this);
        if (!hasStarted) {
            // An expandable playlist is loaded from the saved JSON file. Normally a file up to one
            // day old is accepted, 1000 × 60 × 60 × 24 = 86,400,000 ms; after recreation with the
            // info dialog open or an info fetch pending the limit passed is 0 instead.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio72195_track_types, R.array.Radio72195_track_files);
            if (playlistExpandable) {
                needsRefresh = true;

                long maxCachedAgeMilliseconds = 0L;
                if (!wasShowingTrackInfo && !mightHaveStarted) {
                    maxCachedAgeMilliseconds = 1000L * 60L * 60L * 24L;
                }
                startPlaylistLoad(maxCachedAgeMilliseconds);
            } else {
                // A playlist that needs no expansion is built at once from the four resource
                // arrays and shown, without going through the playlist manager.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Radio72195/radio_playlist_1";
                builder = builder.withResources(this, R.array.Radio72195_track_files, R.array.Radio72195_track_titles, R.array.Radio72195_track_descriptions, R.array.Radio72195_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                currentPlaylist = builder.build();

                updateTrackList();
            }
        } else {
            // Only a fresh launch recomputes expandability; after recreation the value restored
            // from the bundle stands.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio72195_track_types, R.array.Radio72195_track_files);
                needsRefresh = playlistExpandable;
            }

            boolean isExpanding = Radio72195_PlaylistManager.isExpanding(this);
            if (isExpanding) {
                startRefreshSpin();
            }
        }

        // Set the volume buttons to control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Setup ads view
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));


        // Query rotation
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null) {
            rotation = d.getRotation();
        }


        // -1 tells applyTheme to take the accent from the toolbar theme.
        applyTheme(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }



    /**
     * Binds both services once per start cycle, registers the three local receivers if they are
     * not registered yet, and syncs the controls. onStop undoes each of these steps.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerMode(this);

        // Bind to the audio service
        if (!serviceBound && !bindRequested) {
            // Set before binding, so a second onStart before the connection arrives does not bind
            // again.
            bindRequested = true;

            Intent startIntent = new Intent("com.mivorio.dev396765.app388447.audio.action.START", null, this, AudioService.class);
            // PLAYER_TYPE 3 is the same value this activity writes to audioService.playerType
            // wherever it hands the service a playlist.
            startIntent.putExtra("com.mivorio.dev396765.app388447.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
            // The cache connection starts the cache sync task when it arrives.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Create the broadcast receivers
        if (audioReceiver == null) {
            // State, now-playing text, position, track change and error broadcasts from the
            // service; the receiver drops all of them unless this screen's playlist is the one the
            // service holds.
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app388447.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev396765.app388447.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev396765.app388447.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev396765.app388447.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev396765.app388447.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcast.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            // Results of SetRingtoneService, which setAsSound starts.
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app388447.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev396765.app388447.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcast.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // Results of playlist load, save and expand requests, and manager errors.
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app388447.Radio72195.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev396765.app388447.Radio72195.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev396765.app388447.Radio72195.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev396765.app388447.Radio72195.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev396765.app388447.Radio72195.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcast.registerReceiver(playlistReceiver, filter);
            }
        }

        // Uses whatever service reference is held at this point; the connection callback syncs
        // again once the bind completes.
        syncPlayerUi();
    }

    /**
     * On return from the stopped state, an expandable playlist is brought up to date from the
     * manager's status: EXPANDED starts another expansion, SAVED a load that accepts a file up to
     * a day old, and other statuses do nothing. Ads resume in the same branch.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Radio72195_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Launch a PlaylistManager.LOAD request
                startPlaylistLoad(1000L * 60L * 60L * 24L);
            }
        }
    }

    /**
     * Sends a LOAD request for the JSON file with the given age limit. The answer comes back as
     * PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, on which the receiver expands the playlist
     * instead.
     */
    private void startPlaylistLoad(long maxCachedAgeMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev396765.app388447.Radio72195.PlaylistManager.action.LOAD", null, this, Radio72195_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.FILENAME", "Radio72195_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCachedAgeMilliseconds);
        startService(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves the list position while the rows are still laid out.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveScroll();

        retained = false;
    }


    /**
     * Tears down what onStart set up. The playlist is saved only while the manager is idle, so no
     * save is sent during a running load or expansion. The cache task is cancelled before the
     * cache service is unbound, because it reads owner.audioCache. The cached title and seek bar
     * views are dropped so they are looked up again next time.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (playlistExpandable) {
            boolean isLoading = Radio72195_PlaylistManager.isLoadingOrExpanding(this);
            if (!isLoading) {
                savePlaylistFile();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbind from the service
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            localBroadcast.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshSpin();
    }

    /**
     * Cancels a running info fetch and drops the info item and the service reference before the
     * superclass tears down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    // 
    // View.OnClickListener implementation
    //

    @Override
    public void onClick(View v) {
        // Handles play, pause, stop, previous, next, shuffle and repeat by view id; a null view is
        // ignored.
        if (v == null) return;
        int id = v.getId();
        if (id == R.id.play) {
            // Play hands this screen's playlist to the service before starting it, so pressing
            // play switches the service to this list. The start index is the playlist's current
            // index, or 0 without a playlist.
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int startIndex;
                if (currentPlaylist != null) {
                    startIndex = currentPlaylist.getCurrentIndex();
                } else {
                    startIndex = 0;
                }
                intent.putExtra("com.mivorio.dev396765.app388447.extra.TRACK_INDEX", startIndex);
                intent.putExtra("com.mivorio.dev396765.app388447.extra.PLAYER_TYPE", 3);
                startService(intent);

                String eventName = eventName();
                String activityTitle = getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio72195");
            }
        } else if (id == R.id.pause) {
            // Pause and stop go to the service as intents, and only while a service reference is
            // held.
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service holds this list, skipping is left to the service. Otherwise only
            // the local current index moves and the rows are redrawn, without starting playback;
            // with no playlist a toast reports it.
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (currentPlaylist != null) {
                    currentPlaylist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (currentPlaylist != null) {
                    currentPlaylist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE: SEQUENTIAL becomes SHUFFLE and any other
            // mode becomes SEQUENTIAL, each with its own toast.
            Playlist.ShuffleMode newMode = getShuffleMode();
            if (newMode == Playlist.ShuffleMode.SEQUENTIAL) {
                newMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(newMode, getString(R.string.audio_shuffle_is_on));
            } else {
                newMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(newMode, getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from the playlist's
            // mode, or from OFF when there is no playlist; setRepeatMode applies each step to the
            // service, the playlist and the preferences.
            Playlist.RepeatMode newMode = currentPlaylist != null ? currentPlaylist.repeatMode : Playlist.RepeatMode.OFF;
            switch (newMode) {
                case OFF:
                    newMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(newMode, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    newMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(newMode, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    newMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(newMode, getString(R.string.repeat_is_off));
                    break;

            }


        }
    }

    /**
     * Makes index the playlist's current track and asks the service to play it. Nothing is sent
     * when the adapter has no item at that index or no service is held, though the playlist index
     * has already moved. The title view is dropped so syncPlayerUi writes the new now-playing
     * text.
     */
    private void playTrack(int index) {

        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(index);
        }

        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev396765.app388447.extra.TRACK_INDEX", index);
                startService(intent);
                // Clear the cached title view so it is refreshed
                trackTitleView = null;
                // With the connection gone, the same intent is used to bind again; otherwise the
                // controls are refreshed straight away.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    syncPlayerUi();
                }
            }
        }
    }

    /**
     * Applies the mode to this screen's playlist and to the service's playlist, which may be the
     * same object or a different one, and stores its name under PLAYLIST_MODE, which
     * getShuffleMode reads first. commit writes to disk before returning.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String toastMessage) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = newMode;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
        }
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * True when the service holds the same playlist as this screen, in any playback state; the
     * audio receiver and most control updates depend on it.
     */
    private boolean isCurrentPlaylistPlaying() {
        boolean playerPlaying = audioService != null && currentPlaylist != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist());
        return playerPlaying;
    }

    /**
     * showPlay is true only while playback runs on this screen's playlist; then pause is shown and
     * play hidden, and in every other case play is shown and pause hidden.
     */
    private void updateControls(boolean isPlaying) {
        boolean showPlay = false;

        if (isPlaying && isCurrentPlaylistPlaying()) {
            showPlay = true;
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            int visibility = View.VISIBLE;
            if (showPlay) {
                visibility = View.GONE;
            }
            playButton.setVisibility(visibility);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            int visibility = View.GONE;
            if (showPlay) {
                visibility = View.VISIBLE;
            }
            pauseButton.setVisibility(visibility);
        }
    }

    /**
     * The repeat mode goes to the service itself and to this screen's playlist, and is stored
     * under REPEAT_MODE, which getSavedRepeatMode reads back when a new playlist arrives.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = newMode;
        }
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // stored as Playlist.RepeatMode
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Shared by the shuffle and repeat settings; the file name is the package name followed by
     * .AudioActivity.
     */
    private SharedPreferences getPlayerPreferences() {
        final String packageName = "com.mivorio.dev396765.app388447";
        return getSharedPreferences(packageName + ".AudioActivity", MODE_PRIVATE);
    }

    /**
     * A saved preference wins; without one the mode comes from the playlist, then from the
     * service, then falls back to SEQUENTIAL. A stored name that is not a ShuffleMode constant
     * makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPlayerPreferences();
        String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        }

        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * OFF when nothing is stored; the stored name goes through valueOf in the same way.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPlayerPreferences();
        String name = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
        return name != null ? Playlist.RepeatMode.valueOf(name) : Playlist.RepeatMode.OFF;
    }

    /**
     * A null or empty message is ignored; the toast is created on first use with empty text and
     * short duration.
     */
    private void showToast(String message) {
        if (message == null || message.length() <= 0) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Scrolls to the row saved by saveScroll in this activity's own preferences, or to the top
     * when nothing was saved.
     */
    private void restoreScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for example
     * with an empty list, and 0 is stored then. The playlist's state name and current index go
     * into the same file, and nothing is saved before the layout manager exists.
     */
    private void saveScroll() {
        // Save the list position and the player state
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.state.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    // Hands the playlist to the service, keeping the current track position where possible
    private void repositionPlaylist(Playlist playlist) {
        // Nothing happens without a service or a playlist.
        if (audioService != null && playlist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                // When the service holds this screen's current object, its index needs no work.
                // Otherwise the service must hold the same playlist; a different one makes the
                // method return before anything is handed over.
                if (!oldPlaylist.isSameObject(currentPlaylist)) {
                    if (!oldPlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // Reposition. Try to get the old track index first. If that
                    // doesn't exist or is invalid, use the name from the AudioItem
                    int newIndex = oldPlaylist.getCurrentIndex();
                    // The old index is kept only if it still points at the service's current item.
                    // Otherwise the item is looked up in the new list with indexOf, then by uri,
                    // and -1 results when neither finds it. For example the service plays the old
                    // track 4, but the reloaded list moved it to 2: index 4 no longer matches,
                    // indexOf finds 2, and 2 becomes current.
                    if (newIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem oldAudioItem = audioService.getCurrentItem();
                        if (oldAudioItem != null) {
                            newIndex = playlist.indexOf(oldAudioItem);
                            if (newIndex == -1) {
                                newIndex = playlist.indexOfUri(oldAudioItem.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    // An invalid index leaves the new list's own current index as it is.
                    if (playlist.isValidIndex(newIndex)) {
                        playlist.setCurrentIndex(newIndex);
                    }
                }
                // The new list takes the service's playback state, both when the objects matched
                // and after repositioning.
                playlist.state = audioService.getState();
            }
            // Reached when the service held no list, this screen's object, or the same playlist;
            // the service then receives the new list.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    /**
     * Reflects service broadcasts in the controls while this screen's playlist is the one in the
     * service; all broadcasts are dropped at the top otherwise.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // We're not actually playing the current Playlist, so ignore the event
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev396765.app388447.broadcast.STATE_CHANGED".equals(action)) {

                String playerStateString = intent.getStringExtra("com.mivorio.dev396765.app388447.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev396765.app388447.extra.PLAYER_TYPE", 0);
                // valueOf throws on a null or unknown string, so the STATE extra has to carry a
                // PlaybackState name.
                AudioService.PlaybackState newPlayerState = AudioService.PlaybackState.valueOf(playerStateString);

                switch (newPlayerState) {
                    // A full sync restarts the progress updater; the blink stops and the time
                    // stays visible.
                    case Playing: {
                        syncPlayerUi();
                        updateControls(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;
                    }
                    // The title shows the now-playing text and the time resets to 0:00 before the
                    // track starts, while the controls already show pause.
                    case Preparing: {
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    // The timer makes the frozen time flash while paused.
                    case Paused: {
                        updateControls(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    }
                    // The seek bar is looked up again because onStop dropped it. The title is
                    // blanked unless it already shows the no-track text; a null status text is
                    // left as it is.
                    case Stopped: {

                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        updateControls(false);

                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    }
                }
                // Rows are redrawn after every state change so they reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev396765.app388447.broadcast.POSITION_CHANGED".equals(action)) {
                // The position comes in the SEEK_POSITION extra, 0 when absent; the time label
                // updates even without a seek bar.
                if (seekBar != null) {
                    int secsPosition = intent.getIntExtra("com.mivorio.dev396765.app388447.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(secsPosition);
                    setTimeText(TimeFormatter.format(secsPosition));
                } else {
                    int secsPosition = intent.getIntExtra("com.mivorio.dev396765.app388447.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(secsPosition));
                }
            } else if ("com.mivorio.dev396765.app388447.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no-track string. When the service is stopped and the
                // title shows anything other than no-track, the title is blanked instead of
                // updated.
                String nowPlaying = intent.getStringExtra("com.mivorio.dev396765.app388447.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTitleText(nowPlaying);
            } else if (!"com.mivorio.dev396765.app388447.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev396765.app388447.broadcast.ERROR".equals(action)) {
                // Only ERROR reaches this branch; TRACK_CHANGED is received but changes nothing
                // here. A missing message leaves the title as it was.
                String errorMessage = intent.getStringExtra("com.mivorio.dev396765.app388447.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev396765.app388447.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev396765.app388447.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies playlist manager results: a loaded or expanded list replaces currentPlaylist,
     * NOT_LOADED falls back to expanding, and an ERROR with status ERROR_EXPANDING stops the spin.
     * PLAYLIST_SAVED is received without effect.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev396765.app388447.Radio72195.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Set and show the new playlist
                // Does the current service playlist match our old current playlist?
                boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist));
                // The new list is given the saved repeat mode and the shuffle mode from
                // getShuffleMode, instead of what the manager built.
                Playlist.RepeatMode oldRepeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

                // The manager leaves its result in a static slot; a null result leaves the screen
                // as it was.
                Playlist newPlaylist = Radio72195_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    currentPlaylist = newPlaylist;
                    currentPlaylist.repeatMode = oldRepeatMode;
                    currentPlaylist.shuffleMode = oldShuffleMode;

                    // Repositioning runs before the rows are redrawn so the new list already marks
                    // the service's current track.
                    repositionPlaylist(currentPlaylist);

                    updateTrackList();

                    // A loaded list is saved back straight away, so the file carries the modes
                    // taken from the preferences above.
                    savePlaylistFile();

                    // wasPlaying was computed before the swap: true when the service had no list
                    // or held the same playlist as the old currentPlaylist. The service then gets
                    // the new object, which repositionPlaylist may already have given it.
                    if (wasPlaying) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 3;
                    }

                    syncPlayerUi();

                    // Same pause blink restart as on service connect, now that the service may
                    // hold the new list.
                    if (audioService != null && isCurrentPlaylistPlaying()) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }


            } else if ("com.mivorio.dev396765.app388447.Radio72195.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist
                expandPlaylist();

            } else if ("com.mivorio.dev396765.app388447.Radio72195.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Set and show the new playlist

                // Does the current service playlist match our old current playlist?
                boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist));
                // Mirrors the loaded case but does not save here, since expandPlaylist already
                // asked the manager to save after expanding. The spin stops even when no playlist
                // came back.
                Playlist.RepeatMode oldRepeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

                Playlist newPlaylist = Radio72195_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    currentPlaylist = newPlaylist;
                    currentPlaylist.repeatMode = oldRepeatMode;
                    currentPlaylist.shuffleMode = oldShuffleMode;

                    repositionPlaylist(currentPlaylist);

                    updateTrackList();

                    if (wasPlaying) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshSpin();

            } else if (!"com.mivorio.dev396765.app388447.Radio72195.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev396765.app388447.Radio72195.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus constant; only ERROR_EXPANDING has an
                // effect, ending the refresh spin.
                String status = intent.getStringExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus stationStatus = PlaylistStatus.valueOf(status);
                    switch (stationStatus) {
                        case ERROR_EXPANDING: {
                            stopRefreshSpin();
                            break;
                        }
                    }
                }

            }
        }
    }

    // Brings the cache state of the playlist's items up to date
    private CacheSyncTask cacheSyncTask;
    /**
     * Walks the playlist off the main thread and brings each cached item's flag and state in line
     * with the files on disk and, while a service is held, with what the service plays. It returns
     * true when anything may have changed, so onPostExecute redraws the rows.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Set by the cache connection before execute; all fields of the activity are read through
         * it.
         */
        Radio72195 owner;
        
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean updated = false;

            // Without a playlist or a connected cache nothing is checked and false is returned.
            if (owner.currentPlaylist != null && owner.audioCache != null) {

                // Wi-Fi state is read once per run and gates starting queued downloads.
                boolean networkIsWifi = NetworkState.isWifi();


                if (owner.audioService != null) {
                    // When the service plays another list, the comparison is made against
                    // AudioItem.empty(), so no row counts as the playing track.
                    boolean isPlayingPlaylist = owner.currentPlaylist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem currentItem = isPlayingPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.currentPlaylist.size();
                    for (int idx = 0; idx < count; ++idx) {
                        // Cancellation is checked once per item, so the cancel in onStop ends the
                        // walk at the next item.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = owner.currentPlaylist.getItem(idx);
                        if (item != null) {
                            String url = item.uri;
                            boolean isPlayingTrack = item.isSameItem(currentItem);
                            // Only items the cache reports as complete are reconciled against the
                            // disk.
                            if (owner.audioCache.isComplete(url)) {
                                // Item is in cache. Check whether its file still exists.
                                CacheItem cacheItem = owner.audioCache.getCacheItem(url);
                                // An item marked downloaded loses that mark when its file cannot
                                // be confirmed. The check reads local storage only, so it does
                                // not depend on the network.
                                if (cacheItem.pinned) {
                                    // fileExists needs a non-empty file name whose path in the
                                    // cache exists on storage.
                                    boolean fileExists = owner.audioCache != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(owner.audioCache.getFilePath(cacheItem.fileName)).exists();
                                    if (!fileExists) {
                                        owner.audioCache.setItemFlag(url, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED item counts as changed whether or not its file
                                    // is found: a found file gets its flag set, a missing one is
                                    // reset to NONE.
                                    updated = true;
                                    boolean fileExists = owner.audioCache != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(owner.audioCache.getFilePath(cacheItem.fileName)).exists();
                                    if (fileExists) {
                                        owner.audioCache.setItemFlag(url, true);
                                    } else {
                                        owner.audioCache.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Start queued downloads; reset items that are no longer playing to STOPPED.
                                CacheItem.CacheState itemCacheState = cacheItem.state;

                                // On Wi-Fi, start downloading queued items (only non-streamed)
                                if (networkIsWifi && itemCacheState == CacheItem.CacheState.QUEUED) {
                                    // Only downloadable items that are not live streams are
                                    // started; other QUEUED items stay queued.
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.audioCache.download(item.uri);
                                    } 
                                } else if (itemCacheState == CacheItem.CacheState.PLAYING || itemCacheState == CacheItem.CacheState.STREAMING) {
                                    // If we are playing the current playlist, we still need to know if THIS item was playing.
                                    if (!isPlayingPlaylist || !isPlayingTrack) {
                                        // A row still marked PLAYING or STREAMING that is not the
                                        // service's current track is set to STOPPED.
                                        updated = true;
                                        owner.audioCache.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    }
                                }
                            }
                            
                            // The current track's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; any other service state leaves
                            // it unchanged.
                            if (isPlayingPlaylist && isPlayingTrack) {
                                // If the current track is playing, either the state is PLAYING or STREAMING.
                                CacheItem.CacheState newState = null;
                                if (owner.audioService.isPlaying()) {
                                    newState = owner.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    updated = true;
                                } else if (owner.audioService.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                    updated = true;
                                }
                                if (newState != null) {
                                    owner.audioCache.setItemStatus(url, newState);
                                }
                            }
                        }
                    }
                } else {
                    // Without a service no row counts as playing, so only the pinned and
                    // downloaded file checks run and no downloads start.
                    int count = owner.currentPlaylist.size();
                    for (int idx = 0; idx < count; ++idx) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = owner.currentPlaylist.getItem(idx);
                        if (item != null) {
                            String url = item.uri;
                            if (owner.audioCache.isComplete(url)) {
                                // Item is in cache. Check whether its file still exists.
                                CacheItem cacheItem = owner.audioCache.getCacheItem(url);
                                if (cacheItem.pinned) {
                                    boolean fileExists = owner.audioCache != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(owner.audioCache.getFilePath(cacheItem.fileName)).exists();
                                    if (!fileExists) {
                                        updated = true;
                                        owner.audioCache.setItemFlag(url, false);
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Item downloaded but no longer in cache.
                                    boolean fileExists = owner.audioCache != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(owner.audioCache.getFilePath(cacheItem.fileName)).exists();
                                    if (fileExists) {
                                        updated = true;
                                        owner.audioCache.setItemFlag(url, true);
                                    } else {
                                        updated = true;
                                        owner.audioCache.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (owner.currentPlaylist != null) {
                AudioCacheService cache = owner.audioCache;
            }
            
            return updated;
        }
        
        @Override
        protected void onPostExecute(Boolean isUpdated) {
            // Rows are redrawn on the main thread only when the run finished uncancelled and
            // reported a change.
            if (!isCancelled() && isUpdated && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        
        @Override
        protected void onCancelled() {
        }

    }


    /**
     * Checks one track and hands it to SetRingtoneService with the playlist folder and the
     * RingtoneManager type. A toast naming the sound type refuses when external storage is not
     * mounted or the item is a live stream; a missing playlist or an invalid index gets its own
     * toast.
     */
    private void setAsSound(int trackId, int audioItemType) {
        if (Radio72195.isStorageMounted()) {
            if (currentPlaylist != null) {
                AudioItem audioItem = null;
                if (currentPlaylist.isValidIndex(trackId)) {
                    audioItem = currentPlaylist.getItem(trackId);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(audioItemType)), Toast.LENGTH_LONG).show();
                    } else if (!isPhoneCapable() && audioItemType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev396765.app388447.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev396765.app388447.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                        intent.putExtra("com.mivorio.dev396765.app388447.SetRingtoneService.RINGTONE_TYPE", audioItemType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(audioItemType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Records the pending action, then runs it at once when WRITE_EXTERNAL_STORAGE is already
     * granted. Otherwise it requests the permission, first showing a rationale dialog when the
     * platform says one is due; the answer arrives in onRequestPermissionsResult with the request
     * code 1, 2 or 3.
     */
    private void checkStoragePermission(final int requestCode, final int trackId) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackId;

        int hasPermission = android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasPermission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Declining or any other button clears the pending action, so a later
                            // result has nothing to act on.
                            case AlertDialog.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            case AlertDialog.BUTTON_POSITIVE: {
                                // Passes the pending field, which holds the same code as the
                                // parameter unless another request replaced it while the dialog
                                // was open.
                                ActivityCompat.requestPermissions(Radio72195.this,
                                        new String[] {
                                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(Radio72195.this,
                        new String[] {
                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        } else {
            // We can do this directly.
            switch (requestCode) {
                // Request codes 1, 2 and 3 map to the ringtone, notification and alarm types.
                case 1: {
                    setAsSound(trackId, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAsSound(trackId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAsSound(trackId, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * True only when external storage reports MEDIA_MOUNTED.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Before Android 6.0 (M) writing system settings needs no runtime grant, so the answer is
     * true; from M on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean hasPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = Settings.System.canWrite(this);
        }
        return hasPermission;
    }

    /**
     * Shows a rationale dialog. OK opens the system write-settings screen for this package with
     * request code 50, and onActivityResult continues with the storage check if access was given.
     */
    private void requestWriteSettings(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case AlertDialog.BUTTON_NEGATIVE: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }

                    case AlertDialog.BUTTON_POSITIVE: {
                        /* Request this permission. We'll come back to onActivityResult() */
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev396765.app388447"));
                        startActivityForResult(intent, 50);
                        break;
                    }

                    default: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 50 is the code used for the write-settings screen. Access is checked again with
        // canWriteSettings rather than from resultCode, and the flow goes on only if both pending
        // values are still set.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    checkStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                // Did not get the required permission
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are this activity's sound requests, and the pending track index recorded
        // earlier names the track; an empty grant array, as when the request is interrupted, does
        // nothing. Other codes go to the superclass. The pending pair is cleared in every case.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * OK and Cancel share one listener, which tells them apart by its which argument; back or a
     * touch outside goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Builds the per-track menu: the group id names the action and the item id holds the track
     * index, which onContextItemSelected reads back. Group 6, track info, is added only when the
     * item exists; 1 ringtone (phone devices only), 2 notification, 3 alarm and 4 share follow
     * their allow flags. An invalid index adds nothing.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        if (currentPlaylist != null && currentPlaylist.isValidIndex(trackIndex)) {
            AudioItem audioItem = currentPlaylist.getItem(trackIndex);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed) {
                if (isPhoneCapable()) {
                    menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationAllowed) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onTrackClick(int trackIndex) {
        // Negative indexes, such as -1 for a row without a position, are ignored.
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);


        String eventName = eventName();
        String activityTitle = getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio72195");
    }


    /**
     * Reads the action from the group id and the track from the item id; an item id of -1 goes to
     * the superclass, and each handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {

                switch (groupId) {
                    case 1: {
                        // The allow flag is checked again. A sound action first needs
                        // write-settings access, then storage access, and only then reaches
                        // setAsSound.
                        if (ringtoneAllowed) {
                            boolean hasPermission = canWriteSettings();
                            if (hasPermission) {
                                checkStoragePermission(1, trackIndex);
                            } else {
                                requestWriteSettings(1, trackIndex);
                            }
                        }
                        break;
                    }

                    case 2: {
                        if (notificationAllowed) {
                            boolean hasPermission = canWriteSettings();
                            if (hasPermission) {
                                checkStoragePermission(2, trackIndex);
                            } else {
                                requestWriteSettings(2, trackIndex);
                            }
                        }
                        break;
                    }

                    case 3: {
                        if (alarmAllowed) {
                            boolean hasPermission = canWriteSettings();
                            if (hasPermission) {
                                checkStoragePermission(3, trackIndex);
                            } else {
                                requestWriteSettings(3, trackIndex);
                            }
                        }
                        break;
                    }

                    case 4: {
                        if (shareAllowed) {
                            Intent intent = null;
                            String text;
                            if (currentPlaylist != null) {
                                AudioItem audioItem = currentPlaylist.getItem(trackIndex);
                                if (audioItem != null) {
                                    // The share text falls back to the station name when
                                    // listeningText comes back empty.
                                    text = listeningText(audioItem);
                                    if (text.length() == 0) {
                                        text = getString(R.string.listening_to, StationNameResolver.getStationName(this, stationId));
                                    }
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, text);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }

                            if (intent != null) {
                                startActivity(intent);
                            }

                        }
                        break;
                    }

                    // Starts a download that plays the track once it completes. The play intent
                    // carries the track index, playlist id, manager action prefix and title, plus
                    // a pending intent that reloads the playlist file, and is itself wrapped in a
                    // PendingIntent. Each wrap gets a fresh request code so it does not replace an
                    // earlier one. A connected cache gets it directly, otherwise a DOWNLOAD intent
                    // starts the cache service.
                    case 11:
                        if (currentPlaylist != null) {
                            AudioItem audioItem = currentPlaylist.getItem(trackIndex);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                                // Hand off a hint on how to auto-play the item when it gets downloaded
                                int downloadTrackId = RequestCodeGenerator.next();
                                Playlist fromPlaylist = currentPlaylist;
                                String fromTitle = audioItem.title;

                                Intent playIntent = new Intent("com.mivorio.dev396765.app388447.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev396765.app388447.extra.TRACK_INDEX", trackIndex);
                                playIntent.putExtra("com.mivorio.dev396765.app388447.extra.PLAYER_TYPE", 3);
                                if (fromPlaylist != null) {
                                    playIntent.putExtra("com.mivorio.dev396765.app388447.extra.PLAYLIST_ID", fromPlaylist.id);
                                }
                                playIntent.putExtra("com.mivorio.dev396765.app388447.extra.PLAYLIST_MANAGER_PREFIX", Radio72195_PlaylistManager.getActionPrefix());
                                if (fromTitle != null && !fromTitle.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev396765.app388447.extra.TITLE", fromTitle);
                                }

                                Intent loadIntent = Radio72195_PlaylistManager.createLoadIntent(this, "Radio72195_playlist.json");
                                PendingIntent playlistIntent = PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0);
                                playIntent.putExtra("com.mivorio.dev396765.app388447.extra.PLAYLIST_LOAD_INTENT", playlistIntent);

                                PendingIntent downloadIntent = PendingIntent.getService(this, downloadTrackId, playIntent, 0);

                                if (downloadIntent != null) {
                                    if (audioCache != null) {
                                        audioCache.startDownload(audioItem.uri, false, true, downloadIntent);
                                    } else {
                                        // Launch service
                                        Intent intent = new Intent("com.mivorio.dev396765.app388447.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev396765.app388447.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.mivorio.dev396765.app388447.extra.AUTOPLAY", true);
                                        intent.putExtra("com.mivorio.dev396765.app388447.extra.AUTOPLAY_INTENT", downloadIntent);
                                        startService(intent);
                                    }

                                    String eventName = eventName();
                                    String activityTitle = getActivityTitleForAnalytics();
                                    Analytics.logEvent("Radio", "Play", "Radio72195");
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;

                    case 12:
                        if (currentPlaylist != null) {
                            AudioItem audioItem = currentPlaylist.getItem(trackIndex);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                // Plain download of a non-live downloadable item, with autoplay
                                // off when sent to the service by intent.
                                if (audioCache != null) {
                                    audioCache.download(audioItem.uri);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev396765.app388447.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev396765.app388447.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev396765.app388447.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                        break;

                    case 13:
                        // Cancelling needs a connected cache; otherwise nothing is done.
                        if (currentPlaylist != null && audioCache != null) {
                            AudioItem audioItem = currentPlaylist.getItem(trackIndex);
                            if (audioItem != null) {
                                audioCache.cancelDownload(audioItem.uri);
                            }
                        }
                        break;
                    case 15:
                    case 14: {
                        // 14 and 15 both play the track and log the same event.
                        playTrack(trackIndex);

                        String eventName = eventName();
                        String activityTitle = getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio72195");
                        break;
                    }
                    case 16:
                        // Pause and stop act only when this row is the current track of the list
                        // the service holds.
                        if (audioService != null) {
                            boolean curPlaylist = currentPlaylist != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                            if (curPlaylist && currentPlaylist.isCurrentIndex(trackIndex)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                        break;
                    case 17:
                        if (audioService != null) {
                            boolean curPlaylist = currentPlaylist != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                            if (curPlaylist && currentPlaylist.isCurrentIndex(trackIndex)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                            }

                        }
                        break;
                    case 18: {
                        // For the current row of the service's list, playback stops first. In both
                        // branches the item's cache priority drops to 0 when the cache is
                        // connected, and the rows are redrawn after any change.
                        if (audioService != null && currentPlaylist != null) {
                            boolean curPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                            boolean changed = false;
                            if (curPlaylist && currentPlaylist.isCurrentIndex(trackIndex)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                audioService.stopPlayback();
                                if (audioCache != null) {
                                    String url = currentPlaylist.getUri(trackIndex);
                                    audioCache.setItemPriority(url, 0);
                                }
                                changed = true;
                            } else if (audioCache != null) {
                                String url = currentPlaylist.getUri(trackIndex);
                                audioCache.setItemPriority(url, 0);
                                changed = true;
                            }
                            if (changed) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    }

                    case 19: {
                        if (currentPlaylist != null) {
                            AudioItem audioItem = currentPlaylist.getItem(trackIndex);
                            if (audioItem != null) {
                                // Deletes the cached copy directly when the cache is connected,
                                // otherwise through a DELETE intent.
                                if (audioCache != null) {
                                    audioCache.deleteCached(audioItem.uri);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev396765.app388447.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev396765.app388447.extra.FROM_URI", audioItem.uri);
                                    startService(intent);
                                }
                            }
                        }
                        break;
                    }

                    default:
                        return super.onContextItemSelected(item);
                }
            } else {

                AudioItem audioItem;
                // The item is kept in trackInfoItem and dialog 3, the progress dialog, is shown;
                // onPrepareDialog then starts the fetch for it.
                if (currentPlaylist != null && (audioItem = currentPlaylist.getItem(trackIndex)) != null) {
                    trackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }


    /**
     * True for a non-null uri that differs from the last failed one, false for null. Only the most
     * recent failure is remembered: after A fails and then B fails, A is fetched again.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Clears the loader fields at once, then does the dialog work in a runnable posted to the
     * main-thread handler: the progress dialog is removed, the info fields are filled and dialog 2
     * is shown. Artist, album and year are blanked, and the description comes from the item.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo info) {

        trackInfoLoader = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String summary;

                    // Compared by reference with TrackInfo.empty(), so only that instance counts
                    // as empty. Real info adds the song title after a blank line and builds a
                    // five-line summary of status, listeners, peak, maximum and bitrate; otherwise
                    // only the item's title is shown.
                    if (info != null && info != TrackInfo.empty()) {
                        String newLine = System.getProperty("line.separator");
                        trackInfoTitle = info.getSongTitle().length() > 0 ? audioItem.title + newLine + newLine + info.getSongTitle() : audioItem.title;
                        // Any nonzero status counts as online.
                        String status = info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        String clients = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        String peak = getString(R.string.metadata_peak_listeners, info.peakListeners);
                        String max = getString(R.string.metadata_max_listeners, info.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, info.bitrate);
                        summary = status
                                + newLine
                                + clients
                                + newLine
                                + peak
                                + newLine
                                + max
                                + newLine
                                + bitrate;
                    } else {
                        trackInfoTitle = audioItem.title;
                        summary = "";
                    }
                    trackInfoShoutcast = summary;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;

                    // The scroll position resets so new info opens at the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    // The label is picked by isNewBadHtml for the item's uri at the moment the
                    // info is shown.
                    Analytics.logEvent("Radio", "Show Track Info", isNewBadHtml(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Saves everything onCreate reads back: the pending info item, the last failed uri, the dialog
     * fields, the menu refresh flags, expandability and the title text. The scroll position is
     * taken from the live view only while the dialog is showing; otherwise the key is left out and
     * onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause clears the
        // mark.
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Share goes into the action bar with its icon when showShareAction is set, or is removed. The
     * refresh item stays only when needsRefresh is set, and a spin asked for before the menu
     * existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Put the Share action in the Action Bar if it's enabled
        if (showShareAction) {
            MenuItem actionItem = menu.findItem(R.id.share);
            if (actionItem != null) {
                actionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (actionItem != null) {
                actionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                actionItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needsRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefreshSpin();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Expands the refresh item's action view as the busy indicator; without the item yet, the
     * request is kept in refreshPending for onCreateOptionsMenu.
     */
    private void startRefreshSpin() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * The pending flag is cleared in both cases, so stopping before the menu exists also cancels
     * an earlier start.
     */
    private void stopRefreshSpin() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshPending = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = false;
        // message stays null, so mode changes made from the options menu show no toast.
        String message = null;
        Playlist.RepeatMode newMode = Playlist.RepeatMode.ONE_TRACK;
        Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
            case R.id.repeat_mode_all:
            case R.id.repeat_mode_single: {
                switch (item.getItemId()) {
                    case R.id.repeat_mode_off:
                        newMode = Playlist.RepeatMode.OFF;
                        break;
                    case R.id.repeat_mode_all:
                        newMode = Playlist.RepeatMode.ALL_TRACKS;
                        break;
                    case R.id.repeat_mode_single:
                        newMode = Playlist.RepeatMode.ONE_TRACK;
                        break;
                }
                // A repeat change needs a playlist; without one the item goes to the superclass.
                if (currentPlaylist != null) {
                    setRepeatMode(newMode, message);
                    isHandled = true;
                }
                break;
            }

            case R.id.shuffle_mode_off:
            case R.id.shuffle_mode_on: {
                switch (item.getItemId()) {
                    case R.id.shuffle_mode_on:
                        newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                        break;
                    case R.id.shuffle_mode_off:
                        newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                        break;
                }
                // Shuffle applies with or without a playlist and leaves isHandled false, so the
                // superclass also receives the item.
                setShuffleMode(newShuffleMode, message);
                break;
            }

            case R.id.goto_current_track: {
                isHandled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            case R.id.share: {
                String msg = "";
                // Prefers the service's now-playing text, skipping the no-track string, and adds
                // the current item's uri for web links. Without a service track the playlist's
                // current item is used, and empty text falls back to the station name.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String str = audioService.getNowPlayingText();
                    if (str != null && str.length() > 0
                            && !str.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, str);
                    }

                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isWebLink()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += item1.uri;
                    }
                } else if (currentPlaylist != null
                        && currentPlaylist.getCurrentIndex() != -1) {
                    msg = listeningText(currentPlaylist.getCurrentItem());
                }
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to,
                            StationNameResolver.getStationName(this, stationId));
                }
                // Share
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(intent);
                isHandled = true;
                break;
            }

            case R.id.refresh: {
                // Do refresh
                saveScroll();
                expandPlaylist();

                String eventName = eventName();
                String activityTitle = getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio72195");
                Analytics.logEvent("Radio", "Refresh", null);
                isHandled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                isHandled = true;
                break;
            }

        }

        // Unhandled items go to the superclass; the || skips that call when the item was handled
        // here.
        boolean x = isHandled || super.onOptionsItemSelected(item);
        return x;
    }



    /**
     * Dialog ids: 2 is the track info dialog and 3 the progress dialog shown during a fetch; the
     * literals 2 and 3 used with showDialog and removeDialog refer to the same dialogs.
     */
    static final int DIALOG_TRACK_INFO=2;
    static final int DIALOG_TRACK_LOAD_PROGRESS=3;

    /**
     * Creates each managed dialog when it is first shown; onPrepareDialog then runs before each
     * show and fills or starts it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case DIALOG_TRACK_LOAD_PROGRESS: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
            
                // Cancelling the progress dialog cancels the fetch and removes the dialog, so the
                // next request creates and prepares it again; with no loader set nothing is done.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                   public void onCancel(DialogInterface dialog) {
                       if (trackInfoLoader != null) {
                           trackInfoLoader.cancel(true);
                           trackInfoLoader = null;
                           trackInfoItem = null;
                           removeDialog(DIALOG_TRACK_LOAD_PROGRESS);
                       }
                   } 
                });
                break;    
            }
            
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept so onPrepareDialog and onSaveInstanceState can reach its
                // children.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView);

                // Both OK and cancel clear showingTrackInfo, so the dialog is not refilled after a
                // later recreation.
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        showingTrackInfo = false;
                    }});
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });


                dialog = builder.create();
                break;
            }
            
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
            
        }
        
        return dialog;
    }
    
    /**
     * For dialog 2 it fills the info view from the trackInfo fields. For dialog 3 it starts the
     * fetch that ends in showTrackInfo, so showing the progress dialog is what starts the fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        
        if (id == DIALOG_TRACK_INFO) {
            // Each section (artist, album, year, Shoutcast, description) shows its heading,
            // divider and text only when its field is non-empty and hides all three otherwise; an
            // empty title shows the track_has_no_title string.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView;
                View line;
                TextView dataView;

                titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    String titleText = trackInfoTitle;
                    if (titleText == null || titleText.length() == 0) {
                        titleText = getString(R.string.track_has_no_title);
                    }
                    titleView.setText(titleText);
                }

                View artistTitle = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                dataView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistTitle != null) {
                        artistTitle.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (dataView != null) {
                        dataView.setText(trackInfoArtist);
                        dataView.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (artistTitle != null) {
                        artistTitle.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (dataView != null) {
                        dataView.setVisibility(View.GONE);
                    }

                }

                View albumTitle = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                dataView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumTitle != null) {
                        albumTitle.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (dataView != null) {
                        dataView.setText(trackInfoAlbum);
                        dataView.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (albumTitle != null) {
                        albumTitle.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (dataView != null) {
                        dataView.setVisibility(View.GONE);
                    }

                }


                View yearTitle = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                dataView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearTitle != null) {
                        yearTitle.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (dataView != null) {
                        dataView.setText(trackInfoYear);
                        dataView.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (yearTitle != null) {
                        yearTitle.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (dataView != null) {
                        dataView.setVisibility(View.GONE);
                    }

                }

                final View shoutcastTitle = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                dataView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastTitle != null) {
                        shoutcastTitle.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (dataView != null) {
                        dataView.setText(trackInfoShoutcast);
                        dataView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastTitle != null) {
                        shoutcastTitle.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (dataView != null) {
                        dataView.setVisibility(View.GONE);
                    }
                }


                View descriptionTitle = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                dataView = (TextView)trackInfoView.findViewById(R.id.description_text);



                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionTitle != null) {
                        descriptionTitle.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (dataView != null) {
                        dataView.setText(trackInfoDescription);
                        dataView.setVisibility(View.VISIBLE);
                        // The saved scroll is applied in a post, so it runs after the new text has
                        // been laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionTitle != null) {
                        descriptionTitle.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (dataView != null) {
                        dataView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_TRACK_LOAD_PROGRESS) {
            final AudioItem audioItem = trackInfoItem;
            if (audioItem != null) {
                
                // A live stream is fetched remotely unless its uri is the last one that failed, in
                // which case empty info is shown at once. Other items use AssetInfoTask for
                // bundled assets and HtmlFetchTask otherwise.
                if (audioItem.type.isLiveStream()) {
                    boolean getInfo = isNewBadHtml(audioItem.uri);
                    if (getInfo) {
                        trackInfoItem = audioItem;
                        Downloader.DownloadListener callback = new Downloader.DownloadListener() {
                            @Override
                            public void onError(String uri, int code) {
                                // The failing uri is remembered, so the next request for it skips
                                // the fetch. The task then reports the empty info.
                                lastBadHtml = uri;
                            }
                        
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                showTrackInfo(audioItem, info);
                            }
                        };

                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                        trackInfoLoader = task;
                        task.execute(audioItem.uri);
                    } else {
                        // Show dialog now
                        showTrackInfo(audioItem, TrackInfo.empty());
                    }
                } else {
                    trackInfoItem = audioItem;
                    // One callback serves both non-live loaders.
                    MetadataCallback callback = new Radio72195$16(this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoLoader = task;
                        try {
                            // Asset paths get the playlist folder in front when it is set; for
                            // example folder radio and uri a.mp3 give radio/a.mp3.
                            String fullFile = audioItem.uri;
                            String folder = currentPlaylist != null ? currentPlaylist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                fullFile = folder + "/" + fullFile;
                            }

                            AssetFileDescriptor descriptor = getAssets().openFd(fullFile);
                            task.execute(descriptor);
                        } catch (IOException e) {
                            // An asset that cannot be opened still ends the flow: the loader
                            // fields are cleared and empty info is shown through the handler.
                            e.printStackTrace();
                            trackInfoLoader = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(audioItem, TrackInfo.empty());
                                    }

                                });
                            }
                        }
                    } else {
                        HtmlFetchTask task = new HtmlFetchTask(callback);
                        trackInfoLoader = task;
                        task.execute(audioItem.uri);
                    }
                }
            } else {
                // Without an item there is nothing to fetch; a toast reports it and the failure is
                // logged.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(Radio72195.this, R.string.error_unable_to_get_track_info, Toast.LENGTH_SHORT).show();
                        }

                    });
                }
                Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
            }
           
        } 
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Creates the adapter on first use or points it at the current playlist, then restores the
     * saved scroll. With a playlist and a service present, a pending auto-play starts only if the
     * service is stopped, or paused on a different playlist, so ongoing playback is not cut off.
     * The auto-play index and playFirstTrack are cleared whether or not a track started.
     */
    private void updateTrackList() {
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = null;


        if (recyclerView.getAdapter() == null) {
            adapter = new TrackListAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_radio72195);
            recyclerView.setAdapter(adapter);
        } else {
            TrackListAdapter trackListAdapter = (TrackListAdapter) recyclerView.getAdapter();
            if (trackListAdapter != null) {
                trackListAdapter.setPlaylist(currentPlaylist);
            }
        }

        restoreScroll();

        if (currentPlaylist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameQueue = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameQueue)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (playFirstTrack) {
                boolean sameQueue = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameQueue)) {
                    playTrack(0);
                }
            }
            playFirstTrack = false;
        }
    }

    /**
     * Refreshes title, time and play/pause controls only when the service holds this playlist. The
     * title is rewritten only while the title view is not cached, which is why playTrack drops it.
     * While playing, the progress updater is scheduled one second ahead.
     */
    private void syncPlayerUi() {
        if (audioService != null && isCurrentPlaylistPlaying()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }
                int current = audioService.getPosition();
                setTimeText(current != -1 ? TimeFormatter.format(current) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }

            boolean isPlaying = audioService.isPlaying();
            updateControls(isPlaying);

        }
    }

    /**
     * Looks the time view up once and keeps it; a layout without the view ignores the text.
     */
    private void setTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * statusText is updated even without a view, so the text is still saved for recreation.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Puts currentPlaylist into the manager's static slot before sending SAVE, so the request
     * saves this list to the JSON file.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.mivorio.dev396765.app388447.Radio72195.PlaylistManager.action.SAVE", null, this, Radio72195_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.FILENAME", "Radio72195_playlist.json");
        Radio72195_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * With -1 the accent is the primary color of the toolbar theme, when that attribute resolves;
     * any other value is used as the accent itself. The contrast color is derived from the accent
     * through the theme when available. The accent then tints the play, pause and stop icons with
     * SRC_IN and colors the title and time text.
     */
    private void applyTheme(final int toolbarColor) {
        if (toolbarColor == -1) {
            int cachedThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (cachedThemeId != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, cachedThemeId));
            }
        } else {
            accentColor = toolbarColor;
        }

        contrastColor = accentColor;
        int cachedThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (cachedThemeId != 0) {
            contrastColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, cachedThemeId), accentColor);
        }

        final ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(accentColor);
        }

        final TextView timeTextView = (TextView) findViewById(R.id.time_current);
        if (timeTextView != null) {
            timeTextView.setTextColor(accentColor);
        }

        final ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

    }

    private int swatchColor;
    /**
     * A swatch color other than -1 becomes the control bar background. The swatch title color goes
     * to applyTheme, where -1 again means the toolbar theme decides.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTitleColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.swatchColor);
            }
        }

        applyTheme(swatchTitleColor);
    }
}
