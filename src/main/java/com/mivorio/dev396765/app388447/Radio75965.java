/*
 * Shows a station's track list, drives playback through a bound AudioService and keeps
 * cached-download state in step through a bound AudioCacheService. In onCreate the activity either
 * builds the playlist directly from resource arrays or asks Radio75965_PlaylistManager to load or
 * expand it. The manager hands its result back through a static shared playlist slot and local
 * broadcasts. onStart binds both services and registers the local broadcast receivers, and onStop
 * undoes each of these steps, so the services and receivers are only attached while the activity
 * is visible. Playback state flows back from AudioService as broadcasts that update the title,
 * elapsed time, seek bar and Play/Pause buttons. Track info is loaded by background tasks behind a
 * progress dialog and then shown in a second dialog whose text fields are kept in instance state.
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

/**
 * Activity for one radio station. It receives clicks from the control buttons and row clicks and
 * context-menu requests from TrackListAdapter. Most actions become intents started on AudioService
 * or AudioCacheService, so the services, not this activity, own the player and the download queue.
 */
public class Radio75965 extends MivorioActivity implements View.OnClickListener,
        TrackListAdapter.TrackClickListener, TrackListAdapter.ContextMenuListener {

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Dialog ids for the showDialog/onCreateDialog/onPrepareDialog cycle. The progress dialog
     * starts the track-info load when it is prepared, and the info dialog displays the result.
     */
    private static final int DIALOG_PROGRESS_ID = 3;
    private static final int DIALOG_TRACK_INFO_ID = 2;
    /**
     * A value of -1 means the station has not been resolved yet. onCreate fills it once from
     * StationNameResolver, and the share actions use it to build a fallback text.
     */
    int stationIndex = -1;

    /**
     * This field may be swapped for the manager's shared object or for AudioService's own playlist
     * object. Code must therefore not hold an older reference across broadcasts or service
     * connection.
     */
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private CacheSyncTask cacheSyncTask;

    /**
     * Together with pendingTrackIndex, this remembers which context-menu action (1 ringtone, 2
     * notification, 3 alarm) and which row are waiting on a permission screen or dialog. -1 in
     * either field means nothing is pending. Every grant, denial and cancel path resets both
     * fields.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private ImageButton playButton, pauseButton, stopButton;
    private SeekBar seekBar;
    private TextView trackTitleView, currentTimeView;
    private PlayerMode playerType = PlayerMode.STREAM;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private Toast toast = null;

    private int toolbarIconColor = 0xDFFFFFFF;
    private int toolbarTextColor = 0xDFFFFFFF;
    private int toolbarSwatchColor;
    /**
     * serviceBound turns true only in onServiceConnected. bindRequested turns true as soon as
     * bindService is called, so onStart does not bind a second time while a connection is still in
     * progress.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean cacheServiceBound;
    private LocalBroadcastManager localBroadcastManager;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareInActionBar = true;
    /**
     * Flipped on every blinker tick. Each tick applies the current value and then inverts it, so
     * the elapsed-time view alternates between visible and invisible.
     */
    private boolean titleVisible = false;
    private String statusText;
    private final Handler mainHandler = new Handler();
    /**
     * Started when playback is Paused and stopped on Preparing, Playing, Stopped and in onStop.
     * Each stop path also forces the time view back to VISIBLE, so it never stays hidden after a
     * blink.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // This code runs every time the titleBlinker timer elapses.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(Radio75965.this.titleVisible ? View.VISIBLE : View.INVISIBLE);
                Radio75965.this.titleVisible = !Radio75965.this.titleVisible;
            }
        }
    });
    private int displayRotation = -1;
    /**
     * The trackInfo fields hold the text last shown in the track-info dialog. They are written by
     * showTrackInfo, rendered by onPrepareDialog, and round-tripped through the instance-state
     * bundle so a recreated activity can redisplay the dialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched, or null. It is saved as a parcelable. A non-null value on
     * restore makes onCreate request a playlist load with a maximum age of zero.
     */
    AudioItem pendingTrackItem;
    TrackInfoLoader trackInfoTask;
    /**
     * Holds the URL whose remote info request last failed. It is volatile because the download
     * listener's onError writes it and later UI code reads it. It is compared against a live
     * stream's URL before asking the server again.
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Index taken from the launching intent's "AutoPlayTrack" extra, with -1 meaning none. It is
     * consumed once, either in refreshPlaylistAdapter or on service connection, and then reset to
     * -1.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;
    private boolean playlistExpandable;
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh progress should run but the Refresh menu item does not exist yet.
     * onCreateOptionsMenu checks it and starts the animation once the item is available.
     */
    private boolean refreshAnimating;
    private boolean needRefreshAction;
    private boolean retainingInstance;
    private TrackInfoTask metadataTask;

    private static boolean sStartup = true;

    // Checks the manifest's parent activities once for all instances.
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Lowercases the literal before appending, so the result is always "radio_event".
     */
    private static String buildEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds the share text for an item as "title (artist, album, year)". Empty parts are skipped
     * and the separators adjust to match. For example, title "Song", no artist, album "Hits" and
     * year "1999" give "Song (Hits, 1999)". A web-link item also gets its uri appended after a
     * space. An item without a title falls back to its uri, or to an empty string. The result is
     * always wrapped in the listening_to format, even for a null item.
     */
    private String buildNowPlayingText(AudioItem item) {
        String s = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                s = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    s += " (";
                    if (hasArtist) {
                        s += artist;
                        if (hasAlbum) {
                            s += ", " + album;
                        }
                        if (hasYear) {
                            s += ", " + year;
                        }
                    } else if (hasAlbum) {
                        s += album;
                        if (hasYear) {
                            s += ", " + year;
                        }
                    } else if (hasYear) {
                        s += year;
                    }
                    s += ")";
                }
                if (item.isWebLink()) {
                    if (s.length() > 0) {
                        s += " ";
                    }
                    s += item.uri;
                }
            } else {
                s = item.uri;
                if (s == null || s.length() <= 0) {
                    s = "";
                }
            }
        }
        return getString(R.string.listening_to, s);
    }

    /**
     * Background pass that reconciles each playlist item's cache entry with the files on disk and
     * with the service's current playback. It returns true when any entry changed, so the list
     * must be redrawn. The activity field must be set before execute, because doInBackground reads
     * every service and playlist through it.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Radio75965 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean updateNeeded = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Queued downloads are resumed only while NetworkState reports a connection. When
                // there is no connection, QUEUED entries are left as they are.
                boolean isAutoDownloadOn = NetworkState.isConnected();
                AudioItem currentItem;
                if (activity.audioService != null) {
                    boolean onCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // If the service is playing another playlist, an empty item is used, so
                    // isSameItem matches no row. Every stale PLAYING or STREAMING entry in this
                    // playlist is then reset.
                    currentItem = onCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        String url = item.uri;
                        boolean currentItemIsThis = item.isSameItem(currentItem);
                        // Only entries the cache service reports as complete are reconciled. Other
                        // URLs are skipped here but can still receive a playback status below.
                        if (activity.audioCacheService.isComplete(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                            if (cacheItem.pinned) {
                                // Flagged entries whose file is missing on disk are unflagged.
                                boolean fileExists = (activity.audioCacheService != null) &&
                                        (cacheItem.fileName != null && cacheItem.fileName.length() > 0) &&
                                        new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                if (!fileExists) {
                                    updateNeeded = true;
                                    activity.audioCacheService.setItemFlag(url, false);
                                }
                            } else
                            if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                updateNeeded = true;
                                boolean fileExists = (activity.audioCacheService != null) &&
                                        (cacheItem.fileName != null && cacheItem.fileName.length() > 0) &&
                                        new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                if (fileExists) {
                                    activity.audioCacheService.setItemFlag(url, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                            }
                            // The state is read from the CacheItem fetched before the flag and
                            // status calls above. It reflects what was stored at lookup time.
                            CacheItem.CacheState state = cacheItem.state;
                            if (isAutoDownloadOn && state == CacheItem.CacheState.QUEUED) {
                                // Resume this download since the option to automatically download has been enabled.
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                if (!onCurrentPlaylist || !currentItemIsThis) {
                                    updateNeeded = true;
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                }
                            }
                        }
                        // The row the service is on gets its live status: STREAMING or PLAYING
                        // while playing, PAUSED while paused. A stopped service leaves the entry
                        // unchanged.
                        if (onCurrentPlaylist && currentItemIsThis) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                }
                                updateNeeded = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                updateNeeded = true;
                            }
                        }
                    }
                } else {
                    // Without a bound AudioService, only the pinned and downloaded reconciliation
                    // runs. No playback status is written, because there is no current item to
                    // compare against.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        String url = item.uri;
                        if (activity.audioCacheService.isComplete(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                            if (cacheItem.pinned) {
                                boolean fileExists = (activity.audioCacheService != null) &&
                                        (cacheItem.fileName != null && cacheItem.fileName.length() > 0) &&
                                        new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                if (!fileExists) {
                                    updateNeeded = true;
                                    activity.audioCacheService.setItemFlag(url, false);
                                }
                            } else
                            if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                updateNeeded = true;
                                boolean fileExists = (activity.audioCacheService != null) &&
                                        (cacheItem.fileName != null && cacheItem.fileName.length() > 0) &&
                                        new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                if (fileExists) {
                                    activity.audioCacheService.setItemFlag(url, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                            }
                        }
                    }
                }
            }
            return updateNeeded;
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the main thread. The adapter is redrawn only when the pass reported a change
            // and was not cancelled, for example by onStop.
            boolean updateNeeded = (Boolean)result;
            if (!isCancelled() && updateNeeded) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used when opening the system write-settings screen. If write
        // access is now granted, the pending action continues with the storage permission step. If
        // it is not granted, the pending action is dropped.
        if (requestCode == 50) {
            // Returned from the system's "modify system settings" screen.
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio75965_activity_title);

        // Set up the control buttons.
        ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            View v = viewStub.inflate();
            if (v == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if it is not already known. A button that is missing from
        // the layout is simply left without a listener.
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if (this.stopButton == null) {
            this.stopButton = (ImageButton)this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The RecyclerView is dereferenced at once, so the audio_main layout must contain
        // R.id.recycler.
        this.recyclerView.setHasFixedSize(true);  // Improves performance when row heights are known to be all the same

        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(layoutManager);

        if (this.stationIndex == -1) {
            this.stationIndex = StationNameResolver.getStationIndex(this);
        }

        // If we have saved information about the currently displayed track info, show it again.
        boolean retainedRequestPending = false;
        // Restores the track-info dialog state, the title text and the refresh flags. A non-null
        // pending item marks a request that was in flight when the activity was destroyed.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                retainedRequestPending = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Restore the status text.
            this.statusText = savedInstanceState.getString("StatusText");
            // The saved title is pushed back to the title view right away, so it is visible before
            // any service broadcast arrives.
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;

        // Now check the status of our shared playlist.
        boolean managerHasPlaylist = Radio75965_PlaylistManager.isLoadingOrExpanding(this);
        if (!managerHasPlaylist) {
            // An expandable playlist is loaded through the PlaylistManager.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio75965_track_types, R.array.Radio75965_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Force a fresh load while track info is shown or pending; otherwise accept a playlist up to 1 day old.
                long maxAge = (this.showingTrackInfo || retainedRequestPending) ? 0L : 1000 * 60 * 60 * 24;
                loadPlaylist(maxAge);
            } else {
                // Build the playlist directly from the resources.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.name = "Radio75965/radio_playlist_12";
                playlistExpander = playlistExpander.withResources(this, R.array.Radio75965_track_files,
                        R.array.Radio75965_track_titles ,R.array.Radio75965_track_descriptions,
                        R.array.Radio75965_track_types);
                playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistExpander.shuffleMode = getPlaylistMode();
                playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
                playlistExpander.ownerClassName = this.getClass().getName();
                this.playlist = playlistExpander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // The PlaylistManager is already loading or expanding the playlist.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio75965_track_types, R.array.Radio75965_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // At this point the menu has not been created, so startRefreshAnimation only records
            // that the progress should start once the Refresh item exists.
            if (Radio75965_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Initialize the content ad.
        LinearLayout adFrame = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adFrame);

        // Get the current display rotation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // Make the toolbar its default color until we figure out the ideal toolbar color.
        applyToolbarColor(-1);
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            this.toolbarSwatchColor = swatchColor;
            LinearLayout playerControls = (LinearLayout) findViewById(R.id.music_controls);
            if (playerControls != null) {
                playerControls.setBackgroundColor(this.toolbarSwatchColor);
            }
        }
        applyToolbarColor(textColor);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareInActionBar) {
            // Always show the Share item as an icon in the action bar.
            MenuItem shareActionMenuItem = menu.findItem(R.id.share);
            if (shareActionMenuItem != null) {
                shareActionMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareActionMenuItem != null) {
                    shareActionMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareActionMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            // Save the Refresh action menu item so we can start progress on it later, when we're notified
            //  that the PlaylistManager is expanding the playlist.
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            // Remove the Refresh action menu item because the playlist can't be expanded.
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            // Handle any custom menu items here.
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = false;
                }
                break;
            case R.id.refresh:
                // The scroll position is saved first because the expanded playlist is loaded into
                // the adapter through refreshPlaylistAdapter, which restores the saved row.
                saveScrollPosition();
                // Run the PlaylistManager with the shared playlist.
                expandPlaylist();
                // Analytics.
                buildEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio75965");
                Analytics.logEvent("Radio", "Refresh", null);
                break;
            case R.id.goto_current_track: {
                Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                toast.show();
                break;
            }
            case R.id.stop:
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            // The share text is taken from the first source that has it: the service's now-playing
            // text (plus the item's uri for web links), then the playlist's current item, then the
            // station name.
            case R.id.share:
                String shareInfo = "";
                if (this.audioService != null
                        && this.audioService.hasCurrentTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        shareInfo = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = this.audioService.getCurrentItem();
                    if (item2 != null && item2.isWebLink()) {
                        if (shareInfo.length() > 0) {
                            shareInfo += " ";
                        }
                        shareInfo += item2.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareInfo = buildNowPlayingText(this.playlist.getCurrentItem());
                }
                if (shareInfo.length() == 0) {
                    shareInfo = getString(R.string.listening_to,
                            StationNameResolver.getStationName(this,
                                    this.stationIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareInfo);
                startActivity(shareIntent);
                break;

            default:
                result = false;
                break;
        }

        // The superclass is consulted only when no case here returned true.
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: // Ringtone
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2: // Notification sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3: // Alarm sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Applies AudioService broadcasts to the controls and the list. Broadcasts are ignored
     * whenever the service is not using this activity's playlist, so another station's playback
     * does not change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String intentAction = intent.getAction();

            // Exit if our current playlist isn't the one loaded in AudioService.
            if (!Radio75965.this.isCurrentPlaylistLoaded()) {
                return;
            }

            if ("com.mivorio.dev396765.app388447.broadcast.STATE_CHANGED".equals(intentAction)) {
                String stateString = intent.getStringExtra("com.mivorio.dev396765.app388447.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app388447.extra.PLAYER_TYPE", 0);
                // valueOf requires the extra to name a PlaybackState constant exactly. A missing
                // or unknown name throws instead of falling to the default case.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Preparing:
                        // Preparing resets the seek bar and time to zero and shows the new title.
                        // The Pause button is displayed even before sound starts.
                        if (Radio75965.this.audioService != null) {
                            setTrackTitle(Radio75965.this.audioService.getNowPlayingText());
                        }
                        updateControlButtons(true);
                        if (titleBlinker != null && Radio75965.this.currentTimeView != null) {
                            titleBlinker.stop();
                            Radio75965.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (Radio75965.this.seekBar != null) {
                            Radio75965.this.seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing: {
                        updatePlaybackUi();
                        updateControlButtons(true);
                        if (titleBlinker != null && Radio75965.this.currentTimeView != null) {
                            titleBlinker.stop();
                            Radio75965.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    case Stopped:
                        // The seek bar is looked up again here because onStop clears the
                        // reference.
                        if (Radio75965.this.seekBar == null) {
                            Radio75965.this.seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (Radio75965.this.seekBar != null) {
                            Radio75965.this.seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updateControlButtons(false);
                        if (titleBlinker != null && Radio75965.this.currentTimeView != null) {
                            titleBlinker.stop();
                            Radio75965.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // A stopped player blanks the title unless it already shows the no-track
                        // text.
                        if (Radio75965.this.statusText != null && !Radio75965.this.statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Paused:
                        updateControlButtons(false);
                        // Blink the elapsed time while paused.
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Update the current track in the list.
                RecyclerView.Adapter adapter = Radio75965.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else
            if ("com.mivorio.dev396765.app388447.broadcast.POSITION_CHANGED".equals(intentAction)) {
                // The same SEEK_POSITION extra drives both the seek bar and the formatted time
                // text. The time is updated even when no seek bar is present.
                int position;
                if (Radio75965.this.seekBar != null) {
                    position = intent.getIntExtra("com.mivorio.dev396765.app388447.extra.SEEK_POSITION", 0);
                    Radio75965.this.seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    position = intent.getIntExtra("com.mivorio.dev396765.app388447.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else
            if ("com.mivorio.dev396765.app388447.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                String title = intent.getStringExtra("com.mivorio.dev396765.app388447.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no-track string. A real title that arrives while the
                // service is stopped is shown blank instead, matching how the Stopped state clears
                // the title.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (Radio75965.this.audioService != null &&
                        Radio75965.this.audioService.getState() == AudioService.PlaybackState.Stopped &&
                        Radio75965.this.statusText != null &&
                        !Radio75965.this.statusText.equals(getString(R.string.no_track))) {
                    title = "";
                }
                setTrackTitle(title);

            } else
            if ("com.mivorio.dev396765.app388447.broadcast.TRACK_CHANGED".equals(intentAction)) {
                // Handled when we receive the state changed broadcast.
            } else
            if ("com.mivorio.dev396765.app388447.broadcast.ERROR".equals(intentAction)) {
                // A null message leaves the current title unchanged.
                String message = intent.getStringExtra("com.mivorio.dev396765.app388447.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Listens for the ringtone service's success and error broadcasts. Both are accepted and
     * produce no visible change.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.mivorio.dev396765.app388447.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
                // Nothing to do once the sound has been set.
            } else
            if ("com.mivorio.dev396765.app388447.SetRingtoneService.ERROR".equals(intentAction)) {
                // Errors are not reported.
            }
        }
    }

    /**
     * Receives the playlist manager's results. Loaded and expanded playlists replace this
     * activity's playlist, a missing saved file triggers an expansion, and expansion errors stop
     * the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if ("com.mivorio.dev396765.app388447.Radio75965.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                // Update AudioService's playlist only if it has none or it's the same playlist.
                boolean updateServicePlaylist = Radio75965.this.audioService != null &&
                        ((Radio75965.this.audioService.getPlaylist() == null ||
                                Radio75965.this.audioService.getPlaylist().isSamePlaylist(Radio75965.this.playlist)));
                // The saved repeat and shuffle modes are read before the playlist is swapped,
                // because getPlaylistMode may fall back to the current playlist's mode when
                // nothing is stored.
                Playlist.RepeatMode previousRepeatMode = Radio75965.this.getSavedRepeatMode();
                Playlist.ShuffleMode previousShuffleMode = Radio75965.this.getPlaylistMode();
                Playlist newPlaylist = Radio75965_PlaylistManager.getSharedPlaylist();	// Remember: this is a shared object!
                if (newPlaylist != null) {
                    Radio75965.this.playlist = newPlaylist;	// Reference the new playlist object.
                    // The user's repeat and shuffle modes are reapplied on each load, so modes
                    // stored in the loaded file are not kept.
                    Radio75965.this.playlist.repeatMode = previousRepeatMode;
                    Radio75965.this.playlist.shuffleMode = previousShuffleMode;
                    // The sync step copies the service's current index and state onto the new
                    // object and hands it to AudioService. The list is then refreshed and the
                    // playlist is saved through the manager.
                    Radio75965.this.syncServicePlaylist(Radio75965.this.playlist);
                    Radio75965.this.refreshPlaylistAdapter();
                    Radio75965.this.savePlaylist();
                    if (updateServicePlaylist) {
                        Radio75965.this.audioService.setPlaylist(Radio75965.this.playlist);
                        Radio75965.this.audioService.playerType = 3;
                    }
                    Radio75965.this.updatePlaybackUi();
                    // If the service is paused on this playlist, the time display is made to blink
                    // again, since the new playlist object carried no blinker state.
                    if (Radio75965.this.audioService != null && Radio75965.this.isCurrentPlaylistLoaded() &&
                            Radio75965.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (Radio75965.this.titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            } else
            if ("com.mivorio.dev396765.app388447.Radio75965.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                // Expand the playlist to make sure we have the newest data on the shared Playlist object.
                expandPlaylist();

            } else
            if ("com.mivorio.dev396765.app388447.Radio75965.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                // Update AudioService's playlist only if it has none or it's the same playlist.
                boolean updateServicePlaylist = Radio75965.this.audioService != null &&
                        ((Radio75965.this.audioService.getPlaylist() == null ||
                                Radio75965.this.audioService.getPlaylist().isSamePlaylist(Radio75965.this.playlist)));
                Playlist.RepeatMode previousRepeatMode = Radio75965.this.getSavedRepeatMode();
                Playlist.ShuffleMode previousShuffleMode = Radio75965.this.getPlaylistMode();
                Playlist newPlaylist = Radio75965_PlaylistManager.getSharedPlaylist();	// Remember: this is a shared object!
                if (newPlaylist != null) {
                    Radio75965.this.playlist = newPlaylist;	// Reference the new playlist object.
                    Radio75965.this.playlist.repeatMode = previousRepeatMode;
                    Radio75965.this.playlist.shuffleMode = previousShuffleMode;
                    Radio75965.this.syncServicePlaylist(Radio75965.this.playlist);
                    Radio75965.this.refreshPlaylistAdapter();
                    if (updateServicePlaylist) {
                        Radio75965.this.audioService.setPlaylist(Radio75965.this.playlist);
                        Radio75965.this.audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();

            } else
            if ("com.mivorio.dev396765.app388447.Radio75965.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
                // Do nothing.

            } else
            if ("com.mivorio.dev396765.app388447.Radio75965.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                // valueOf throws on a status name it does not know. Only ERROR_EXPANDING has an
                // effect: it stops the refresh progress.
                String statusStr = intent.getStringExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onTrackClick(int position) {
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        // Send an Analytics tracking event.
        buildEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio75965");
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Add context menu items specific to this.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneAllowed && this.isPhoneCapable()) {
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            String shareInfo;
            switch (item.getGroupId()) {
                case 1: // Set as ringtone
                    // Setting a sound needs system write-settings access first, then the storage
                    // permission, and only then setRingtoneOrSound. Each step is skipped when its
                    // permission is already held.
                    if (this.ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2: // Set as notification sound
                    if (this.notificationAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3: // Set as alarm sound
                    if (this.alarmAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 6: // Track info
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            // The progress dialog starts loading the track info.
                            this.pendingTrackItem = audioItem;
                            showDialog(DIALOG_PROGRESS_ID);
                        }
                    }
                    break;
                case 4: // Share
					// Sharing a single row uses that item's now-playing text. A null item or a
					// missing playlist shows an error toast and no share sheet.
					if (this.shareAllowed) {
						Intent shareIntent = null;
	                    if (this.playlist != null) {
		                    AudioItem item2 = this.playlist.getItem(position);
		                    if (item2 != null) {
				                shareInfo = this.buildNowPlayingText(item2);
				                if (shareInfo.length() == 0) {
					                shareInfo = getString(R.string.listening_to,
							                StationNameResolver.getStationName(this,
									                this.stationIndex));
				                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareInfo);
		                    } else {
			                    Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
			                    toast.show();
		                    }
                        } else {
                            Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                            toast.show();
                        }
                        if (shareIntent != null) {
                            this.startActivity(shareIntent);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the row and log the same event.
                case 14:
                case 15: // Play
                    this.playTrack(position);
                    // Send an Analytics tracking event.
                    buildEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio75965");
                    break;
                case 16: { // Pause
                    // Pause and stop act only when the service is playing this playlist and the
                    // row is its current track.
                    if (this.audioService != null && this.playlist != null &&
                            this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
                            this.playlist.isCurrentIndex(position)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                    break;
                }
                case 17: { // Stop
                    if (this.audioService != null && this.playlist != null &&
                            this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
                            this.playlist.isCurrentIndex(position)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                    break;
                }
                // Downloads the item and plays it when the download completes, using a
                // PendingIntent aimed at AudioService. Live streams and non-downloadable items are
                // ignored. If the cache service is not bound, it is started with a DOWNLOAD intent
                // that carries the URI, the autoplay flag and the PendingIntent.
                case 11: { // Download and play
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            PendingIntent pendingIntent = getPlayPendingIntent(this.playlist, audioItem.title, position);
                            if (pendingIntent != null) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    // There's no cache service running, so start one before we
                                    // download the file.
                                    Intent cacheServiceIntent = new Intent("com.mivorio.dev396765.app388447.AudioCache.action.DOWNLOAD", null,
                                            this.getApplicationContext(), AudioCacheService.class);
                                    cacheServiceIntent.putExtra("com.mivorio.dev396765.app388447.extra.FROM_URI", audioItem.uri);
                                    cacheServiceIntent.putExtra("com.mivorio.dev396765.app388447.extra.AUTOPLAY", true);
                                    cacheServiceIntent.putExtra("com.mivorio.dev396765.app388447.extra.AUTOPLAY_INTENT", pendingIntent);
                                    this.startService(cacheServiceIntent);
                                }
                                // Send an Analytics tracking event.
                                buildEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Radio", "Play", "Radio75965");
                            } else {
                                Toast toast = Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
                                toast.show();
                            }
                        }
                    }
                    break;
                }
                // Same download path without autoplay.
                case 12: { // Download
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(audioItem.uri);
                            } else {
                                Intent cacheServiceIntent = new Intent("com.mivorio.dev396765.app388447.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                cacheServiceIntent.putExtra("com.mivorio.dev396765.app388447.extra.FROM_URI", audioItem.uri);
                                cacheServiceIntent.putExtra("com.mivorio.dev396765.app388447.extra.AUTOPLAY", false);
                                this.startService(cacheServiceIntent);
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs a bound cache service. No service is started for it.
                case 13: { // Cancel the download
                    if (this.playlist != null) {
                        if (this.audioCacheService != null) {
                            AudioItem audioItem = this.playlist.getItem(position);
                            if (audioItem != null) {
                                this.audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                }
                // Deletion goes to the bound cache service, or else to a started one via a DELETE
                // intent.
                case 19: { // Delete the cached file
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteCached(audioItem.uri);
                            } else {
                                Intent cacheServiceIntent = new Intent("com.mivorio.dev396765.app388447.AudioCache.action.DELETE", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                cacheServiceIntent.putExtra("com.mivorio.dev396765.app388447.extra.FROM_URI", audioItem.uri);
                                this.startService(cacheServiceIntent);
                            }
                        }
                    }
                    break;
                }
                // Stops the service when the row is its current track, and in either case drops
                // the item's priority in the cache to zero. The list is redrawn only if one of
                // these actions ran.
                case 18: { // Cancel playback
                    if (this.audioService != null && this.playlist != null) {
                        boolean itemChanged = false;
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
                                this.playlist.isCurrentIndex(position)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            this.audioService.stopPlayback();
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setItemPriority(this.playlist.getUri(position), 0);
                            }
                            itemChanged = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setItemPriority(this.playlist.getUri(position), 0);
                            itemChanged = true;
                        }
                        if (itemChanged) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int videoIndex;
            Intent intent;
            switch (view.getId()) {
                case R.id.play:
                    if (Radio75965.this.audioService != null) {
                        Radio75965.this.audioService.setPlaylist(Radio75965.this.playlist);
                        Radio75965.this.audioService.playerType = 3;
                        intent = new Intent(Radio75965.this.audioService.getPlayAction(), null, this, Radio75965.this.audioService.getClass());
                        videoIndex = 0;
                        if (Radio75965.this.playlist != null) {
                            videoIndex = Radio75965.this.playlist.getCurrentIndex();
                        }
                        intent.putExtra("com.mivorio.dev396765.app388447.extra.TRACK_INDEX", videoIndex);
                        intent.putExtra("com.mivorio.dev396765.app388447.extra.PLAYER_TYPE", 3);
                        this.startService(intent);
                        // Send an Analytics tracking event.
                        buildEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio75965");
                    }
                    break;
                case R.id.pause:
                    if (this.audioService != null) {
                        intent = new Intent(this.audioService.getPauseAction(), null, this, Radio75965.this.audioService.getClass());
                        this.startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (Radio75965.this.audioService != null) {
                        intent = new Intent(Radio75965.this.audioService.getStopAction(), null, this, Radio75965.this.audioService.getClass());
                        this.startService(intent);
                    }
                    break;
                case R.id.prev:
                    // Previous and Next are sent to the service only while it uses this playlist.
                    // Otherwise only the local current index moves and the list is redrawn.
                    // Without a playlist, an error toast is shown.
                    if (this.isCurrentPlaylistLoaded()) {
                        intent = new Intent(this.audioService.getPreviousAction(), null, this, Radio75965.this.audioService.getClass());
                        startService(intent);
                    } else if (Radio75965.this.playlist != null) {
                        Radio75965.this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                    break;
                case R.id.next:
                    if (this.isCurrentPlaylistLoaded()) {
                        Intent nextTrackIntent = new Intent(this.audioService.getNextAction(), null, this, Radio75965.this.audioService.getClass());
                        startService(nextTrackIntent);
                    } else if (Radio75965.this.playlist != null) {
                        Radio75965.this.playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Toggles between SEQUENTIAL and SHUFFLE and persists the choice.
                    Playlist.ShuffleMode shuffleMode = this.getPlaylistMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. Without a
                    // playlist the mode is treated as OFF, so the next mode is ONE_TRACK.
                    Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_PROGRESS_ID:
                // Show a progress dialog while we wait for the track info.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface tdialog) {
                        // Cancelling does nothing while no task reference is held.
                        if (Radio75965.this.trackInfoTask != null) {
                            Radio75965.this.trackInfoTask.cancel(true);
                            Radio75965.this.trackInfoTask = null;
                            Radio75965.this.pendingTrackItem = null;
                            Radio75965.this.removeDialog(DIALOG_PROGRESS_ID);
                        }
                    }
                });
                break;
            case DIALOG_TRACK_INFO_ID:
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                // The inflated view is kept because onPrepareDialog fills its fields and
                // onSaveInstanceState reads its scroll position.
                this.trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int which) {
                                Radio75965.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface di) {
                                Radio75965.this.showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO_ID) {
            // The fields are filled only while showingTrackInfo is true. Each optional field hides
            // its heading, separator and value together when its text is null or empty.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                // Update the dialog's fields with the associated track's info.
	            TextView titleText = ((TextView)this.trackInfoView.findViewById(R.id.title_text));
	            if (titleText != null) {
		            CharSequence titleString = (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) ?
				            this.trackInfoTitle : getString(R.string.track_has_no_title);
		            titleText.setText(titleString);
	            }

                // Update the artist field.
                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View separator = this.trackInfoView.findViewById(R.id.artist_line);
	            TextView valueText = ((TextView)this.trackInfoView.findViewById(R.id.artist_text));
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (valueText != null) {
	                    valueText.setText(this.trackInfoArtist);
                        valueText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }
                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                }

                // Update the album field.
                heading = this.trackInfoView.findViewById(R.id.album_heading);
                separator = this.trackInfoView.findViewById(R.id.album_line);
	            valueText = ((TextView)this.trackInfoView.findViewById(R.id.album_text));
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (valueText != null) {
                        valueText.setText(this.trackInfoAlbum);
                        valueText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }
                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                }

                // Update the "year" field.
                heading = this.trackInfoView.findViewById(R.id.year_heading);
                separator = this.trackInfoView.findViewById(R.id.year_line);
	            valueText = ((TextView)this.trackInfoView.findViewById(R.id.year_text));
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (valueText != null) {
                        valueText.setText(this.trackInfoYear);
                        valueText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }
                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                }

                // Update the SHOUTcast field.
                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                separator = this.trackInfoView.findViewById(R.id.shoutcast_line);
	            valueText = ((TextView)this.trackInfoView.findViewById(R.id.shoutcast_text));
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (valueText != null) {
                        valueText.setText(this.trackInfoShoutcast);
                        valueText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }
                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                }

                // Update the "description" field.
                heading = this.trackInfoView.findViewById(R.id.description_heading);
                separator = this.trackInfoView.findViewById(R.id.description_line);
	            valueText =((TextView)this.trackInfoView.findViewById(R.id.description_text));
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (valueText != null) {
                        valueText.setText(this.trackInfoDescription);
                        valueText.setVisibility(View.VISIBLE);

                        // Restore the previous scroll position.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog's views have been
                            // laid out, restoring the saved offset.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Radio75965.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }
                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                }
            }
        } else
        if (id == DIALOG_PROGRESS_ID) {
            // Live streams ask the stream server for its info. Assets are read from the app's
            // bundled files, and anything else is fetched over HTTP. All three paths report back
            // through showTrackInfo.
            final AudioItem audioItem = this.pendingTrackItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // Ask the stream's server for its info unless it failed before.
                    if (isDifferentFromLastBad(audioItem.uri)) {
                        this.pendingTrackItem = audioItem;
                        Downloader.DownloadListener listener = new Downloader.DownloadListener() {
                            @Override
                            public void onTrackInfo(TrackInfo trackInfo) {
                                showTrackInfo(audioItem, trackInfo);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // The failed URL is remembered for this and later requests and is
                                // kept across recreation in the saved state. The task then reports
                                // the empty info.
                                Radio75965.this.lastBadHtml = url;
                            }
                        };
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                        this.trackInfoTask = task;
                        task.execute(new String[]{audioItem.uri});
                        return;
                    }
                    // The stream's URL matches the last failure, so the item's own details are
                    // shown without contacting the server again.
                    showTrackInfo(audioItem, TrackInfo.empty());
                    return;
                }
                this.pendingTrackItem = audioItem;
	            MetadataCallback listener = new Radio75965$16(this, audioItem);
	            if (audioItem.isAsset()) {
		            // Read the info from the bundled asset.
		            AssetInfoTask task = new AssetInfoTask(listener);
		            this.trackInfoTask = task;
		            try {
			            String filename = audioItem.uri;
			            String folder = this.playlist != null ? this.playlist.folder : null;
			            // For example, folder "tracks" and uri "a.mp3" give "tracks/a.mp3". A null
			            // or empty folder leaves just "a.mp3".
			            String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
			            task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
			            return;
		            } catch (IOException e) {
			            // openFd failed, so no task runs. The state is reset here and the fallback
			            // display is posted to the main handler.
			            e.printStackTrace();
			            // Reset the state, dismiss the progress dialog and show the item's own info.
			            this.trackInfoTask = null;
			            this.pendingTrackItem = null;
			            if (this.mainHandler != null) {
				            this.mainHandler.post(new Radio75965$17(this, audioItem));
			            }
			            return;
		            }
	            }
	            HtmlFetchTask task = new HtmlFetchTask(listener);
	            this.trackInfoTask = task;
	            task.execute(new String[]{audioItem.uri});
	            return;
            }
	        // With no pending item there is nothing to load. A runnable is posted to the main
	        // handler and the error is logged.
	        if (this.mainHandler != null) {
		        this.mainHandler.post(new Radio75965$18(this));
            }
	        Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    /**
     * A null URL counts as not different. Callers then treat it like a known-bad URL.
     */
    private boolean isDifferentFromLastBad(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. The cancel
     * listener covers back presses and taps outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Records the pending action, then checks WRITE_EXTERNAL_STORAGE. When the permission is
     * missing, it shows a rationale dialog or requests directly, and the result arrives in
     * onRequestPermissionsResult under the same code. When it is already granted, the sound is set
     * at once and the pending fields are cleared.
     */
    private void requestRingtonePermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio75965.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Radio75965.this.pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Radio75965.this.pendingRequestCode = -1;
                                Radio75965.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Radio75965.this.pendingRequestCode = -1;
                        Radio75965.this.pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
            }
        } else {
            // The WRITE_EXTERNAL_STORAGE permission has been granted.
            switch (requestCode) {
                case 1:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Explains the need for system write access. The positive button opens this package's
     * write-settings screen for result, and the return is handled in onActivityResult under code
     * 50. Any other choice clears the pending action.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        // Try to get permissions to modify settings.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Ask the user to allow this app to modify system settings.
                        final int REQUEST_WRITE_SETTINGS = 50;
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev396765.app388447"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        Radio75965.this.pendingRequestCode = -1;
                        Radio75965.this.pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Radio75965.this.pendingRequestCode = -1;
                Radio75965.this.pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (titleBlinker != null) {
            titleBlinker.stop();
        }

        // Save the current playlist if needed.
        if (this.playlistExpandable && !Radio75965_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Stop the cache sync task.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Disconnect the activity from AudioService.
        if (this.serviceBound) {
            unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.cacheServiceBound) {
            unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
        }

        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (Radio75965.this.playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            Radio75965.this.playlistManagerReceiver = null;
        }

        this.trackTitleView = null;	// Reset the control view references for later re-initialization.
        this.seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    public void onStart() {

        super.onStart();

        this.playerType = PodcastPreferences.getPlayerMode(this);

        // Connect our AudioService to the app so we can use it to play things.
        if (!this.serviceBound && ! this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev396765.app388447.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev396765.app388447.extra.PLAYER_TYPE", 3);
            bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app388447.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev396765.app388447.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev396765.app388447.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev396765.app388447.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev396765.app388447.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app388447.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev396765.app388447.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app388447.Radio75965.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev396765.app388447.Radio75965.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev396765.app388447.Radio75965.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev396765.app388447.Radio75965.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev396765.app388447.Radio75965.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio75965_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Reload it if it was saved > 24 hours ago.
                loadPlaylist(1000 * 60 * 60 * 24);
            }
        }
    }

    @Override
    public void onPause() {

        super.onPause();
        // Save the current top position.
        saveScrollPosition();
        this.retainingInstance = false;
    }

    /**
     * Stores the first fully visible row, with -1 (no rows) stored as 0, along with the playlist's
     * state name and current index, in this activity's own preferences. commit writes
     * synchronously.
     */
    private void saveScrollPosition() {
        if (this.layoutManager != null) {
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                // This means we have no rows in the list, position should be 0.
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", position);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.state.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the saved row, or to row 0 when none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(position);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {

        super.onSaveInstanceState(bundle);

        // Save the item whose track info is being loaded.
        if (this.pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        // If this value is true, a dialog with the ID value DIALOG_TRACK_INFO_ID is visible.
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        // Save the information shown to the user so we can restore it later.
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);

        bundle.putBoolean("StartProgressWhenActionReady", this.refreshAnimating);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        // Save the status text.
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDestroy() {
        // Cancel the AsyncTask so we can move on.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;

        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio75965_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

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
     * Chooses the shuffle mode in order of precedence: the stored preference, the current
     * playlist's mode, the service's mode, then SEQUENTIAL. A stored name that is not a
     * ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAppPrefs();
        String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                // Preserve the old playlist's shuffle mode.
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                // Use the shuffle mode on the audio service.
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Defaults to OFF when nothing is stored. An unknown stored name throws from valueOf.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getAppPrefs();
        String name = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
        return name != null ? Playlist.RepeatMode.valueOf(name) : Playlist.RepeatMode.OFF;
    }

    /**
     * Writes the mode onto this playlist and onto the service's playlist, which may be the same
     * object, and persists it in the shared audio preferences. A toast is shown only for non-empty
     * messages.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        // Remember the mode for later.
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Repeat goes through AudioService's setter rather than its playlist field, then is mirrored
     * onto the local playlist and persisted.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        // Remember the mode for later.
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Creating the toast once and changing its text lets a rapid series of mode changes replace
     * one message instead of queueing several.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Reuse a single Toast so messages replace each other.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * The playlist is placed in the manager's static shared slot before the SAVE intent is
     * started, because the manager saves whatever that slot holds.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app388447.Radio75965.PlaylistManager.action.SAVE", null, this, Radio75965_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.FILENAME", "Radio75965_playlist.json");
        Radio75965_PlaylistManager.setSharedPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Publishes an empty playlist skeleton with this station's name, source and saved shuffle
     * mode. The manager then fills it from the resource arrays and saves it after expanding. The
     * result comes back as PLAYLIST_EXPANDED or as an ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app388447.Radio75965.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio75965_PlaylistManager.class);
        // Build and define the shared playlist.
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.name = "Radio75965/radio_playlist_12";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = this.getPlaylistMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.ownerClassName = this.getClass().getName();
        Radio75965_PlaylistManager.setSharedPlaylist(playlistExpander.build());
        intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.FILES_RES_ID", R.array.Radio75965_track_files);
        intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio75965_track_titles);
        intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio75965_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio75965_track_types);
        intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.FILENAME", "Radio75965_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Asks the manager to read the saved playlist file if it is younger than maxAgeMillis. The
     * reply is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers an expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent;
        intent = new Intent("com.mivorio.dev396765.app388447.Radio75965.PlaylistManager.action.LOAD", null, this, Radio75965_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.FILENAME", "Radio75965_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * saved row. Auto-play runs only when both the playlist and the service exist. A requested
     * track plays if the service is stopped, or paused on another playlist. For example,
     * autoPlayTrack 2 with a stopped service plays row 2. Either way the request is consumed.
     */
    private void refreshPlaylistAdapter() {

        if (this.recyclerView == null) { return; }
        if (this.recyclerView.getAdapter() == null) {
            // Define the adapter for the list view.
            recyclerView.setAdapter(new TrackListAdapter(this, this, this,
                    this.playlist, R.layout.audio_list_row_radio75965));
        } else {
            TrackListAdapter adapter = (TrackListAdapter)this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        restoreScrollPosition();

        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() ||
                        (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else if (this.autoPlayPending) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() ||
                        (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(0);
                }
            } else {
                // With no auto-play request there is nothing to clear, so the method returns
                // without touching autoPlayPending.
                return;
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Marks the row as current and resolves the item through the adapter. If the service is
     * connected, the PLAY intent is sent with the row index. No intent is sent while the service
     * is not connected or the row has no item.
     */
    private void playTrack(int position) {

        // Set the current track ID in the Playlist class.
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }

        TrackListAdapter adapter = (TrackListAdapter)this.recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null ? (AudioItem)adapter.getItem(position) : null);
        if (audioItem != null && this.audioService != null) {
            // Tell AudioService to play the selected track.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev396765.app388447.extra.TRACK_INDEX", position);
            this.startService(intent);
            // Clearing the title view makes updatePlaybackUi rewrite the title from the service.
            this.trackTitleView = null;
            // Bind the activity to the audio service, because that's where we're keeping the player.
            if (!this.serviceBound) {
                this.bindRequested = true;
                // The PLAY intent is reused for binding, so the activity attaches to the service
                // that now holds the player.
                this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    // Copies the current playback position onto the new playlist and hands it to AudioService.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isSameObject((Object) this.playlist)) {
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

    private void updatePlaybackUi() {
        // Nothing is updated until the service is bound and uses this playlist. A position of -1
        // is shown as 0:00.
        if (this.audioService != null && isCurrentPlaylistLoaded()) {
            if (this.audioService.hasCurrentTrack()) {
                if (this.trackTitleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    // The first progress tick is scheduled one second out, and progressUpdater
                    // keeps rescheduling itself while playing.
                    this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updateControlButtons(this.audioService.isPlaying());
        }
    }

    /**
     * The text is stored even when the view is absent, so onSaveInstanceState keeps it.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void updateControlButtons(boolean playing) {
        // Show the Pause button instead of Play only while our playlist is loaded and playing.
        boolean canContinue = playing && this.isCurrentPlaylistLoaded();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (canContinue) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (canContinue) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shuffle and repeat modes live in this named file. The scroll position uses the activity's
     * own preferences from getPreferences.
     */
    private SharedPreferences getAppPrefs() {
        return getSharedPreferences("com.mivorio.dev396765.app388447.AudioActivity", MODE_PRIVATE);
    }

    private boolean isCurrentPlaylistLoaded() {
        // Our playlist is loaded if the audio service is bound and is using the same playlist.
        return this.audioService != null && this.playlist != null &&
                this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The runtime write-settings check exists only from Android M. Earlier versions always report
     * access.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
            Settings.System.canWrite(this) : true;
    }

    /**
     * PHONE_TYPE_NONE is 0, so any other phone type counts as capable. When no TelephonyManager is
     * available, the device is also treated as capable.
     */
    private boolean isPhoneCapable() {
        boolean capable = true;
        TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            capable = (tm.getPhoneType() != 0);
        }
        return capable;
    }

    /**
     * Only the three RingtoneManager types used by the context menu are accepted. Any other value
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int stringId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
    }

    private void startRefreshAnimation() {
        // Start the progress on the Refresh button, or remember to do it once the button exists.
        if (Radio75965.this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(Radio75965.this.refreshMenuItem);
            // The flag is cleared once the action view is expanded, so onCreateOptionsMenu does
            // not start it again.
            Radio75965.this.refreshAnimating = false;
        } else {
            Radio75965.this.refreshAnimating = true;
        }
    }

    private void stopRefreshAnimation() {
        // Stop the progress indicator on the Refresh button.
        if (Radio75965.this.refreshMenuItem != null) {
            // Clearing the flag even without a menu item cancels any start that was deferred.
            android.support.v4.view.MenuItemCompat.collapseActionView(Radio75965.this.refreshMenuItem);
        }
        Radio75965.this.refreshAnimating = false;
    }

    /**
     * A text color of -1 asks for the toolbar theme's primary color. If there is no theme, the
     * previous icon color (0xDFFFFFFF at first) is kept. The text color is the theme's secondary
     * color derived from the icon color. The icon color tints the play, pause and stop buttons and
     * colors the title and time.
     */
    private void applyToolbarColor(int textColor) {
        if (textColor == -1) {
            // Take the icon color from the toolbar theme, if there is one.
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
                this.toolbarIconColor = textColor;
            }
        } else {
            this.toolbarIconColor = textColor;
        }

        this.toolbarTextColor = this.toolbarIconColor;

        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.toolbarTextColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), this.toolbarIconColor);
        }

        // Audio controls.
        ImageView v = (ImageView)this.findViewById(R.id.play);
        if (v != null) {
            v.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView)this.findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView t = (TextView)this.findViewById(R.id.track_title);
        if (t != null) {
            t.setTextColor(this.toolbarIconColor);
        }
        t = (TextView)this.findViewById(R.id.time_current);
        if (t != null) {
            t.setTextColor(this.toolbarIconColor);
        }
        v = (ImageView)this.findViewById(R.id.stop);
        if (v != null) {
            v.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid, that the item is not a live stream, and that a ringtone is only set on a
     * phone-capable device. Each failure shows its own toast. On success, SetRingtoneService
     * receives the item, the playlist folder and the sound type.
     */
    private void setRingtoneOrSound(int position, int type) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem trackItem = null;
                if (this.playlist.isValidIndex(position)) {
                    trackItem = this.playlist.getItem(position);
                }
                if (trackItem != null) {
                    if (trackItem.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (isPhoneCapable() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev396765.app388447.SetRingtoneService.AUDIO_ITEM", trackItem);
                        intent.putExtra("com.mivorio.dev396765.app388447.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev396765.app388447.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds the PLAY intent that the cache service fires after a download. It carries the track,
     * player type, playlist id, manager prefix and title, and nests a second PendingIntent that
     * loads the saved playlist in case AudioService lacks it. Each PendingIntent gets its own
     * generated request code, so the system does not merge it with an earlier one for the same
     * component.
     */
    private PendingIntent getPlayPendingIntent(Playlist playlist, String title, int trackIndex) {

        // The cache service runs this intent to play the audio item once it's downloaded.
        int requestCode = RequestCodeGenerator.next();
        Intent audioServiceIntent = new Intent("com.mivorio.dev396765.app388447.audio.action.PLAY", null, this, AudioService.class);
        audioServiceIntent.putExtra("com.mivorio.dev396765.app388447.extra.TRACK_INDEX", trackIndex);
        audioServiceIntent.putExtra("com.mivorio.dev396765.app388447.extra.PLAYER_TYPE", 3);
        if (playlist != null) {
            audioServiceIntent.putExtra("com.mivorio.dev396765.app388447.extra.PLAYLIST_ID", playlist.id);
        }
        audioServiceIntent.putExtra("com.mivorio.dev396765.app388447.extra.PLAYLIST_MANAGER_PREFIX", Radio75965_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            audioServiceIntent.putExtra("com.mivorio.dev396765.app388447.extra.TITLE", title);
        }
        // Lets AudioService load the playlist if it doesn't have it.
        Intent loadPlaylistIntent = Radio75965_PlaylistManager.createLoadIntent(this, "Radio75965_playlist.json");
        PendingIntent loadServicePendingIntent = PendingIntent.getService(this,
                RequestCodeGenerator.next(),
                loadPlaylistIntent, 0);
        audioServiceIntent.putExtra("com.mivorio.dev396765.app388447.extra.PLAYLIST_LOAD_INTENT",
                loadServicePendingIntent);
        return PendingIntent.getService(this, requestCode, audioServiceIntent, 0);
    }

    void showTrackInfo(final AudioItem sourceItem, final TrackInfo trackInfo) {
        // The task references are cleared at once on the calling thread. The dialogs are changed
        // only in the runnable posted to the main thread.
        this.trackInfoTask = null;
        this.pendingTrackItem = null;

        if (this.mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Radio75965.this.removeDialog(DIALOG_PROGRESS_ID);
                    // Store some display-friendly strings that show what's in the item.
                    if (trackInfo == null || trackInfo == TrackInfo.empty()) {
                        Radio75965.this.trackInfoTitle = sourceItem.title;
                        Radio75965.this.trackInfoShoutcast = "";
                    } else {
                        String eol = System.getProperty("line.separator");
                        Radio75965.this.trackInfoTitle = trackInfo.getSongTitle().length() > 0 ?
                                (sourceItem.title + eol + eol + trackInfo.getSongTitle()) :
                                sourceItem.title;
	                    String statusString = getString(trackInfo.status != 0 ?
		                    R.string.metadata_status_online : R.string.metadata_status_offline);
	                    Radio75965.this.trackInfoShoutcast = statusString + eol;
	                    String sc = getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
	                    Radio75965.this.trackInfoShoutcast += sc;
	                    Radio75965.this.trackInfoShoutcast += eol;
	                    sc = getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
	                    Radio75965.this.trackInfoShoutcast += sc;
	                    Radio75965.this.trackInfoShoutcast += eol;
	                    sc = getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
	                    Radio75965.this.trackInfoShoutcast += sc;
	                    Radio75965.this.trackInfoShoutcast += eol;
	                    sc = getString(R.string.metadata_bitrate, trackInfo.bitrate);
	                    Radio75965.this.trackInfoShoutcast += sc;
                    }
                    // Artist, album and year are always blanked, so those rows stay hidden. The
                    // description comes from the playlist item, and the dialog opens scrolled to
                    // the top.
                    Radio75965.this.trackInfoArtist = "";
                    Radio75965.this.trackInfoAlbum = "";
                    Radio75965.this.trackInfoYear = "";
                    Radio75965.this.trackInfoDescription = sourceItem.description;
                    Radio75965.this.trackInfoScrollY = 0;
                    Radio75965.this.showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO_ID);
                    // Send a tracking event.
                    final String eventResult = isDifferentFromLastBad(sourceItem.uri) ? "Valid 7.html" : "Invalid 7.html";
                    Analytics.logEvent("Radio", "Show Track Info", eventResult);
                }
            });
        }
    }

    /**
     * On connect, stores the service and refreshes the controls, restarting the blink if the
     * service is paused on this playlist. A non-empty service playlist that matches this one is
     * adopted as the shared object. Otherwise this activity's playlist is handed to the service.
     * Any pending auto-play then runs.
     */
    private final ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
	        Radio75965.this.audioService = (AudioService)binder.serviceRef.get();
            Radio75965.this.serviceBound = true;
            updatePlaybackUi();
            if (Radio75965.this.audioService != null && Radio75965.this.isCurrentPlaylistLoaded() &&
                    Radio75965.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                if (Radio75965.this.titleBlinker != null) {
                    titleBlinker.start();
                }
            }
            if (Radio75965.this.playlist != null && Radio75965.this.audioService != null) {
                // Take over the service's playlist if it's ours, so we share its state.
                final Playlist newPlaylist = Radio75965.this.audioService.getPlaylist();
                if (newPlaylist != null && newPlaylist.size() != 0) {
                    if (Radio75965.this.playlist.isSamePlaylist(newPlaylist)) {
                        Radio75965.this.playlist = newPlaylist;
                        Radio75965.this.audioService.playerType = 3;
                        Radio75965.this.audioService.setAutoPlay(false);
                        // Update the adapter.
                        TrackListAdapter adapter = (TrackListAdapter)Radio75965.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(newPlaylist);
                        }
                    }
                } else {
                    Radio75965.this.audioService.setPlaylist(Radio75965.this.playlist);
                    Radio75965.this.audioService.playerType = 3;
                    Radio75965.this.audioService.setAutoPlay(false);
                }
                if (Radio75965.this.autoPlayTrack >= 0) {
                    Radio75965.this.playTrack(Radio75965.this.autoPlayTrack);
                    Radio75965.this.autoPlayTrack = -1;
                    Radio75965.this.autoPlayPending = false;
                } else if (Radio75965.this.autoPlayPending) {
                    Radio75965.this.playTrack(0);
                    Radio75965.this.autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Radio75965.this.serviceBound = false;
        }
    };
    /**
     * On connect, selects and preloads the cache data files, then starts a fresh CacheSyncTask so
     * the list reflects the current download and playback states.
     */
    private final ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            Radio75965.this.audioCacheService = (AudioCacheService)binder.serviceRef.get();
            Radio75965.this.cacheServiceBound = true;
            Radio75965.this.audioCacheService.selectFile("audio_cache.dat");
            Radio75965.this.audioCacheService.preloadFile("Radio75965_cache.dat");
            Radio75965.this.cacheSyncTask = new CacheSyncTask();
            Radio75965.this.cacheSyncTask.activity = Radio75965.this;
            Radio75965.this.cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Radio75965.this.cacheServiceBound = false;
            Radio75965.this.metadataTask = null;
        }
    };

    /**
     * Updates the seek bar and time once, then reschedules itself every 1000 ms for as long as the
     * service reports playing. A position of -1 shows 0:00, and the seek bar clamps negative
     * progress to its minimum.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (Radio75965.this.audioService != null) {
                if (Radio75965.this.seekBar != null) {
                    int position = Radio75965.this.audioService.getPosition();
                    if (position != -1) {
                        Radio75965.this.seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Radio75965.this.seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // Schedule the next position update in 1 second.
                    if (Radio75965.this.audioService.isPlaying()) {
                        Radio75965.this.seekBar.postDelayed(Radio75965.this.progressUpdater, 1000);
                    }
                } else {
                    int position = Radio75965.this.audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    // Schedule the next position update in 1 second.
                    if (Radio75965.this.audioService.isPlaying()) {
                        Radio75965.this.currentTimeView.postDelayed(Radio75965.this.progressUpdater, 1000);
                    }
                }
            }
        }
    };
}
