/*
 * Runs a radio station screen: a track list with play, pause and stop controls, driven by a bound
 * AudioService for playback and a bound AudioCacheService for downloads. In onCreate the playlist
 * is either built at once from resource arrays, or requested from the Radio85995_PlaylistManager
 * service, which answers by local broadcast while the list itself passes through that class's
 * static current-playlist slot. onStart binds both services and registers the receivers; onStop
 * undoes all of it. The service connection callback reconciles this screen's playlist with the
 * service's and performs any pending auto-play. Context-menu actions set ringtones through a chain
 * of permission checks or fetch track info through a progress dialog and a background task.
 */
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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

/**
 * The activity is its own click listener for the control buttons and its own track-click and
 * context-menu listener for TrackListAdapter. Most fields are view references found lazily by id,
 * state saved across recreation, or references to the two bound services.
 */
public class Radio85995 extends MivorioActivity implements View.OnClickListener,
        TrackListAdapter.TrackClickListener, TrackListAdapter.ContextMenuListener {
    private static boolean firstResume = true;
    /**
     * One checker is shared by every instance; isParentReachable asks it with the key "material".
     */
    private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();

    /**
     * Last text put in the track title through setTrackTitle, kept even when the view is missing
     * so it can be saved under "StatusText" and restored. The receivers compare it with the
     * no_track string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * The list shown by the adapter and handed to the service. It stays null until it is built in
     * onCreate or arrives from the playlist manager, and it may be replaced by the service's own
     * instance of the same playlist when the connection is made.
     */
    private Playlist playlist;
    /**
     * Set from the binder in audioServiceConnection and cleared in onDestroy; nearly every use
     * checks it for null first, because it is missing until the bind completes.
     */
    private AudioService audioService;
    /**
     * Set when the cache service connects. When it is null, download and delete actions fall back
     * to starting AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Cleared in onStop; only the Stopped branch of the audio receiver looks it up again, and
     * progressUpdater takes a different branch when it is null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Cleared in onStop and in playTrack so that updateNowPlayingUi, which only sets the title
     * while this is null, fetches the now-playing text again.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Holds the refresh item only when needRefreshAction was true while the menu was built. While
     * it is null, refresh animation requests are stored in startProgressWhenReady instead.
     */
    private MenuItem refreshMenuItem;
    private boolean cacheBound;
    /**
     * Layout of the track-info dialog, inflated in onCreateDialog(2) and read by onPrepareDialog
     * and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Saved scroll offset of the track-info dialog; it is reset to 0 for each new info result and
     * restored after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings fill the sections of dialog 2. They are written by showTrackInfo and
     * saved and restored across recreation; an empty or null value hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is open. It is saved as a
     * parcelable, and its presence in restored state makes onCreate load the playlist with a zero
     * maximum age.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * Context-menu group (1 ringtone, 2 notification, 3 alarm) and item position of a ringtone
     * request waiting on a permission; -1 means none. The group doubles as the runtime permission
     * request code.
     */
    private int pendingPermissionGroup = -1;
    private int pendingPermissionItem = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerMode playerType = PlayerMode.STREAM;
    /**
     * Background colour from the toolbar swatch, applied to the music controls bar.
     */
    private int toolbarColor;
    /**
     * A single Toast reused by showToast, so a new message replaces the one on screen rather than
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Starting values only; applyToolbarTheme, called at the end of onCreate and again from
     * onToolbarSwatchReady, replaces both.
     */
    private int primaryTextColor = -536870913;
    private int secondaryTextColor = -536870913;

    /**
     * serviceConnected is set by the connection callback and serviceBinding when a bind is issued;
     * onStart binds only when both are false, so repeated starts do not stack bindings. onStop
     * resets both after unbinding.
     */
    private boolean serviceConnected = false;
    private boolean serviceBinding = false;
    /**
     * These four flags gate the matching context-menu entries and their handlers; of them only
     * sharing starts enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item stays and is shown as an action; it
     * starts true.
     */
    private boolean firstResumeFlag = true;
    /**
     * True when Playlist.isExpandable reports that the resource arrays must be expanded by the
     * playlist manager service. The playlist is then loaded, expanded and saved through that
     * service instead of being built inline, and onStop and onRestart act only in that case.
     */
    private boolean playlistExpandable;
    /**
     * When true and no explicit auto-play track is set, refreshList or the service connection
     * plays track 0 once the service is bound; both reset it after acting.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingConfig;
    /**
     * True while dialog 2 shows track info. It is persisted so the dialog's content survives
     * recreation, and it is reset by the dialog's OK button and its cancel.
     */
    boolean showingTrackInfo;
    /**
     * Last URI recorded as a bad info page; isNewBadHtml compares against it. It is volatile
     * because it may be read and written from task callbacks on other threads.
     */
    volatile String lastBadHtml;
    /**
     * Every receiver here is registered on this local manager, so only broadcasts sent within the
     * app through it arrive.
     */
    private LocalBroadcastManager broadcastManager;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Background sync of cache records, started when the cache service connects and cancelled in
     * onStop.
     */
    private Radio85995.CacheSyncTask cacheTask;
    /**
     * Station index from StationNameResolver, -1 until onCreate resolves it; used to get the
     * station name for fallback share text.
     */
    int themeAttrRes = -1;
    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoTask pendingTrackInfoTask;
    /**
     * Records a refresh-animation request made before the refresh menu item existed;
     * onCreateOptionsMenu replays it. It is saved under "StartProgressWhenActionReady".
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item is kept in the options menu; set in onCreate whenever the playlist
     * is expandable.
     */
    private boolean needRefreshAction;
    /**
     * Toggled on every blink tick to alternate the time view between shown and hidden.
     */
    private boolean trackInfoBlinkOn = false;
    /**
     * Created with the activity, so runnables posted to it run on the UI thread; fetch callbacks
     * use it to reach dialogs and views.
     */
    private final Handler handler = new Handler();
    /**
     * Each tick of the blink timer flips the elapsed-time view between visible (0) and invisible
     * (4), which makes the time blink while playback is paused. The timer is started on the Paused
     * state and stopped on the other states and in onStop.
     */
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Radio85995.this.currentTimeView != null) {
                Radio85995.this.currentTimeView.setVisibility(Radio85995.this.trackInfoBlinkOn ? 0 : 4);
                Radio85995.this.trackInfoBlinkOn = !Radio85995.this.trackInfoBlinkOn;
            }

        }
    });

    /**
     * Display rotation at creation time, or -1 if no display was available.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, -1 for none. refreshList or the
     * connection callback consumes it once and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Reads the service's playback position and shows it, or "0:00" when the service returns -1
     * for no position. While the service reports playing, it reposts itself 1000 ms later on the
     * seek bar, or on the time view when there is no seek bar. The loop ends on its own after the
     * first run that finds playback stopped or paused.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Radio85995.this.audioService != null) {
                if (Radio85995.this.seekBar != null) {
                    int position = Radio85995.this.audioService.getPosition();
                    if (position != -1) {
                        Radio85995.this.seekBar.setProgress(position);
                        Radio85995.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio85995.this.seekBar.setProgress(position);
                        Radio85995.this.setTimeText("0:00");
                    }

                    if (Radio85995.this.audioService.isPlaying()) {
                        Radio85995.this.seekBar.postDelayed(Radio85995.this.progressUpdater, 1000L);
                    }
                } else {
                    int position = Radio85995.this.audioService.getPosition();
                    if (position != -1) {
                        Radio85995.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio85995.this.setTimeText("0:00");
                    }

                    if (Radio85995.this.audioService.isPlaying()) {
                        Radio85995.this.currentTimeView.postDelayed(Radio85995.this.progressUpdater, 1000L);
                    }
                }
            }

        }
    };

    /**
     * Resource array of parent activity class names, used by the base class for navigation.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Order matters: super.onCreate runs before any view lookup, the controls stub is inflated
     * before the buttons are searched for, and saved state is read before the playlist path is
     * chosen, since a pending or open track-info dialog changes the load's maximum age.
     */
    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio85995_activity_title);
        ViewStub controlsStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (controlsStub != null) {
            // Passing -1 to setInflatedId leaves the inflated root with the id given in its own
            // layout, which onToolbarSwatchReady later looks up as R.id.music_controls.
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(-1);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if (this.stopButton == null) {
            this.stopButton = (ImageButton) this.findViewById(R.id.stop);
        }

        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // A fixed size tells RecyclerView that adapter changes never resize the list itself, so it
        // can skip a full relayout on each notifyDataSetChanged.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Resolved only once per instance; -1 marks it as not yet looked up.
        if (this.themeAttrRes == -1) {
            this.themeAttrRes = StationNameResolver.getStationIndex(this);
        }

        boolean gettingTrackInfo = false;
        // A non-null bundle means recreation. Track-info fields, the status text, the refresh
        // flags and the expandable flag come back from it, and a restored pending item marks an
        // info fetch that was in progress.
        if (savedState != null) {
            this.showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) savedState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                gettingTrackInfo = true;
            }

            this.trackInfoTitle = savedState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedState.getString("TrackInfoArtist");
            this.trackInfoYear = savedState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedState.getString("StatusText");
            // The title is only rewritten when text was saved; otherwise the layout's own text
            // stays.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        }

        Intent launchIntent = this.getIntent();
        if (launchIntent != null) {
            this.autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;
        // When the manager service is idle: an expandable playlist is requested from it, with a
        // maximum age of 0 if track info is on screen or being fetched, otherwise 86400000 ms,
        // which is 24 × 60 × 60 × 1000, one day. A non-expandable playlist is built here from the
        // four resource arrays and shown at once.
        if (!Radio85995_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio85995_track_types, R.array.Radio85995_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                this.requestPlaylistLoad(this.showingTrackInfo || gettingTrackInfo ? 0L : 86400000L);
            } else {
                // Built with resources, AUTOMATIC source, the saved shuffle mode and repeat off,
                // and tagged with this class name as owner.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio85995/radio_playlist_20";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Radio85995_track_files, R.array.Radio85995_track_titles, R.array.Radio85995_track_descriptions, R.array.Radio85995_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = this.getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = this.getClass().getName();
                this.playlist = resourceExpander.build();
                this.refreshList();
            }
        } else {
            if (savedState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio85995_track_types, R.array.Radio85995_track_files);
            }

            if (Radio85995_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // Stream 3 is the platform's music stream, so the hardware volume keys adjust music volume
        // while this screen is in front.
        this.setVolumeControlStream(3);
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme take its text colour from the toolbar theme attribute.
        this.applyToolbarTheme(-1);
    }

    /**
     * Binds both services with flag 1, the platform's auto-create flag, and registers the three
     * local receivers, each only while its field is null, so every start registers once. The final
     * UI refresh uses any service reference already held; after a fresh create there is none, and
     * the connection callback does that work instead.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerMode(this);
        if (!this.serviceConnected && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev396765.app388447.audio.action.START", null, this, AudioService.class);
            // Player type 3 is the value this screen sends with every play intent and also sets
            // directly on the service.
            startIntent.putExtra("com.mivorio.dev396765.app388447.extra.PLAYER_TYPE", 3);
            this.bindService(startIntent, this.audioServiceConnection, 1);
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, 1);
        }

        if (this.audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev396765.app388447.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev396765.app388447.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev396765.app388447.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev396765.app388447.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev396765.app388447.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new Radio85995.AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, audioFilter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev396765.app388447.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev396765.app388447.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new Radio85995.SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev396765.app388447.Radio85995.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev396765.app388447.Radio85995.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev396765.app388447.Radio85995.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev396765.app388447.Radio85995.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev396765.app388447.Radio85995.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new Radio85995.PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, playlistFilter);
            }
        }

        this.updateNowPlayingUi();
    }

    /**
     * Mirrors onStart. An expandable playlist is saved unless the manager is already saving or
     * expanding; the sync task is cancelled, both services are unbound, all receivers are
     * unregistered, and the title and seek bar references are dropped so the next start looks them
     * up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (blinkHandler != null) {
            blinkHandler.stop();
        }
        if (this.playlistExpandable && !Radio85995_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        if (this.serviceConnected) {
            this.unbindService(this.audioServiceConnection);
            this.serviceConnected = false;
            this.serviceBinding = false;
        }

        if (this.cacheBound) {
            this.unbindService(this.cacheServiceConnection);
            this.cacheBound = false;
        }

        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * A background of -1 means the swatch gave no colour, so the controls bar keeps its own
     * background; the text colour is applied in either case.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarTheme(textColor);
    }

    /**
     * With -1, the primary text colour comes from the themed context of the toolbar_theme
     * attribute; if that attribute does not resolve (0), the previous primary colour is kept. The
     * secondary colour defaults to the primary one and is recomputed from the same theme when it
     * resolves. The play, pause and stop icons are tinted with SRC_IN and the title and time texts
     * recoloured.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int themeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeRes));
                this.primaryTextColor = color;
            }
        } else {
            this.primaryTextColor = color;
        }

        this.secondaryTextColor = this.primaryTextColor;
        int toolbarThemeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeRes != 0) {
            this.secondaryTextColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeRes), this.primaryTextColor);
        }

        ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryTextColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryTextColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryTextColor);
        }

        textView = (TextView) this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.primaryTextColor);
        }

        imageView = (ImageView) this.findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryTextColor, PorterDuff.Mode.SRC_IN);
        }

    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Saves the list scroll position on each pause so restoreScrollPosition can return to it, and
     * clears the retain flag set during a configuration change.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListState();
        this.retainingConfig = false;
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Delegates to the shared static checker.
     */
    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio85995_activity_title);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The dialog scroll offset is only read from the view while track info is showing; otherwise
     * nothing is stored and onCreate's getInt falls back to 0. The pending item is stored only
     * when non-null, since its presence is what later marks an info fetch as in progress.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    /**
     * Marks that the activity is being kept across a configuration change; onPause clears the flag
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Only for expandable playlists: a status of EXPANDED triggers a fresh expansion, and SAVED
     * triggers a load that accepts a saved file up to one day (86400000 ms) old. Any other status
     * leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio85995_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.requestPlaylistLoad(86400000L);
            }
        }

    }

    /**
     * The share item is shown as an always-visible action (2) with its own icon, or removed. The
     * refresh item is kept only when needRefreshAction is set, and a spinner requested before the
     * item existed is started now. The result comes from the base class's three-argument overload.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        MenuItem shareItem;
        if (this.firstResumeFlag) {
            shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items that set handled return true; shuffle items and any unknown ids fall through to the
     * superclass. The repeat items do nothing when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The list position is saved before re-expansion so that refreshList can scroll
                // back to it when the new list arrives.
                this.saveListState();
                this.refreshPlaylist();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio85995");
                Analytics.logEvent("Radio", "Refresh", null);
                handled = true;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.share:
                // The share text is chosen in order: the service's now-playing text, unless it is
                // empty or the no_track placeholder, plus the item's URI for a web link; else the
                // playlist's current item; else the station name. For example, text "Morning Show"
                // on a web-link item gives the listening_to text for "Morning Show", a space, then
                // the URI.
                String shareText = "";
                String currentTitle;
                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    currentTitle = this.audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, new Object[]{currentTitle});
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isWebLink()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }

                        shareText = shareText + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, new Object[]{StationNameResolver.getStationName(this, this.themeAttrRes)});
                }

                Intent sendIntent = new Intent("android.intent.action.SEND");
                sendIntent.setType("text/plain");
                sendIntent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(sendIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                this.setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                this.setShuffleMode(shuffleMode, null);
                break;
            // Only shows a toast, whichever track is playing.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, 1).show();
                handled = true;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }

                handled = true;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Negative positions are ignored, so the adapter's no-position value never reaches playTrack.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position < 0) {
            return;
        }
        this.playTrack(position);

        getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio85995");
    }

    /**
     * Each entry stores the track position as its item id, which onContextItemSelected reads back;
     * the group id selects the action: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. An
     * invalid position adds no entries, and the ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneAllowed && this.isPhoneAvailable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }

    }

    /**
     * Play hands this playlist to the service and starts its play action at the current index, or
     * 0 with no playlist; pause and stop send the service's own actions. Previous and next go
     * through the service only while it plays this playlist; otherwise they move this playlist's
     * cursor and redraw the list. Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            Intent playIntent;
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev396765.app388447.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev396765.app388447.extra.PLAYER_TYPE", 3);
                    this.startService(playIntent);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio85995");
                }
            } else {
                if (id == R.id.pause) {
                    if (this.audioService != null) {
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    return;
                }

                if (id == R.id.stop) {
                    if (this.audioService != null) {
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                } else {
                    if (id == R.id.prev) {
                        if (this.isPlaybackActive()) {
                            this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                        } else if (this.playlist != null) {
                            this.playlist.previous();
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, 1).show();
                        }
                    } else if (id == R.id.next) {
                        if (this.isPlaybackActive()) {
                            this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                        } else if (this.playlist != null) {
                            this.playlist.advance(Playlist.AdvanceMode.MANUAL);
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, 1).show();
                        }
                    } else if (id == R.id.indicator_shuffle) {
                        // A saved SEQUENTIAL mode switches to SHUFFLE; any other mode switches
                        // back to SEQUENTIAL.
                        if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                            this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                        } else {
                            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                        }
                    } else if (id == R.id.indicator_repeat) {
                        Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                        switch (repeatMode) {
                            case OFF:
                                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                                this.setRepeatMode(repeatMode, this.getString(R.string.repeating_current_song));
                                break;
                            case ONE_TRACK:
                                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                                this.setRepeatMode(repeatMode, this.getString(R.string.repeating_all_songs));
                                break;
                            case ALL_TRACKS:
                                repeatMode = Playlist.RepeatMode.OFF;
                                this.setRepeatMode(repeatMode, this.getString(R.string.repeat_is_off));
                        }
                    }
                }
            }
        }

    }

    /**
     * The item id is the track position set when the menu was built; -1 goes straight to the
     * superclass. Groups 1 to 3 first need write-settings access, then storage access, before the
     * ringtone service is started. Group 6 opens progress dialog 3, whose onPrepareDialog starts
     * the fetch. Groups 11 to 19 are cache and playback actions, and any other group goes to the
     * superclass. Handled groups return true, and those that start playback also log a Play event.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId != -1) {
            Intent shareIntent = null;
            boolean played = false;
            int groupId = menuItem.getGroupId();
            Intent serviceIntent;
            AudioItem audioItem;
            switch (groupId) {
                case 1:
                    if (this.ringtoneAllowed) {
                        if (this.canWriteSettings()) {
                            this.checkStoragePermissionAndSetRingtone(1, itemId);
                        } else {
                            this.requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;
                case 2:
                    if (this.notificationAllowed) {
                        if (this.canWriteSettings()) {
                            this.checkStoragePermissionAndSetRingtone(2, itemId);
                        } else {
                            this.requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;
                case 3:
                    if (this.alarmAllowed) {
                        if (this.canWriteSettings()) {
                            this.checkStoragePermissionAndSetRingtone(3, itemId);
                        } else {
                            this.requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;
                case 4:
                    if (this.shareAllowed) {
                        int errorRes;
                        if (this.playlist != null) {
                            AudioItem selectedItem = this.playlist.getItem(itemId);
                            if (selectedItem != null) {
                                String shareText = this.buildNowPlayingText(selectedItem);
                                if (shareText.length() == 0) {
                                    shareText = this.getString(R.string.listening_to, new Object[]{StationNameResolver.getStationName(this, this.themeAttrRes)});
                                }

                                serviceIntent = new Intent("android.intent.action.SEND");
                                serviceIntent.setType("text/plain");
                                serviceIntent.putExtra("android.intent.extra.TEXT", shareText);
                                shareIntent = serviceIntent;
                            } else {
                                errorRes = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, errorRes, 1).show();
                            }
                        } else {
                            errorRes = R.string.error_no_playlist;
                            Toast.makeText(this, errorRes, 1).show();
                        }

                        if (shareIntent != null) {
                            this.startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            this.pendingTrackItem = audioItem;
                            this.showDialog(3);
                        }
                    }
                    break;
                default:
                    Intent cacheIntent;
                    switch (groupId) {
                        case 11:
                            if (this.playlist != null) {
                                audioItem = this.playlist.getItem(itemId);
                                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    // Two pending intents are built with separate generated
                                    // request codes: one to reload the saved playlist and one to
                                    // play this track index once the download completes. Only
                                    // downloadable items that are not live streams qualify.
                                    int requestCode = RequestCodeGenerator.next();
                                    Playlist currentPlaylist = this.playlist;
                                    String title = audioItem.title;
                                    Intent autoPlayIntent = new Intent("com.mivorio.dev396765.app388447.audio.action.PLAY", null, this, AudioService.class);
                                    autoPlayIntent.putExtra("com.mivorio.dev396765.app388447.extra.TRACK_INDEX", itemId);
                                    autoPlayIntent.putExtra("com.mivorio.dev396765.app388447.extra.PLAYER_TYPE", 3);
                                    if (currentPlaylist != null) {
                                        autoPlayIntent.putExtra("com.mivorio.dev396765.app388447.extra.PLAYLIST_ID", currentPlaylist.id);
                                    }

                                    autoPlayIntent.putExtra("com.mivorio.dev396765.app388447.extra.PLAYLIST_MANAGER_PREFIX", Radio85995_PlaylistManager.getPrefix());
                                    if (title != null && !title.isEmpty()) {
                                        autoPlayIntent.putExtra("com.mivorio.dev396765.app388447.extra.TITLE", title);
                                    }

                                    Intent loadIntent = Radio85995_PlaylistManager.createLoadIntent(this, "Radio85995_playlist.json");
                                    autoPlayIntent.putExtra("com.mivorio.dev396765.app388447.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                                    PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
                                    if (pendingPlay != null) {
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.startDownload(audioItem.uri, false, true, pendingPlay);
                                        } else {
                                            // Without a bound cache service, the same download
                                            // with autoplay is requested by starting the service
                                            // with the URI and the pending play intent as extras.
                                            Intent downloadIntent = new Intent("com.mivorio.dev396765.app388447.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.mivorio.dev396765.app388447.extra.FROM_URI", audioItem.uri);
                                            downloadIntent.putExtra("com.mivorio.dev396765.app388447.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.mivorio.dev396765.app388447.extra.AUTOPLAY_INTENT", pendingPlay);
                                            this.startService(downloadIntent);
                                        }
                                        played = true;
                                    } else {
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                                    }
                                    break;
                                }
                            }
                            break;
                        case 12:
                            if (this.playlist != null) {
                                audioItem = this.playlist.getItem(itemId);
                                // Group 12 downloads without autoplay, through the bound service
                                // when present or an intent otherwise.
                                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    if (this.audioCacheService != null) {
                                        this.audioCacheService.download(audioItem.uri);
                                        break;
                                    }

                                    cacheIntent = new Intent("com.mivorio.dev396765.app388447.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev396765.app388447.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.mivorio.dev396765.app388447.extra.AUTOPLAY", false);
                                    this.startService(cacheIntent);
                                    break;
                                }
                                break;
                            }
                            break;
                        case 13:
                            if (this.playlist != null && this.audioCacheService != null) {
                                audioItem = this.playlist.getItem(itemId);
                                if (audioItem != null) {
                                    this.audioCacheService.cancelDownload(audioItem.uri);
                                }
                            }
                            break;
                        case 14:
                        case 15:
                            this.playTrack(itemId);
                            played = true;
                            break;
                        // Groups 16 and 17 act only when the service is playing this same playlist
                        // and the chosen track is its current one, so another screen's playback is
                        // left alone.
                        case 16:
                            if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                this.audioService.playerType = 3;
                                this.audioService.setAutoPlay(false);
                                serviceIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                                this.startService(serviceIntent);
                            }
                            break;
                        case 17:
                            if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                this.audioService.playerType = 3;
                                this.audioService.setAutoPlay(false);
                                serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                                this.startService(serviceIntent);
                            }
                            break;
                        // Group 18 stops playback if this is the current track, and in either case
                        // resets the cache priority to 0 when the cache service is bound; the list
                        // is redrawn only if something changed.
                        case 18:
                            if (this.audioService != null && this.playlist != null) {
                                boolean changed = false;
                                if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.playerType = 3;
                                    this.audioService.setAutoPlay(false);
                                    this.audioService.stopPlayback();
                                    if (this.audioCacheService != null) {
                                        this.audioCacheService.setItemPriority(this.playlist.getUri(itemId), 0);
                                    }

                                    changed = true;
                                } else if (this.audioCacheService != null) {
                                    this.audioCacheService.setItemPriority(this.playlist.getUri(itemId), 0);
                                    changed = true;
                                }

                                if (changed) {
                                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                            break;
                        case 19:
                            if (this.playlist != null) {
                                audioItem = this.playlist.getItem(itemId);
                                if (audioItem != null) {
                                    if (this.audioCacheService != null) {
                                        this.audioCacheService.deleteCached(audioItem.uri);
                                    } else {
                                        cacheIntent = new Intent("com.mivorio.dev396765.app388447.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.mivorio.dev396765.app388447.extra.FROM_URI", audioItem.uri);
                                        this.startService(cacheIntent);
                                    }
                                }
                            }
                            break;
                        default:
                            return super.onContextItemSelected(menuItem);
                    }
            }

            if (played) {
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio85995");
            }

            return true;
        } else {
            return super.onContextItemSelected(menuItem);
        }
    }

    /**
     * Dialog 2 shows the track-info layout; both OK and cancel clear showingTrackInfo. Dialog 3 is
     * an indeterminate progress dialog; cancelling it stops the running fetch and removes the
     * dialog, so the next showDialog(3) builds a new one and onPrepareDialog starts a new fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Radio85995.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio85995.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // The cancel does nothing when no task is set, so a dialog whose fetch has
                        // already finished is not removed here.
                        if (Radio85995.this.trackInfoTask != null) {
                            Radio85995.this.trackInfoTask.cancel(true);
                            Radio85995.this.trackInfoTask = null;
                            Radio85995.this.pendingTrackItem = null;
                            Radio85995.this.removeDialog(3);
                        }

                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Runs every time a dialog is shown. For dialog 2, each section's heading, divider and text
     * are shown only when its value is non-empty and set to GONE otherwise; the title falls back
     * to track_has_no_title. For dialog 3, each showing starts a new fetch for pendingTrackItem,
     * so the dialog stays open only as long as that fetch runs.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        View heading;
        View divider;
        TextView textView;
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }

                heading = this.trackInfoView.findViewById(R.id.artist_heading);
                divider = this.trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.album_heading);
                divider = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.year_heading);
                divider = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                divider = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.description_heading);
                divider = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable, because
                        // scrolling before the description text is laid out would be clamped to
                        // the old content height.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio85995.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = this.pendingTrackItem;
            if (item != null) {
                // A live stream is fetched remotely only when its URI differs from the last bad
                // page recorded; a repeat of that URI goes straight to showTrackInfo with empty
                // info.
                if (item.type.isLiveStream()) {
                    if (this.isNewBadHtml(item.uri)) {
                        this.pendingTrackItem = item;
                        Downloader.DownloadListener remoteListener = new Radio85995$15(this, item);
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(remoteListener);
                        this.trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    } else {
                        this.showTrackInfo(item, TrackInfo.empty());
                    }
                } else {
                    this.pendingTrackItem = item;
                    MetadataCallback listener = new Radio85995$16(this, item);
                    // Asset tracks are opened under the playlist's folder when it has one; folder
                    // "radio" and file "a.mp3" give "radio/a.mp3". If the file cannot be opened,
                    // the task and pending item are cleared and a runnable built from this
                    // activity and the item is posted to the handler.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        this.trackInfoTask = assetTask;

                        try {
                            String fileName = item.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            String assetPath;
                            if (folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + fileName;
                            } else {
                                assetPath = fileName;
                            }

                            AssetFileDescriptor descriptor = this.getAssets().openFd(assetPath);
                            assetTask.execute(new AssetFileDescriptor[]{descriptor});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Radio85995$17(this, item));
                            }
                        }
                    } else {
                        // Any other local or remote track is read with HtmlFetchTask from its URI.
                        HtmlFetchTask htmlTask = new HtmlFetchTask(listener);
                        this.trackInfoTask = htmlTask;
                        htmlTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // A null pending item, for example after the state was restored without one,
                // closes the progress dialog and shows a toast.
                if (this.handler != null) {
                    this.handler.post(new Radio85995$18(this));
                }

                Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
            }
        }

    }

    /**
     * The info fetch is cancelled before super.onDestroy so its callback does not act on a
     * destroyed activity, and the service reference is dropped.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * statusText is updated even when no title view exists yet, so the text is still saved and
     * shown after recreation.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }

    }

    /**
     * The time view is looked up lazily because the controls are inflated from a stub and may be
     * missing.
     */
    private void setTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }

    }

    /**
     * Request code 50 comes back from the write-settings screen opened by
     * requestWriteSettingsPermission. The permission is checked again rather than trusting
     * resultCode; if it is granted and a request is pending, the chain continues with the storage
     * check, otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionGroup != -1 && this.pendingPermissionItem != -1) {
                    this.checkStoragePermissionAndSetRingtone(this.pendingPermissionGroup, this.pendingPermissionItem);
                }
            } else {
                this.pendingPermissionGroup = -1;
                this.pendingPermissionItem = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code is the menu group passed to requestPermissions. Grant value 0 is the
     * platform's granted result; groups 1, 2 and 3 map to ringtone types 1, 2 and 4. For example,
     * an alarm request on item 5 returns with code 3 and leads to setRingtone(5, 4). The pending
     * values are cleared afterwards in every case, including denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingPermissionItem, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingPermissionItem, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingPermissionItem, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingPermissionGroup = -1;
        this.pendingPermissionItem = -1;
    }

    /**
     * The static slot must be filled before the service starts, since the SAVE action writes
     * whatever playlist that slot holds to the JSON file.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev396765.app388447.Radio85995.PlaylistManager.action.SAVE", null, this, Radio85995_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.FILENAME", "Radio85995_playlist.json");
        Radio85995_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(saveIntent);
    }

    /**
     * The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; a saved file
     * older than maxAgeMillis is meant to count as not loaded, and PlaylistManagerReceiver then
     * starts an expansion.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev396765.app388447.Radio85995.PlaylistManager.action.LOAD", null, this, Radio85995_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.FILENAME", "Radio85995_playlist.json");
        loadIntent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(loadIntent);
    }

    /**
     * Places an empty playlist with this screen's name and modes in the manager's slot and passes
     * the four resource array ids, so the service fills it, saves it to the JSON file and then
     * broadcasts PLAYLIST_EXPANDED. The refresh spinner runs until that broadcast or an expansion
     * error arrives.
     */
    private void refreshPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev396765.app388447.Radio85995.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio85995_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio85995/radio_playlist_20";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        Radio85995_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.FILES_RES_ID", R.array.Radio85995_track_files);
        expandIntent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio85995_track_titles);
        expandIntent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio85995_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio85995_track_types);
        expandIntent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.FILENAME", "Radio85995_playlist.json");
        expandIntent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(expandIntent);
        this.startRefreshAnimation();
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist, then scrolls to
     * the saved position. Once both playlist and service are present, an explicit auto-play track
     * wins over autoPlayPending, and the explicit track is consumed even when it is not played.
     * Playing happens only when the service is stopped, or is paused on a different playlist (&&
     * binds before ||).
     */
    private void refreshList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new TrackListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio85995));
            } else {
                TrackListAdapter adapter = (TrackListAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            this.restoreScrollPosition();
            if (this.playlist != null && this.audioService != null) {
                if (this.autoPlayTrack >= 0) {
                    boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                        this.playTrack(this.autoPlayTrack);
                    }

                    this.autoPlayTrack = -1;
                } else {
                    if (!this.autoPlayPending) {
                        return;
                    }

                    boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                        this.playTrack(0);
                    }
                }

                this.autoPlayPending = false;
            }

        }
    }

    /**
     * The index is set on the playlist first, because the adapter reads items from the same
     * playlist. Nothing is played without an adapter item and a service. When the service is not
     * yet connected, the same play intent is used to bind, and the connection callback refreshes
     * the UI later.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        TrackListAdapter adapter = (TrackListAdapter) this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("com.mivorio.dev396765.app388447.extra.TRACK_INDEX", index);
            this.startService(playIntent);
            this.trackTitleView = null;
            if (!this.serviceConnected) {
                this.serviceBinding = true;
                this.bindService(playIntent, this.audioServiceConnection, 1);
                return;
            }

            this.updateNowPlayingUi();
        }
    }

    /**
     * The mode is applied to both this playlist and the service's playlist, which may be the same
     * object, and stored under "PLAYLIST_MODE", where getPlaylistMode reads it first. commit
     * writes synchronously, so the value is in place before any reload reads it.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences preferences = this.getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * The service receives the mode through its setter, and it is stored under "REPEAT_MODE" for
     * getSavedRepeatMode to apply to lists that are later loaded or expanded.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        SharedPreferences preferences = this.getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * The spinner is the refresh item's expanded action view; when the menu has not been built
     * yet, the request is stored and onCreateOptionsMenu starts it.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }

    }

    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * One private preferences file holds the shuffle and repeat choices read by getPlaylistMode
     * and getSavedRepeatMode.
     */
    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences("com.mivorio.dev396765.app388447.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved name wins; a stored name that matches no constant makes valueOf throw. Without
     * one, the mode comes from this playlist, then from the service, and finally defaults to
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = this.getAudioPreferences();
        String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = this.getAudioPreferences();
        String name = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
        return name != null ? Playlist.RepeatMode.valueOf(name) : Playlist.RepeatMode.OFF;
    }

    /**
     * getPreferences(0) is this activity's private preferences file; "listIndex" is written by
     * saveListState and defaults to the top of the list.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = this.getPreferences(0);
        if (null != preferences) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

    }

    /**
     * Records the first completely visible row, with -1 (no such row) stored as 0, along with the
     * playlist's state name and current index.
     */
    private void saveListState() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences preferences = this.getPreferences(0);
            if (null != preferences) {
                SharedPreferences.Editor editor = preferences.edit();
                if (null != editor) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.state.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }

        }
    }

    /**
     * True only when the service is bound and playing from the same playlist as this screen; the
     * audio receiver, the now-playing UI and the previous and next buttons all depend on it.
     */
    private boolean isPlaybackActive() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * A null URL counts as not new; any other URL is new unless it equals the last bad page
     * recorded.
     */
    private boolean isNewBadHtml(String url) {
        boolean isNew = false;
        if (url != null && !url.equals(this.lastBadHtml)) {
            isNew = true;
        }

        return isNew;
    }

    /**
     * Returns "radio_event": "Radio" lowercased to "radio" plus the suffix.
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Takes the service from the binder's reference and refreshes the UI. If the service has no
     * playlist or an empty one, it is given this one. If it holds the same playlist, this screen
     * adopts the service's instance so indices and state match, and the adapter is switched to it.
     * A different playlist is left alone. Any auto-play request is then carried out once.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Radio85995.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Radio85995.this.serviceConnected = true;
            Radio85995.this.updateNowPlayingUi();
            if (Radio85995.this.audioService != null && Radio85995.this.isPlaybackActive() && Radio85995.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                if (Radio85995.this.blinkHandler != null) {
                    Radio85995.this.blinkHandler.start();
                }

            }

            if (Radio85995.this.playlist != null && Radio85995.this.audioService != null) {
                Playlist servicePlaylist = Radio85995.this.audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    Radio85995.this.audioService.setPlaylist(Radio85995.this.playlist);
                    Radio85995.this.audioService.playerType = 3;
                    Radio85995.this.audioService.setAutoPlay(false);
                } else if (Radio85995.this.playlist.isSamePlaylist(servicePlaylist)) {
                    Radio85995.this.playlist = servicePlaylist;
                    Radio85995.this.audioService.playerType = 3;
                    Radio85995.this.audioService.setAutoPlay(false);
                    TrackListAdapter adapter = (TrackListAdapter) Radio85995.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                if (Radio85995.this.autoPlayTrack >= 0) {
                    Radio85995.this.playTrack(Radio85995.this.autoPlayTrack);
                    Radio85995.this.autoPlayTrack = -1;
                    Radio85995.this.autoPlayPending = false;
                } else if (Radio85995.this.autoPlayPending) {
                    Radio85995.this.playTrack(0);
                    Radio85995.this.autoPlayPending = false;
                }
            }

        }

        // Only the connected flag is cleared; the service reference stays as it was.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Radio85995.this.serviceConnected = false;
        }
    };
    /**
     * The cache service is pointed at its data files and the sync task is started. owner is set
     * before execute because doInBackground reads every field through it.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Radio85995.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Radio85995.this.cacheBound = true;
            Radio85995.this.audioCacheService.selectFile("audio_cache.dat");
            Radio85995.this.audioCacheService.preloadFile("Radio85995_cache.dat");
            Radio85995.this.cacheTask = new CacheSyncTask();
            Radio85995.this.cacheTask.owner = Radio85995.this;
            Radio85995.this.cacheTask.execute();
        }

        // Also drops any pending track-info task.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Radio85995.this.cacheBound = false;
            Radio85995.this.pendingTrackInfoTask = null;
        }
    };

    /**
     * Does nothing unless the service is playing this playlist. The title is fetched only while
     * its view reference is null, which onStop and playTrack arrange. The elapsed time shows
     * "0:00" when there is no current track or the position is -1, and while playing, the progress
     * loop is started one second later.
     */
    private void updateNowPlayingUi() {
        if (this.audioService != null && this.isPlaybackActive()) {
            if (this.audioService.hasCurrentTrack()) {
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }

                int position = this.audioService.getPosition();
                this.setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.setTimeText("0:00");
            }

            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Formats "title (artist, album, year)", keeping only the non-empty parts; for example, title
     * "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". A web link adds a space
     * and its URI. Without a title, the URI alone is used. The result is always wrapped in the
     * listening_to string, so a null item yields that string with empty text.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        String title = null;
        if (item != null) {
            title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }

                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasAlbum) {
                        title = title + album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }

                    title = title + ")";
                }

                text = title;
                if (item.isWebLink()) {
                    String prefix = title;
                    if (title.length() > 0) {
                        prefix = title + " ";
                    }

                    text = prefix + item.uri;
                }
            } else {
                title = item.uri;
                if (title != null && title.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, new Object[]{text});
    }

    /**
     * Exactly one of the two buttons is visible: pause only while playing this screen's playlist,
     * play otherwise.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = false;
        if (playing && this.isPlaybackActive()) {
            showPause = true;
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Empty messages are ignored; the shared short toast is created once and its text replaced for
     * each message.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", 0);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    /**
     * May be called from fetch callbacks, so only the task and pending item are cleared here and
     * all UI work is posted to the handler. Removing dialog 3 first closes the progress dialog
     * before dialog 2 opens.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio85995.this.removeDialog(3);
                    String shoutcastText;
                    // Stream details are built only for real info; TrackInfo.empty() is compared
                    // by identity and leaves them blank. A non-empty song title is added below the
                    // item title after two line breaks, and a non-zero status reads as online.
                    if (info != null && info != TrackInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        Radio85995.this.trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
                        int statusRes = info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        shoutcastText = Radio85995.this.getString(statusRes) + lineSeparator + Radio85995.this.getString(R.string.metadata_current_listeners, new Object[]{info.currentListeners, info.uniqueListeners}) + lineSeparator + Radio85995.this.getString(R.string.metadata_peak_listeners, new Object[]{info.peakListeners}) + lineSeparator + Radio85995.this.getString(R.string.metadata_max_listeners, new Object[]{info.maxListeners}) + lineSeparator + Radio85995.this.getString(R.string.metadata_bitrate, new Object[]{info.bitrate});
                    } else {
                        Radio85995.this.trackInfoTitle = item.title;
                        shoutcastText = "";
                    }

                    Radio85995.this.trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are cleared so their sections stay hidden; the scroll
                    // offset starts at the top for each new result.
                    Radio85995.this.trackInfoArtist = "";
                    Radio85995.this.trackInfoAlbum = "";
                    Radio85995.this.trackInfoYear = "";
                    Radio85995.this.trackInfoDescription = item.description;
                    Radio85995.this.trackInfoScrollY = 0;
                    Radio85995.this.showingTrackInfo = true;
                    Radio85995.this.showDialog(2);
                    String result = Radio85995.this.isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html";
                    Analytics.logEvent("Radio", "Show Track Info", result);
                }
            });
        }

    }

    /**
     * Records the pending request first, because the permission result callback has nothing else
     * to go on. Without storage access, either a rationale dialog is shown, where OK (-1) requests
     * the permission and Cancel (-2) or dismissal drops the request, or the permission is
     * requested directly with the group as request code. With access, groups 1, 2 and 3 map to
     * types 1, 2 and 4 and the pending values are cleared.
     */
    private void checkStoragePermissionAndSetRingtone(int group, int itemIndex) {
        this.pendingPermissionGroup = group;
        this.pendingPermissionItem = itemIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = this.getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case -2:
                                Radio85995.this.pendingPermissionGroup = -1;
                                Radio85995.this.pendingPermissionItem = -1;
                                return;
                            case -1:
                                ActivityCompat.requestPermissions(Radio85995.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio85995.this.pendingPermissionGroup);
                                return;
                            default:
                                Radio85995.this.pendingPermissionGroup = -1;
                                Radio85995.this.pendingPermissionItem = -1;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio85995.this.pendingPermissionGroup = -1;
                        Radio85995.this.pendingPermissionItem = -1;
                    }
                };
                this.showPermissionDialog(message, clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, group);
            }
        } else {
            int ringtoneType;
            switch (group) {
                case 1:
                    ringtoneType = 1;
                    this.setRingtone(itemIndex, ringtoneType);
                    break;
                case 2:
                    ringtoneType = 2;
                    this.setRingtone(itemIndex, ringtoneType);
                    break;
                case 3:
                    ringtoneType = 4;
                    this.setRingtone(itemIndex, ringtoneType);
            }

            this.pendingPermissionGroup = -1;
            this.pendingPermissionItem = -1;
        }

    }

    /**
     * Shows a rationale; OK opens the system write-settings screen for this package with request
     * code 50, which onActivityResult uses to resume. The pending group and item are kept
     * meanwhile. Cancel or dismissal drops them.
     */
    private void requestWriteSettingsPermission(int group, int itemIndex) {
        this.pendingPermissionGroup = group;
        this.pendingPermissionItem = itemIndex;
        String message = this.getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case -2:
                        Radio85995.this.pendingPermissionGroup = -1;
                        Radio85995.this.pendingPermissionItem = -1;
                        return;
                    case -1:
                        Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        settingsIntent.setData(Uri.parse("package:com.mivorio.dev396765.app388447"));
                        Radio85995.this.startActivityForResult(settingsIntent, 50);
                        return;
                    default:
                        Radio85995.this.pendingPermissionGroup = -1;
                        Radio85995.this.pendingPermissionItem = -1;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Radio85995.this.pendingPermissionGroup = -1;
                Radio85995.this.pendingPermissionItem = -1;
            }
        };
        this.showPermissionDialog(message, clickListener, cancelListener);
    }

    /**
     * One click listener serves both buttons and tells them apart by the which value.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Checks run in order: storage mounted, playlist present, valid index, not a live stream, and
     * a telephony-capable device for type 1. Each failure shows a toast and stops. On success
     * SetRingtoneService receives the item, the playlist folder and the type, and reports back
     * through SetRingtoneReceiver.
     */
    private void setRingtone(int itemIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (this.playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
                return;
            }

            if (this.playlist.isValidIndex(itemIndex)) {
                item = this.playlist.getItem(itemIndex);
            }

            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                return;
            }

            if (item.type.isLiveStream()) {
                Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getRingtoneTypeName(ringtoneType)}), 1).show();
                return;
            }

            if (!this.isPhoneAvailable() && ringtoneType == 1) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                return;
            }

            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
            ringtoneIntent.putExtra("com.mivorio.dev396765.app388447.SetRingtoneService.AUDIO_ITEM", item);
            ringtoneIntent.putExtra("com.mivorio.dev396765.app388447.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
            ringtoneIntent.putExtra("com.mivorio.dev396765.app388447.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            this.startService(ringtoneIntent);
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getRingtoneTypeName(ringtoneType)}), 1).show();
        }

    }

    /**
     * Only 1 (ringtone), 2 (notification) and 4 (alarm) are valid; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameRes;
        switch (ringtoneType) {
            case 1:
                nameRes = R.string.ringtone;
                break;
            case 2:
                nameRes = R.string.notification_sound;
                break;
            default:
                if (ringtoneType != 4) {
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
                }

                nameRes = R.string.alarm_sound;
        }

        return this.getString(nameRes);
    }

    /**
     * From API 23 writing system settings needs a user grant; earlier versions always allow it.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Phone type 0 is the platform's no-phone value; a missing telephony manager is treated as
     * available.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * A file counts as cached only when the cache service is bound, the name is non-empty and the
     * file exists at the path the service gives.
     */
    private boolean cachedFileExists(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    // Hands the given playlist to the service, carrying over the current track and playback state when it matches.
    private void setPlaylistOnService(Playlist newPlaylist) {
        // If the service already holds this exact playlist object, only the playback state is
        // copied before handing over. A different object of another playlist makes the method
        // return without changing the service. For the same playlist, the service's current index
        // is kept if it still points at the service's current item; otherwise that item is looked
        // up in the new list by equality, then by URI. For example, index 4 now holding a
        // different item, found again at 7, sets 7 on the new list.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // This must run before the comparisons on every call.
                Playlist.prepare();
                if (!servicePlaylist.isSameObject(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                newPlaylist.state = this.audioService.getState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * All broadcasts are ignored unless the service is playing this screen's playlist. A
     * STATE_CHANGED state string that is null or matches no constant makes valueOf throw. After
     * any state change the list is redrawn so rows can show the new state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Radio85995.this.isPlaybackActive()) {
                return;
            }

            RecyclerView.Adapter adapter;
            if ("com.mivorio.dev396765.app388447.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev396765.app388447.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app388447.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // Preparing and Playing show the pause button and stop the blink, leaving the
                    // time visible; Stopped resets the seek bar, time and buttons and clears a
                    // real title; Paused shows play and starts the blink.
                    case Preparing:
                        if (Radio85995.this.audioService != null) {
                            Radio85995.this.setTrackTitle(Radio85995.this.audioService.getNowPlayingText());
                        }

                        Radio85995.this.updatePlayPauseButtons(true);
                        if (Radio85995.this.blinkHandler != null && Radio85995.this.currentTimeView != null) {
                            Radio85995.this.blinkHandler.stop();
                            Radio85995.this.currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (Radio85995.this.seekBar != null) {
                            Radio85995.this.seekBar.setProgress(0);
                        }

                        Radio85995.this.setTimeText("0:00");
                        break;
                    case Stopped:
                        if (Radio85995.this.seekBar == null) {
                            Radio85995.this.seekBar = (SeekBar) Radio85995.this.findViewById(R.id.seekbar);
                        }

                        if (Radio85995.this.seekBar != null) {
                            Radio85995.this.seekBar.setProgress(0);
                        }

                        Radio85995.this.setTimeText("0:00");
                        Radio85995.this.updatePlayPauseButtons(false);
                        if (Radio85995.this.blinkHandler != null && Radio85995.this.currentTimeView != null) {
                            Radio85995.this.blinkHandler.stop();
                            Radio85995.this.currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (Radio85995.this.statusText != null && !Radio85995.this.statusText.equals(Radio85995.this.getString(R.string.no_track))) {
                            Radio85995.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Radio85995.this.updateNowPlayingUi();
                        Radio85995.this.updatePlayPauseButtons(true);
                        if (Radio85995.this.blinkHandler != null && Radio85995.this.currentTimeView != null) {
                            Radio85995.this.blinkHandler.stop();
                            Radio85995.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        Radio85995.this.updatePlayPauseButtons(false);
                        if (Radio85995.this.blinkHandler != null) {
                            Radio85995.this.blinkHandler.start();
                        }
                }

                adapter = Radio85995.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                int position;
                String text;
                // The position extra defaults to 0, which shows "0:00".
                if ("com.mivorio.dev396765.app388447.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Radio85995.this.seekBar != null) {
                        position = intent.getIntExtra("com.mivorio.dev396765.app388447.extra.SEEK_POSITION", 0);
                        Radio85995.this.seekBar.setProgress(position);
                        Radio85995.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        position = intent.getIntExtra("com.mivorio.dev396765.app388447.extra.SEEK_POSITION", 0);
                        Radio85995.this.setTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev396765.app388447.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text becomes the no_track string. Text arriving while the service is
                    // stopped is blanked, unless the title already shows no_track.
                    text = intent.getStringExtra("com.mivorio.dev396765.app388447.extra.NOW_PLAYING_TEXT");
                    if (text != null && text.length() != 0) {
                        if (Radio85995.this.audioService != null && Radio85995.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio85995.this.statusText != null && !Radio85995.this.statusText.equals(Radio85995.this.getString(R.string.no_track))) {
                            text = "";
                        }
                    } else {
                        text = Radio85995.this.getString(R.string.no_track);
                    }

                    Radio85995.this.setTrackTitle(text);
                } else if (!"com.mivorio.dev396765.app388447.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev396765.app388447.broadcast.ERROR".equals(action)) {
                    text = intent.getStringExtra("com.mivorio.dev396765.app388447.extra.ERROR_MESSAGE");
                    if (text != null) {
                        Radio85995.this.setTrackTitle(text);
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
     * Receives the playlist manager's results; the playlist itself is read from the manager's
     * static slot, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;
            if ("com.mivorio.dev396765.app388447.Radio85995.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service keeps its playlist when it is missing or holds a different playlist
                // (&& binds before ||); otherwise it is given the loaded one after the list is
                // shown.
                if (Radio85995.this.audioService == null || Radio85995.this.audioService.getPlaylist() != null && !Radio85995.this.audioService.getPlaylist().isSamePlaylist(Radio85995.this.playlist)) {
                    updateService = false;
                }
                // The repeat mode is the user's saved choice, and the shuffle mode comes from
                // getPlaylistMode(), so loaded or expanded lists never keep the modes they were
                // stored with.
                Playlist.RepeatMode repeatMode = Radio85995.this.getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = Radio85995.this.getPlaylistMode();
                Playlist loaded = Radio85995_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Radio85995.this.playlist = loaded;
                    Radio85995.this.playlist.repeatMode = repeatMode;
                    Radio85995.this.playlist.shuffleMode = shuffleMode;
                    Radio85995.this.setPlaylistOnService(Radio85995.this.playlist);
                    Radio85995.this.refreshList();
                    // The loaded list is saved again at once so the file reflects the modes just
                    // applied.
                    Radio85995.this.savePlaylist();
                    if (updateService) {
                        Radio85995.this.audioService.setPlaylist(Radio85995.this.playlist);
                        Radio85995.this.audioService.playerType = 3;
                    }

                    Radio85995.this.updateNowPlayingUi();
                    if (Radio85995.this.audioService != null && Radio85995.this.isPlaybackActive() && Radio85995.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (Radio85995.this.blinkHandler != null) {
                            Radio85995.this.blinkHandler.start();
                        }
                    }
                }
                return;
            }

            if ("com.mivorio.dev396765.app388447.Radio85995.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is expanded from resources, which also
                // saves it.
                Radio85995.this.refreshPlaylist();
                return;
            }

            // Handled like a load, but not saved here, because the expansion was requested with
            // SAVE_AFTER_EXPANDING. The spinner is stopped even if no playlist came back.
            if ("com.mivorio.dev396765.app388447.Radio85995.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Radio85995.this.audioService == null || Radio85995.this.audioService.getPlaylist() != null && !Radio85995.this.audioService.getPlaylist().isSamePlaylist(Radio85995.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Radio85995.this.getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = Radio85995.this.getPlaylistMode();
                Playlist expanded = Radio85995_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    Radio85995.this.playlist = expanded;
                    Radio85995.this.playlist.repeatMode = repeatMode;
                    Radio85995.this.playlist.shuffleMode = shuffleMode;
                    Radio85995.this.setPlaylistOnService(Radio85995.this.playlist);
                    Radio85995.this.refreshList();
                    if (updateService) {
                        Radio85995.this.audioService.setPlaylist(Radio85995.this.playlist);
                        Radio85995.this.audioService.playerType = 3;
                    }
                }

                Radio85995.this.stopRefreshAnimation();
                return;
            }

            // PLAYLIST_SAVED needs no action; an ERROR only stops the spinner when its status is
            // ERROR_EXPANDING, and a status matching no constant makes valueOf throw.
            if (!"com.mivorio.dev396765.app388447.Radio85995.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev396765.app388447.Radio85995.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            Radio85995.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev396765.app388447.SetRingtoneService.RINGTONE_SET".equals(action)) {
                ;
            } else if ("com.mivorio.dev396765.app388447.SetRingtoneService.ERROR".equals(action)) {
                ;
            }

        }
    }

    /**
     * Reconciles the cache service's records for every track with the files on disk and, when the
     * audio service is bound, with its playback state. It runs off the UI thread, reading the
     * activity's fields through owner, checks cancellation between items, and returns whether any
     * record changed so onPostExecute can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        Radio85995 owner;

        @Override
        protected final Boolean doInBackground(Object... params) {
            Playlist currentPlaylist = this.owner.playlist;
            boolean changed = false;
            if (currentPlaylist != null && this.owner.audioCacheService != null) {
                // Queued downloads are started only while the network is connected.
                boolean downloadAllowed = NetworkState.isConnected();
                if (this.owner.audioService != null) {
                    boolean isActivePlaylist = this.owner.playlist.isSamePlaylist(this.owner.audioService.getPlaylist());
                    // Outside the active playlist, the current item is AudioItem.empty(), so no
                    // row counts as current.
                    AudioItem currentItem = isActivePlaylist ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.owner.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !this.isCancelled(); index++) {
                        AudioItem item = this.owner.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameItem(currentItem);
                            if (this.owner.audioCacheService.isComplete(url)) {
                                CacheItem cacheItem = this.owner.audioCacheService.getCacheItem(url);
                                // For items the cache reports complete: a flagged item whose file
                                // is gone has its flag cleared; an unflagged DOWNLOADED item gets
                                // the flag when its file exists and goes back to NONE when it does
                                // not.
                                if (cacheItem.pinned) {
                                    if (!this.owner.cachedFileExists(cacheItem.fileName)) {
                                        this.owner.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (this.owner.cachedFileExists(cacheItem.fileName)) {
                                        this.owner.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        this.owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.owner.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isActivePlaylist || !isCurrent)) {
                                    this.owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current row's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; in any other state the row is
                            // left as it is.
                            if (isActivePlaylist && isCurrent) {
                                AudioCacheService cacheService;
                                CacheItem.CacheState newState;
                                if (this.owner.audioService.isPlaying()) {
                                    if (this.owner.audioService.isStreaming()) {
                                        cacheService = this.owner.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheService = this.owner.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheService = this.owner.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                cacheService.setItemStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the file checks run: the flag is cleared for
                    // a missing flagged file, and an unflagged DOWNLOADED item is flagged or reset
                    // to NONE.
                    int count = this.owner.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !this.isCancelled(); index++) {
                        AudioItem item = this.owner.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            if (this.owner.audioCacheService.isComplete(url)) {
                                CacheItem cacheItem = this.owner.audioCacheService.getCacheItem(url);
                                if (cacheItem.pinned) {
                                    if (this.owner.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.owner.audioCacheService.setItemFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (this.owner.cachedFileExists(cacheItem.fileName)) {
                                        this.owner.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        this.owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.owner.playlist != null) {
                AudioCacheService cacheService = this.owner.audioCacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread; the redraw is skipped after cancellation or when nothing changed.
         */
        @Override
        protected final void onPostExecute(Boolean changed) {
            if (!this.isCancelled() && changed && this.owner.recyclerView != null) {
                RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
