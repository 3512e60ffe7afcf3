/*
 * Runs one radio-station screen: a RecyclerView track list with play, pause and stop controls that
 * drive a bound AudioService, plus a bound AudioCacheService for downloads. The playlist is either
 * built at once from resource arrays or loaded or expanded by Radio72198_PlaylistManager, which
 * replies through local broadcasts that PlaylistManagerReceiver turns into a new shared Playlist.
 * AudioServiceReceiver and a one-second poller keep the buttons, title, seek bar and blinking time
 * in step, but only while the service holds this screen's playlist. onStart binds services and
 * registers receivers, and onStop undoes both, so everything in between relies on that pairing.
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
 * The activity acts as its own click, track-click and context-menu listener, and refreshAdapter
 * passes `this` into TrackListAdapter for all three roles. Several view fields are looked up
 * lazily and set back to null in onStop, so the next access finds them again with findViewById.
 */
public class Radio72198 extends MivorioActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener,
        TrackListAdapter.ContextMenuListener {
    private static boolean enabledByDefault;
    /**
     * Shared by all instances. isParentReachable passes it this activity and the "material" key to
     * decide whether the parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker;
    /**
     * Created in the constructor, so it posts to the main thread's looper. showTrackInfo and the
     * track-info error paths post through it, which keeps dialog calls off background loader
     * threads.
     */
    private final Handler handler;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Started each time the cache service connects, and cancelled and cleared in onStop, so at
     * most one reconciliation runs per started period of this screen.
     */
    private PlaylistCacheTask cacheTask;
    private TrackInfoTask infoTask;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The refresh action from the options menu. It is null until onCreateOptionsMenu runs, or when
     * the menu drops refresh because needRefreshAction is false. startProgress and stopProgress
     * expand and collapse it.
     */
    private MenuItem refreshItem;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    /**
     * Filled from the binder in audioConnection and cleared only in onDestroy. It can therefore
     * still be set after onServiceDisconnected, so nearly every use checks it for null instead of
     * relying on audioBound.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * The playlist this screen shows. After onServiceConnected or syncPlaylist it may be the same
     * object the audio service holds, so changes to its index or modes can affect playback
     * directly.
     */
    private Playlist playlist;
    /**
     * The last text given to setTitleText, kept even when the title view is missing. It is saved
     * in instance state, and AudioServiceReceiver compares it with the no_track string before
     * blanking the title.
     */
    private String statusText;
    private int toolbarColor;
    /**
     * pendingRequestCode and pendingPosition hold a ringtone-style request (codes 1, 2, 3) and the
     * row it targets. They carry that request across the permission dialog and the system settings
     * screen. -1 in either means nothing is pending.
     */
    private int pendingPosition;
    private int pendingRequestCode;
    /**
     * Row index from the launching intent's "AutoPlayTrack" extra. -1 means none. It is consumed
     * once, either by refreshAdapter or by the audio connection callback, whichever finds both a
     * playlist and a service first.
     */
    private int autoPlayTrack;
    private int displayRotation;
    private PlayerMode playerMode;
    /**
     * True from the moment bindService is called until onStop. It stops onStart from binding a
     * second time while the first connection callback has not arrived yet.
     */
    private boolean bindPending;
    private boolean audioBound;
    private boolean cacheBound;
    /**
     * When true, row 0 is played once both the playlist and the service are available. onCreate
     * sets it false, so only code that sets it true afterwards would trigger that path.
     */
    private boolean autoPlayFirst;
    /**
     * Set when startProgress runs before the refresh menu item exists. onCreateOptionsMenu sees
     * the flag and calls startProgress again. It is also saved across recreation, so an expansion
     * spinner comes back after rotation.
     */
    private boolean progressWaiting;
    /**
     * True while the track-info dialog (id 2) is meant to be visible. onPrepareDialog refills the
     * dialog only when it is set, and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean showShareAction;
    /**
     * Flipped on every blink tick after it has been applied. It holds what the next tick will do:
     * false means the next tick hides the time view.
     */
    private boolean blinkVisible;
    /**
     * Decides whether the options menu keeps the refresh item. It is set true whenever the
     * playlist is expandable from resources, and saved in instance state.
     */
    private boolean needRefreshAction;
    private boolean retaining;
    private boolean playlistExpandable;
    private Toast toast;
    /**
     * Both colors start as 0xdfffffff, which is white with alpha 0xdf. applyToolbarColor replaces
     * primaryColor with the theme or swatch color before it tints the controls.
     */
    private int primaryColor;
    private int secondaryColor;
    private BlinkTimer blinkTimer;
    /**
     * -1 until onCreate resolves it through StationNameResolver. It is used only to build the
     * station name in the share fallback text.
     */
    int stationId;
    private View trackInfoView;
    /**
     * trackInfoTitle through trackInfoDescription are the text shown in the track-info dialog.
     * fillTrackInfo writes them, onSaveInstanceState saves them, and onCreate restores them, so
     * the dialog can be rebuilt after recreation without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched while the progress dialog (id 3) is up. A non-null
     * value is saved as "GettingTrackInfo", and onCreate reads it back to mark the fetch as still
     * pending.
     */
    AudioItem trackInfoItem;
    /**
     * The running track-info fetch. The progress dialog's cancel listener and onDestroy cancel it,
     * and showTrackInfo clears it once results arrive.
     */
    TrackInfoLoader infoLoader;
    /**
     * A URL compared by isNotLastBad. When a live stream's URI equals it, no remote info is
     * fetched. It is volatile, so a value written on a background thread is seen by the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * Vertical scroll offset of the track-info ScrollView. onSaveInstanceState captures it while
     * the dialog is open, and onPrepareDialog scrolls back to it after layout.
     */
    int trackInfoScrollY;
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;
    private Runnable progressUpdater;
    /**
     * Assigned in onCreate. All three receivers are registered with this LocalBroadcastManager, so
     * they only receive broadcasts sent inside this process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Sets defaults before onCreate runs. -1 is the "none yet" value for stationId, the pending
     * request code and position, displayRotation and autoPlayTrack. With these defaults the
     * context menu offers only track info and share.
     */
    public Radio72198() {
        handler = new Handler();
        stationId = -1;
        toast = null;
        pendingRequestCode = -1;
        pendingPosition = -1;
        playerMode = PlayerMode.STREAM;
        primaryColor = 0xdfffffff;
        secondaryColor = 0xdfffffff;
        audioBound = false;
        bindPending = false;
        displayRotation = -1;
        ringtoneEnabled = false;
        notificationEnabled = false;
        alarmEnabled = false;
        shareEnabled = true;
        showShareAction = true;
        blinkVisible = false;
        autoPlayTrack = -1;
        // On connect it takes the service, refreshes the now-playing views, and starts the blink
        // if our playlist is paused. It then reconciles playlists: if the service already holds a
        // non-empty copy of this playlist, the activity adopts the service's object so both share
        // one index and state; if the service holds nothing, it receives ours. Last, any pending
        // autoplay request is carried out.
        audioConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // The cast assumes the binder is this app's ServiceBinder. Any other IBinder would
                // throw ClassCastException here.
                audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                audioBound = true;
                updateNowPlaying();
                if (audioService != null && isPlayingOurPlaylist()
                        && audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlink();
                }
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // If the service holds a non-empty playlist that is not this one, neither side
                    // is replaced. Playback that another screen started keeps its own list.
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            // Adopting the service's object, and pushing it into the adapter,
                            // makes the rows show the service's live current index instead of a
                            // stale copy.
                            playlist = servicePlaylist;
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        // Reached when the service has no playlist or an empty one. Handing ours
                        // over lets the play button and track taps work without a second
                        // setPlaylist.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    }
                    // A specific track wins over "play first". Both requests are cleared so
                    // nothing plays twice, and the return skips the autoPlayFirst check.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayFirst = false;
                        return;
                    }
                    if (autoPlayFirst) {
                        playTrack(0);
                        autoPlayFirst = false;
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                audioBound = false;
            }
        };
        // On connect it selects and preloads the cache files, then starts a fresh
        // PlaylistCacheTask that matches cache entries to the current playlist. If the playlist
        // has not arrived yet, the task finds it null and returns false without changing anything.
        cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                cacheBound = true;
                cacheService.selectFile("audio_cache.dat");
                cacheService.preloadFile("Radio72198_cache.dat");
                cacheTask = new PlaylistCacheTask();
                cacheTask.owner = Radio72198.this;
                cacheTask.execute();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                cacheBound = false;
                infoTask = null;
            }
        };
        // Toggles the time display on and off while playback is paused
        blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                // Nothing happens until setTimeText or updateNowPlaying has found the time view.
                // Starting from blinkVisible false, the first tick hides the time and the second
                // shows it again.
                if (timeCurrentView != null) {
                    if (blinkVisible) {
                        timeCurrentView.setVisibility(View.VISIBLE);
                    } else {
                        timeCurrentView.setVisibility(View.INVISIBLE);
                    }
                    blinkVisible = !blinkVisible;
                }
            }
        });
        // Polls the service once a second. It re-posts itself through postDelayed only while
        // isPlaying() is true, so the chain ends on the first tick after playback stops or pauses.
        // A position of -1 means the service has none, and the time then reads 0:00.
        progressUpdater = new Runnable() {
            @Override
            public final void run() {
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
                            seekBar.postDelayed(progressUpdater, 1000L);
                        }
                        return;
                    }
                    // Used when there is no seek bar. setTimeText has just looked up
                    // timeCurrentView, and that view is used to schedule the next tick.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        };
    }

    static {
        Radio72198.enabledByDefault = true;
        Radio72198.parentChecker = new MivorioActivity.ParentChecker();
    }

    /**
     * Builds "title (artist, album, year)", keeping only the non-empty parts. For example, title
     * "Song", artist "A", no album and year "1999" give "Song (A, 1999)". A web link adds a space
     * and its URI. A missing title falls back to the URI alone, and a null item to "". The result
     * is always passed through the listening_to format.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses are added only when at least one detail exists, so a bare title
                // stays without "()".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                if (item.isWebLink()) {
                    // The ternary only skips the separator when the title is empty. With a
                    // non-empty title this gives "Song (A) " followed by the URI.
                    text = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    text = title;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Records the request, then makes sure WRITE_EXTERNAL_STORAGE is granted. When the system
     * suggests a rationale, a confirm dialog comes first; otherwise the system prompt is shown
     * directly. Either way the answer arrives in onRequestPermissionsResult, which reads
     * pendingPosition. If the permission is already granted, the request is carried out now and
     * the pending fields are cleared.
     */
    private void requestAudioPermission(int requestCode, int position) {
        this.pendingRequestCode = requestCode;
        this.pendingPosition = position;
        // checkSelfPermission returns 0 (PERMISSION_GRANTED) when the permission is held, so any
        // other value means it must be requested.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // -1 is DialogInterface.BUTTON_POSITIVE. The negative button shares
                            // this listener and falls to the default branch, which drops the
                            // pending request.
                            case -1:
                                ActivityCompat.requestPermissions(Radio72198.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                return;
                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Request codes map to RingtoneManager types: 1 ringtone, 2 notification, and 3 to
            // type 4, the alarm. So code 3 does not pass through unchanged.
            switch (requestCode) {
                case 1: {
                    setAudioAs(position, 1);
                    break;
                }
                case 2: {
                    setAudioAs(position, 2);
                    break;
                }
                case 3: {
                    setAudioAs(position, 4);
                    break;
                }
            }

            this.pendingRequestCode = -1;
            this.pendingPosition = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON file, passing the age limit through
     * as an extra. For example, 86400000 ms is 24 hours. The reply comes back as a broadcast:
     * PLAYLIST_LOADED swaps the playlist in, and PLAYLIST_NOT_LOADED makes the receiver call
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev396765.app388447.Radio72198.PlaylistManager.action.LOAD", null, this, Radio72198_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.FILENAME", "Radio72198_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Clears the loader fields right away, so a later cancel does nothing to a finished fetch. The
     * UI work is then posted to the main thread: the progress dialog is dropped, the fields are
     * filled, and the info dialog is shown. audioItem must not be null, because its URI is read
     * for the analytics label.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo info) {
        this.infoLoader = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog rather than dismissDialog, so the next request for dialog 3
                    // builds a fresh progress dialog with a new cancel listener.
                    removeDialog(3);
                    fillTrackInfo(audioItem, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    Analytics.logEvent("Radio", "Show Track Info", isNotLastBad(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Puts the mode on both this playlist and the service's playlist, which may be separate
     * objects. It then saves the mode under PLAYLIST_MODE so getShuffleMode and later playlist
     * loads pick it up. commit writes synchronously. A null or empty message shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Repeat mode reaches the service through setRepeatMode, not by touching its playlist. The
     * saved REPEAT_MODE value is what getSavedRepeatMode applies when a loaded or expanded
     * playlist arrives.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * With real info, the title becomes the item title, a blank line, and the stream's song title.
     * A block of status, listener counts, peak, maximum and bitrate lines is built below it. The
     * artist, album and year fields are always reset to "", so values from an earlier track never
     * show. The description always comes from the item.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo info) {
        String shoutcast;
        // TrackInfo.empty() is compared by identity, so only that exact object selects the
        // bare-title branch.
        if (info != null && info != TrackInfo.empty()) {
            String separator = System.getProperty("line.separator");
            this.trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + separator + separator + info.getSongTitle() : item.title;
            // For example, status 0 picks the offline string and any other status picks online.
            // Each figure then goes into its own formatted resource line, separated by the
            // platform line separator.
            shoutcast = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners)).append(separator)
                    .append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(separator)
                    .append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(separator)
                    .append(getString(R.string.metadata_bitrate, info.bitrate)).toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutcast = "";
        }
        this.trackInfoShoutcast = shoutcast;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Both buttons share one click listener, so callers tell them apart by checking which == -1
     * (positive). Back or an outside tap goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button appears only when playback is running and the service holds this playlist.
     * In every other case the play button shows, so another screen's playback never switches this
     * screen to pause.
     */
    private void updatePlayButtons(boolean playing) {
        boolean showPause = playing && isPlayingOurPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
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
     * Static, with the activity passed in, because PlaylistCacheTask calls it from its background
     * thread through its owner reference. It returns false when there is no cache service or the
     * name is null or empty.
     */
    private static boolean isFileCached(Radio72198 radio, String fileName) {
        return radio.cacheService != null && fileName != null && fileName.length() > 0
                && new File(radio.cacheService.getFilePath(fileName)).exists();
    }

    /**
     * A null URL counts as bad, so a live stream with no URI skips the remote fetch and shows
     * empty info.
     */
    private boolean isNotLastBad(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * On OK it opens the system "modify system settings" screen for this package with request code
     * 50. onActivityResult then continues into requestAudioPermission with the saved code and
     * position. Any other button, or cancel, drops the pending request.
     */
    private void requestWriteSettings(int requestCode, int position) {
        this.pendingRequestCode = requestCode;
        this.pendingPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -1: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev396765.app388447"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        });
    }

    /**
     * When the service already holds a playlist, this moves its current track onto the new list
     * before handing the new list over. A different playlist is left alone, and nothing is handed
     * over. The playback state is copied whenever the service had a playlist. With no service
     * playlist, the new one is set directly.
     */
    private void syncPlaylist(Playlist newPlaylist) {
        if (this.audioService == null || newPlaylist == null) {
            return;
        }

        Playlist servicePlaylist = this.audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.prepare();
            // The index carry-over happens only when the service's playlist is not this very
            // object. When it is the same object, its index is already shared.
            if (!servicePlaylist.isSameObject((Object) this.playlist)) {
                if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                    return;
                }
                // The service's index is kept as a number when the item there matches the
                // service's current item. Otherwise the current item is searched for, first by
                // item and then by URI. For example, a service index of -1 with a current URI
                // found at row 3 sets the new list to 3.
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

                // An index that is still -1, or past the end of the new list, is not applied. The
                // new list keeps its own current index.
                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
            }

            newPlaylist.state = this.audioService.getState();
        }
        this.audioService.setPlaylist(newPlaylist);
        this.audioService.playerType = 3;
    }

    /**
     * One Toast is reused, so a new message replaces the text already showing instead of queuing
     * behind it. The 0 passed to makeText is LENGTH_SHORT.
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
     * -1 asks for the theme's primary color. If the toolbar theme attribute does not resolve,
     * primaryColor keeps its previous value, which starts at 0xdfffffff. secondaryColor is derived
     * from the theme and the primary color, but only the primary color is applied below.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
                this.primaryColor = color;
            }
        } else {
            this.primaryColor = color;
        }
        this.secondaryColor = this.primaryColor;
        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), this.primaryColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            // SRC_IN keeps the icon's shape and alpha and replaces its color, so each control
            // takes exactly primaryColor.
            playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.primaryColor);
        }

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.primaryColor);
        }

        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in a fixed order, each ending with a long toast (1 is LENGTH_LONG): storage
     * mounted, a playlist, a valid row, not a live stream, and, for type 1 only, a voice-capable
     * device. After that, SetRingtoneService receives the item, the playlist folder and the type,
     * and its outcome is broadcast back to SetRingtoneReceiver.
     */
    private void setAudioAs(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                } else {
                    item = null;
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneLabel(ringtoneType)), 1).show();
                        return;
                    }

                    // Type 1 is the phone ringtone, which is meaningless on a device without
                    // telephony. Notification and alarm sounds are still allowed there.
                    if (!isVoiceCapable() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev396765.app388447.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev396765.app388447.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.mivorio.dev396765.app388447.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, 1).show();
            return;
        }

        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(ringtoneType)), 1).show();
    }

    /**
     * The view is looked up lazily because onStop clears some cached views. If the layout has no
     * time view, the text is silently skipped.
     */
    private void setTimeText(String text) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }

    /**
     * Moves this playlist's cursor first, then reads the item from the adapter. No adapter, or an
     * index the adapter rejects, means nothing plays. The service is then started rather than only
     * bound, so playback survives unbinding in onStop. If the screen is not bound yet, it binds
     * now, and the connection callback refreshes the display.
     */
    private void playTrack(int index) {
        AudioItem item = null;
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        TrackListAdapter adapter = (TrackListAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }

        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev396765.app388447.extra.TRACK_INDEX", index);
            startService(intent);
            // updateNowPlaying writes the title only when this field is null, so clearing it makes
            // the next refresh show the new track's title.
            this.trackTitleView = null;
            if (!this.audioBound) {
                this.bindPending = true;
                bindService(intent, this.audioConnection, 1);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * statusText is stored even when the title view cannot be found, so the text is still saved in
     * instance state and used in the no_track checks.
     */
    private void setTitleText(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Accepts only the RingtoneManager types 1, 2 and 4. Any other value throws
     * IllegalArgumentException, so callers must map request code 3 to 4 before calling.
     */
    private String getRingtoneLabel(int ringtoneType) {
        int labelId;
        switch (ringtoneType) {
            case 1: {
                labelId = R.string.ringtone;
                break;
            }
            case 2: {
                labelId = R.string.notification_sound;
                break;
            }
            case 4: {
                labelId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }

        return getString(labelId);
    }

    /**
     * Returns "radio_event"; the click handlers call it next to the analytics logging.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Places a new, empty playlist descriptor in the manager's shared slot: fixed name, shuffle
     * from preferences, repeat off, and this class as owner. It then asks the manager to fill it
     * from the four resource arrays and save it to the JSON file. The refresh spinner runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app388447.Radio72198.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio72198_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio72198/radio_playlist_4";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        // The descriptor has to be in the shared slot before the service starts, because the
        // EXPAND intent carries only resource ids and the file name, not the playlist itself.
        Radio72198_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.FILES_RES_ID", R.array.Radio72198_track_files);
        intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio72198_track_titles);
        intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio72198_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio72198_track_types);
        intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.FILENAME", "Radio72198_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startProgress();
    }

    /**
     * The first call creates the adapter with this activity in all three listener roles; later
     * calls only swap the playlist. The saved scroll position is then restored. Autoplay runs once
     * a playlist and a service both exist, and only if the service is stopped, or paused on a
     * different playlist.
     */
    private void refreshAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new TrackListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio72198));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        restoreScroll();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // && binds tighter than ||, so this reads "stopped, or (paused and not our
                // playlist)". A service that is playing anything, or paused on this playlist, is
                // left alone, and the request is simply dropped.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // Without a pending request it returns here. autoPlayFirst is already false, so
                // skipping the reset changes nothing.
                if (!this.autoPlayFirst) {
                    return;
                }

                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }

            this.autoPlayFirst = false;
        }
    }

    /**
     * Shuffle and repeat choices are kept in this named preference file. The list scroll position
     * goes to the separate per-activity file returned by getPreferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev396765.app388447.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A saved choice wins. valueOf throws IllegalArgumentException if the stored name matches no
     * ShuffleMode constant. Without a saved value it falls back to this playlist's mode, then the
     * service's, and finally SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else {
                mode = audioService != null ? this.audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * OFF when nothing is saved. Like getShuffleMode, an unknown stored name makes valueOf throw.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        String name = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
        return name != null ? Playlist.RepeatMode.valueOf(name) : Playlist.RepeatMode.OFF;
    }

    /**
     * Scrolls to the saved first-visible row, or to row 0 when nothing is stored. It does nothing
     * before onCreate has created the layout manager.
     */
    private void restoreScroll() {
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first completely visible row, turning -1 (no row fully visible) into 0. When a
     * playlist exists, it also stores the playback state name and current index. playlist.state
     * must be non-null here, because name() is called on it.
     */
    private void saveScroll() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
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
     * Makes the time view visible after stopping the timer, so a blink stopped on its hidden phase
     * does not leave the time blank. Nothing happens until the time view has been looked up.
     */
    private void stopBlink() {
        if (this.blinkTimer != null && this.timeCurrentView != null) {
            this.blinkTimer.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True whenever the service holds a playlist that isSamePlaylist matches, whether it is
     * playing, paused or stopped. It gates every UI update driven by the service.
     */
    private boolean isPlayingOurPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Below API 23, the WRITE_SETTINGS permission is granted at install, so no settings screen is
     * needed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Resets both the seek bar and the time text to the start of a track.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        setTimeText("0:00");
    }

    /**
     * "phone" is Context.TELEPHONY_SERVICE, and phone type 0 is PHONE_TYPE_NONE. A device with no
     * telephony manager is treated as capable, so the ringtone entry still appears there.
     */
    private boolean isVoiceCapable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED, meaning shared storage can be read and
     * written.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * If the refresh item exists, its action view is expanded at once. If not, progressWaiting
     * records the request, and onCreateOptionsMenu starts the spinner once the item is created.
     */
    private void startProgress() {
        boolean waiting;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            waiting = false;
        } else {
            waiting = true;
        }

        this.progressWaiting = waiting;
    }

    /**
     * Clears progressWaiting as well, so a menu built later does not restart a spinner that
     * already finished.
     */
    private void stopProgress() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }

        this.progressWaiting = false;
    }

    private void startBlink() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    /**
     * Works only while the service holds this playlist. The title is written only when
     * trackTitleView is null, which is after playTrack, onStop or on first use. When the service
     * is playing, one tick of the poller is scheduled, and the buttons are refreshed at the end.
     */
    private void updateNowPlaying() {
        if (this.audioService != null && isPlayingOurPlaylist()) {
            if (this.audioService.hasCurrentTrack()) {
                if (this.trackTitleView == null) {
                    setTitleText(this.audioService.getNowPlayingText());
                }

                int position = this.audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (this.audioService.isPlaying() && this.timeCurrentView != null) {
                    this.timeCurrentView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayButtons(this.audioService.isPlaying());
        }
    }

    /**
     * The playlist goes into the manager's shared slot before the SAVE request starts, because the
     * intent carries only the file name. The PLAYLIST_SAVED reply needs no handling here.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app388447.Radio72198.PlaylistManager.action.SAVE", null, this, Radio72198_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.FILENAME", "Radio72198_playlist.json");
        Radio72198_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Negative indexes, such as RecyclerView.NO_POSITION (-1) for a row being removed, are
     * ignored.
     */
    @Override
    public final void onTrackClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio72198");
    }

    /**
     * Each entry uses the row index as its item id and an action code as its group id: 6 track
     * info, 1 ringtone (voice-capable devices only), 2 notification, 3 alarm, 4 share.
     * onContextItemSelected reverses this mapping. An invalid row gets no menu entries at all.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneEnabled && isVoiceCapable()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio72198_activity_title);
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
     * The activity classes that count as this screen's possible parents come from the
     * activity_000_classes string array.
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
        return Radio72198.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the one used to open the write-settings screen. If the permission is now
     * granted and both pending values are set, the flow continues to the storage permission check;
     * if not, the request is dropped. super is always called so other results reach the base
     * class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingPosition != -1) {
                    requestAudioPermission(this.pendingRequestCode, this.pendingPosition);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands this playlist to the service and starts it at the current index, or 0 without a
     * playlist. Pause and stop forward to the service. Prev and next move the service when it
     * holds our playlist; otherwise they only move the local cursor and redraw, without starting
     * playback. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.mivorio.dev396765.app388447.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev396765.app388447.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio72198");
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingOurPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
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
                if (isPlayingOurPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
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
                // getShuffleMode reads the saved preference first, so the toggle flips the
                // persisted choice even if this playlist's own field differs.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // A missing playlist counts as OFF, so the first tap still saves and applies
                // ONE_TRACK through the service.
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Groups 1 to 6 come from the track context menu. Groups 11 to 19 cover playback and cache
     * actions: download and play, download only, cancel, play, pause, stop, stop and reset
     * priority, and delete. Each action reads the row from itemId and checks the playlist and
     * services for null.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // Items with id -1 did not come from onCreateTrackContextMenu, which uses the row index as the
        // item id.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        // Only stores the item and shows the progress dialog. onPrepareDialog for id 3 then starts
        // the fetch that matches the item's type.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem item = this.playlist.getItem(itemId);
                if (item != null) {
                    this.trackInfoItem = item;
                    showDialog(3);
                }
            }
            return true;
        }
        // Groups 1 to 4 match those added in onCreateTrackContextMenu. Groups 1 to 3 also double as the
        // permission request codes.
        switch (groupId) {
            case 1: {
                if (this.ringtoneEnabled) {
                    // Assigning a system sound changes system settings, so on API 23 and later the
                    // write-settings grant comes first, then the storage permission, and only then
                    // setAudioAs.
                    if (canWriteSettings()) {
                        requestAudioPermission(1, itemId);
                    } else {
                        requestWriteSettings(1, itemId);
                    }
                }
                break;
            }
            case 2: {
                if (this.notificationEnabled) {
                    if (canWriteSettings()) {
                        requestAudioPermission(2, itemId);
                    } else {
                        requestWriteSettings(2, itemId);
                    }
                }
                break;
            }
            case 3: {
                if (this.alarmEnabled) {
                    if (canWriteSettings()) {
                        requestAudioPermission(3, itemId);
                    } else {
                        requestWriteSettings(3, itemId);
                    }
                }
                break;
            }
            case 4: {
                if (this.shareEnabled) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            String text = buildNowPlayingText(item);
                            // When there is nothing to share about the track, the text falls back
                            // to "listening to" plus the station name.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, StationNameResolver.getStationName(this, this.stationId));
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }
            case 11: {
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // The play and load PendingIntents each get their own request code.
                        // PendingIntents whose intents differ only in extras would otherwise be
                        // treated as the same and reused, and one would overwrite the other.
                        int requestCode = RequestCodeGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.mivorio.dev396765.app388447.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev396765.app388447.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev396765.app388447.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev396765.app388447.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev396765.app388447.extra.PLAYLIST_MANAGER_PREFIX", Radio72198_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev396765.app388447.extra.TITLE", title);
                        }
                        // The load intent for the same JSON file is wrapped in its own
                        // PendingIntent and nested inside the play intent as an extra.
                        Intent loadIntent = Radio72198_PlaylistManager.createLoadIntent(this, "Radio72198_playlist.json");
                        playIntent.putExtra("com.mivorio.dev396765.app388447.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // When the cache service is bound it is called directly. Otherwise the
                            // same URI, autoplay flag and PendingIntent are sent with a DOWNLOAD
                            // intent, which starts the service if needed.
                            if (this.cacheService != null) {
                                this.cacheService.startDownload(item.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev396765.app388447.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev396765.app388447.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.mivorio.dev396765.app388447.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev396765.app388447.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio72198");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                        }
                    }
                }
                break;
            }
            case 12: {
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (this.cacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev396765.app388447.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev396765.app388447.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.mivorio.dev396765.app388447.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            this.cacheService.download(item.uri);
                        }
                    }
                }
                break;
            }
            case 13: {
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.cacheService.cancelDownload(item.uri);
                    }
                }
                break;
            }
            case 14:
            case 15: {
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio72198");
                break;
            }
            case 16: {
                // Pause acts only when the chosen row is the service's current track on this
                // playlist. Tapping pause on another row does nothing.
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    // On the current track, playback is stopped and the cache priority is reset.
                    // On any other row, only the priority is reset, and only if the cache service
                    // is bound. The list is redrawn only when something changed.
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.audioService.stopPlayback();
                        if (this.cacheService != null) {
                            this.cacheService.setItemPriority(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setItemPriority(this.playlist.getUri(itemId), 0);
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
            }
            case 19: {
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        // Without a bound cache service, a DELETE intent does the same work
                        // through a service start.
                        if (this.cacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev396765.app388447.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev396765.app388447.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                        } else {
                            this.cacheService.deleteCached(item.uri);
                        }
                    }
                }
                break;
            }
            default: {
                // Unknown groups go to the base class. Every handled group returns true below,
                // even when a disabled flag or a null playlist meant nothing was done.
                return super.onContextItemSelected(menuItem);
            }
        }

        return true;
    }

    /**
     * Sets up in this order: controls, list, station id, restored state, the autoplay extra, then
     * the playlist. If the manager is idle, an expandable list is loaded from JSON and any other
     * list is built at once from resources. If the manager is busy, the playlist arrives later by
     * broadcast. Volume stream, banner, rotation and colors come last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio72198_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID (-1) lets the inflated radio_controls root keep the id from its own layout, so
            // later lookups of the controls bar resolve against that id.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if (this.stopButton == null) {
            this.stopButton = (ImageButton) findViewById(R.id.stop);
        }

        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        // The layout must contain the recycler view, because it is used without a null check.
        // Fixed size skips re-measuring the list when only the items change.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.stationId == -1) {
            this.stationId = StationNameResolver.getStationIndex(this);
        }

        // True when the info dialog was showing, or a fetch was in progress, when the state was
        // saved.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                trackInfoPending = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // The title is restored from saved text before any service connection, so it does not
            // flash empty after rotation.
            if (this.statusText != null) {
                setTitleText(this.statusText);
            }

            this.progressWaiting = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayFirst = false;
        if (!Radio72198_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio72198_track_types, R.array.Radio72198_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // With no track info in play, the load gets 86400000 ms, which is 24 hours. When
                // the dialog was open or a fetch was pending, 0 is passed instead.
                long maxAge = !this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L;

                loadPlaylist(maxAge);
            } else {
                // A list that cannot be expanded is built synchronously from the four resource
                // arrays and shown right away, with no broadcast round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio72198/radio_playlist_4";
                Playlist.PlaylistExpander loaded = expander.withResources(this, R.array.Radio72198_track_files,
                        R.array.Radio72198_track_titles, R.array.Radio72198_track_descriptions,
                        R.array.Radio72198_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.ownerClassName = getClass().getName();
                this.playlist = loaded.build();

                refreshAdapter();
            }
        } else {
            // The manager is still working, so the playlist comes from its broadcast. On a fresh
            // start the expandable flags are recomputed; after recreation the restored values are
            // kept. The spinner is restarted only for an expansion, not for a load.
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio72198_track_types, R.array.Radio72198_track_files);
            }

            if (Radio72198_PlaylistManager.isExpanding(this)) {
                startProgress();
            }
        }

        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys change media volume on this
        // screen.
        setVolumeControlStream(3);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // "window" is Context.WINDOW_SERVICE. The display rotation is recorded once, at creation.
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }

        // -1 takes the toolbar theme's primary color until onToolbarSwatchReady supplies a swatch.
        applyToolbarColor(-1);
    }

    /**
     * Managed dialogs are built once and reused until removeDialog, with onPrepareDialog called
     * before each show. Id 2 is the info dialog, whose inflated view is kept for onPrepareDialog
     * and onSaveInstanceState; OK and cancel clear showingTrackInfo. Id 3 is an indeterminate
     * progress dialog that cancels the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancels the fetch, clears its state and removes the dialog, so the next
                        // request for id 3 creates it again. With no loader, the cancel just
                        // closes the dialog.
                        if (infoLoader != null) {
                            infoLoader.cancel(true);
                            infoLoader = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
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
     * A share action is shown with 2, which is SHOW_AS_ACTION_ALWAYS, or removed when sharing is
     * off. Refresh is kept only for expandable playlists, and a spinner that was requested before
     * the menu existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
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
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressWaiting) {
                startProgress();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The fetch is cancelled so it cannot call back into a destroyed activity. The service was
     * already unbound in onStop; only the reference is dropped here.
     */
    @Override
    public void onDestroy() {
        if (this.infoLoader != null) {
            this.infoLoader.cancel(true);
            this.infoLoader = null;
        }

        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * handled is 1 when this method consumed the item, and 0 when the base class should see it.
     * The shuffle items set 0 after applying the mode, so they are passed on to super as well.
     * Repeat items count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, 1).show();
                handled = 1;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved first, so refreshAdapter can restore it when the
                // expanded playlist arrives.
                saveScroll();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio72198");
                Analytics.logEvent("Radio", "Refresh", null);
                handled = 1;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = 1;
                } else {
                    handled = 0;
                }

                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = 1;
                } else {
                    handled = 0;
                }

                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = 1;
                } else {
                    handled = 0;
                }

                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = 0;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = 0;
                break;
            }
            case R.id.share: {
                String text = "";
                // Prefers the service's now-playing text, skipping the no_track placeholder, and
                // appends the URI of a web-link item after a space. For example, "Song" with a web
                // link gives the formatted "listening to Song" followed by the URI. Without a
                // current service track, the local playlist's current row is used.
                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isWebLink()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }

                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(this.playlist.getCurrentItem());
                }
                // Any empty result falls back to "listening to" plus the station name, so the
                // share sheet never gets empty text.
                String shareText = text.length() == 0 ? getString(R.string.listening_to, StationNameResolver.getStationName(this, this.stationId)) : text;

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(shareIntent);
                handled = 1;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }

                handled = 1;
                break;
            }
            default: {
                handled = 0;
                break;
            }
        }

        return handled != 0 || super.onOptionsItemSelected(item);
    }

    /**
     * The scroll position is saved on every pause, so restoreScroll has a fresh value after
     * expansion or recreation.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScroll();
        this.retaining = false;
    }

    /**
     * For id 2, each of artist, album, year, stream stats and description shows its heading,
     * divider and text only when non-empty, and is GONE otherwise. For id 3, the fetch is started:
     * remote stream info, an asset file, or HTML at the URI, depending on the item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // When the flag is off, the managed dialog keeps its previous contents instead of
            // being refilled.
            if (!this.showingTrackInfo) {
                return;
            }

            if (this.trackInfoView == null) {
                return;
            }

            TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
                // An empty or null title shows the track_has_no_title string rather than a blank
                // header.
                titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : getString(R.string.track_has_no_title));
            }

            View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }

                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }

                if (artistText != null) {
                    artistText.setText(this.trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }

                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }

                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }

            View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }

                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }

                if (albumText != null) {
                    albumText.setText(this.trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }

                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }

                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }

            View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }

                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }

                if (yearText != null) {
                    yearText.setText(this.trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }

                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }

                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }

                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }

                if (shoutcastText != null) {
                    shoutcastText.setText(this.trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }

                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }

                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }

            View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }

                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }

                if (descriptionText != null) {
                    descriptionText.setText(this.trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // Posted so it runs after layout. Before layout the ScrollView has no content
                    // height, and scrollTo would clamp to zero.
                    final ScrollView scroller = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scroller != null) {
                        scroller.post(new Runnable() {
                            @Override
                            public final void run() {
                                scroller.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }

                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }

                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            final AudioItem audioItem = this.trackInfoItem;
            if (audioItem != null) {
                // A live stream whose URI matches lastBadHtml skips the network fetch and opens
                // the dialog with empty info, meaning title and description only.
                if (audioItem.type.isLiveStream()) {
                    if (isNotLastBad(audioItem.uri)) {
                        this.trackInfoItem = audioItem;
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(new Radio72198$15(this, audioItem));
                        this.infoLoader = remoteTask;
                        remoteTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, TrackInfo.empty());
                    return;
                }
                // Non-stream items read metadata from the bundled asset file or from the URL. A
                // file that cannot be opened still opens the info dialog with the item's title and
                // description.
                this.trackInfoItem = audioItem;
                Radio72198$16 receiver = new Radio72198$16(this, audioItem);
                if (audioItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(receiver);
                    this.infoLoader = assetTask;

                    try {
                        String fileName = audioItem.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // For example, folder "music" and URI "a.mp3" give "music/a.mp3", while a
                        // null or empty folder gives "a.mp3". openFd throws IOException when the
                        // asset cannot be opened.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        // The loader state is cleared before anything is posted, so the dialog's
                        // cancel listener does not act on a task that never started.
                        this.infoLoader = null;
                        this.trackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Radio72198$17(this, audioItem));
                        }
                        return;
                    }
                }
                HtmlFetchTask fetchTask = new HtmlFetchTask(receiver);
                this.infoLoader = fetchTask;
                fetchTask.execute(new String[]{audioItem.uri});
                return;
            }
            // A null item means there is nothing to fetch. Something is posted to the main thread
            // and an error event is logged.
            if (this.handler != null) {
                this.handler.post(new Radio72198$18(this));
            }
            Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * 0 in grantResults is PERMISSION_GRANTED. An empty results array means the request was
     * interrupted and is treated as denied. Codes 1 to 3 map to types 1, 2 and 4. The pending
     * fields are always cleared, even for codes passed on to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAudioAs(this.pendingPosition, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAudioAs(this.pendingPosition, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAudioAs(this.pendingPosition, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        this.pendingRequestCode = -1;
        this.pendingPosition = -1;
    }

    /**
     * When the screen returns from the background with an expandable playlist, the manager's
     * stored status decides the next step: EXPANDED starts a new expansion, and SAVED reloads the
     * JSON file with the 24-hour limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.resume();
            switch (Radio72198_PlaylistManager.readStatus(this)) {
                case EXPANDED: {
                    expandPlaylist();
                    break;
                }
                case SAVED: {
                    loadPlaylist(86400000L);
                    break;
                }
                default: {
                    break;
                }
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
     * Marks that a configuration-change instance is being retained. onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Each key here must match the one onCreate reads back. The dialog scroll offset is captured
     * only while the info dialog is open; otherwise the last stored offset is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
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
        outState.putBoolean("StartProgressWhenActionReady", this.progressWaiting);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * The player mode is re-read on every start. Both services are bound with BIND_AUTO_CREATE
     * (1), once per started period thanks to bindPending. The three receivers are registered only
     * when absent, because onStop nulls them.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerMode = PodcastPreferences.getPlayerMode(this);
        if (!this.audioBound && !this.bindPending) {
            this.bindPending = true;
            Intent intent = new Intent("com.mivorio.dev396765.app388447.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev396765.app388447.extra.PLAYER_TYPE", 3);
            bindService(intent, this.audioConnection, 1);
            // The cache binding sits inside the same guard as the audio binding, so both are made
            // together.
            bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, 1);
        }

        if (this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app388447.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev396765.app388447.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev396765.app388447.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev396765.app388447.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev396765.app388447.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app388447.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev396765.app388447.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app388447.Radio72198.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev396765.app388447.Radio72198.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev396765.app388447.Radio72198.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev396765.app388447.Radio72198.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev396765.app388447.Radio72198.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // If audioService still holds a reference from an earlier start, the views are refreshed
        // now, before the new connection arrives.
        updateNowPlaying();
    }

    /**
     * Undoes onStart in reverse. It stops the blink, saves an expandable playlist unless the
     * manager is already saving or expanding, cancels the cache task, unbinds both services and
     * unregisters all receivers. It then drops the cached title and seek-bar views and stops the
     * spinner.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (this.playlistExpandable && !Radio72198_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        if (this.audioBound) {
            unbindService(this.audioConnection);
            this.audioBound = false;
            this.bindPending = false;
        }

        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Clearing trackTitleView makes the next updateNowPlaying rewrite the title from the
        // service.
        this.trackTitleView = null;
        this.seekBar = null;
        stopProgress();
    }

    /**
     * -1 means no swatch background, and the controls bar keeps its color. The foreground color
     * goes to applyToolbarColor, where -1 means the theme's primary color.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarColor(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The screen uses the audio_main layout, which provides the music_controls stub and the
        // recycler view that onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    /**
     * Runs in the background to reconcile the cache service's records with files on disk and with
     * current playback. owner must be set before execute. The loop checks isCancelled so onStop
     * can end it early. It returns a Boolean saying whether any record changed, and onPostExecute
     * redraws the list on the main thread when it did.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Radio72198 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = this.owner.playlist;
            boolean changed = false;
            if (currentPlaylist != null && this.owner.cacheService != null) {
                boolean downloadAllowed = NetworkState.isConnected();
                if (this.owner.audioService != null) {
                    boolean ourPlaylist = this.owner.playlist.isSamePlaylist(this.owner.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is used as the
                    // current item, and that item is not expected to match any track.
                    AudioItem currentItem = ourPlaylist ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.owner.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = this.owner.playlist.getItem(i);
                        if (track != null) {
                            String url = track.uri;
                            boolean isCurrent = track.isSameItem(currentItem);
                            if (this.owner.cacheService.isComplete(url)) {
                                CacheItem cacheItem = this.owner.cacheService.getCacheItem(url);
                                // A pinned entry whose file has vanished is unpinned. An unpinned
                                // DOWNLOADED entry is pinned when its file exists, and reset to
                                // NONE when it does not. For example, a DOWNLOADED entry with a
                                // missing file becomes NONE and is marked changed.
                                if (cacheItem.pinned) {
                                    if (!Radio72198.isFileCached(this.owner, cacheItem.fileName)) {
                                        this.owner.cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (Radio72198.isFileCached(this.owner, cacheItem.fileName)) {
                                        this.owner.cacheService.setItemFlag(url, true);
                                    } else {
                                        this.owner.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads start only when the network is connected and
                                // the track is downloadable and not a live stream. A PLAYING or
                                // STREAMING mark on anything other than our current track is reset
                                // to STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        this.owner.cacheService.download(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!ourPlaylist || !isCurrent)) {
                                    this.owner.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track is marked STREAMING or PLAYING while it plays,
                            // PAUSED when paused, and left unchanged when stopped.
                            if (ourPlaylist && isCurrent) {
                                CacheItem.CacheState newState;
                                if (this.owner.audioService.isPlaying()) {
                                    if (this.owner.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                this.owner.cacheService.setItemStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the pinned and downloaded checks are made. No
                    // playback states are touched and no downloads are started.
                    int count = this.owner.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = this.owner.playlist.getItem(i);
                        if (track != null) {
                            String url = track.uri;
                            if (this.owner.cacheService.isComplete(url)) {
                                CacheItem cacheItem = this.owner.cacheService.getCacheItem(url);
                                if (cacheItem.pinned) {
                                    if (Radio72198.isFileCached(this.owner, cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.owner.cacheService.setItemFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (Radio72198.isFileCached(this.owner, cacheItem.fileName)) {
                                        this.owner.cacheService.setItemFlag(url, true);
                                    } else {
                                        this.owner.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.owner.playlist != null) {
                AudioCacheService service = this.owner.cacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The result is the Boolean from doInBackground. A cancelled task does not redraw.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && this.owner.recyclerView != null) {
                RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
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
     * Handles the manager's replies. A loaded or expanded playlist gets the saved repeat and
     * shuffle modes, is synced with the service and shown, and is handed to the service when that
     * is allowed. A load miss starts an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev396765.app388447.Radio72198.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced. For example, no service gives false, a
                // service with no playlist gives true, and a service playing another playlist
                // gives false, so that playback is not replaced.
                boolean updateService = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Radio72198_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshAdapter();
                    // The loaded list is written straight back to the file, now carrying the
                    // repeat and shuffle modes just applied.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();
                    if (audioService != null && isPlayingOurPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        // A service paused on this playlist restarts the time blink, just as when
                        // the connection first arrives.
                        startBlink();
                    }
                }
            } else if ("com.mivorio.dev396765.app388447.Radio72198.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev396765.app388447.Radio72198.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Radio72198_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshAdapter();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopProgress();
            } else if (!"com.mivorio.dev396765.app388447.Radio72198.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev396765.app388447.Radio72198.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PlaylistStatus.valueOf throws for an unknown status name. Only ERROR_EXPANDING
                // has a reaction: it clears the spinner.
                String status = intent.getStringExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING: {
                            stopProgress();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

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
     * Drops every broadcast while the service holds another playlist. State changes update the
     * buttons, blink, progress and title, and then redraw the list so the rows show the new state.
     * Position, now-playing text and error broadcasts update the time and title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Radio72198.this.isPlayingOurPlaylist()) {
                return;
            }
            if ("com.mivorio.dev396765.app388447.broadcast.STATE_CHANGED".equals(action)) {
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(intent.getStringExtra("com.mivorio.dev396765.app388447.extra.STATE"));
                intent.getIntExtra("com.mivorio.dev396765.app388447.extra.PLAYER_TYPE", 0);
                switch (playbackState) {
                    case Preparing:
                        if (Radio72198.this.audioService != null) {
                            // The title is set from the service as preparation starts, and the
                            // pause button is shown before playback begins.
                            Radio72198.this.setTitleText(Radio72198.this.audioService.getNowPlayingText());
                        }
                        Radio72198.this.updatePlayButtons(true);
                        Radio72198.this.stopBlink();
                        if (Radio72198.this.seekBar != null) {
                            Radio72198.this.seekBar.setProgress(0);
                        }
                        Radio72198.this.setTimeText("0:00");
                        break;
                    case Stopped:
                        Radio72198.this.resetProgress();
                        Radio72198.this.updatePlayButtons(false);
                        Radio72198.this.stopBlink();
                        // After a stop the title is blanked, unless it already shows the no_track
                        // placeholder.
                        if (Radio72198.this.statusText != null && !Radio72198.this.statusText.equals(Radio72198.this.getString(R.string.no_track))) {
                            Radio72198.this.setTitleText("");
                        }
                        break;
                    case Playing:
                        // updateNowPlaying schedules the one-second poller, so progress keeps
                        // moving while playback runs.
                        Radio72198.this.updateNowPlaying();
                        Radio72198.this.updatePlayButtons(true);
                        Radio72198.this.stopBlink();
                        break;
                    case Paused:
                        Radio72198.this.updatePlayButtons(false);
                        Radio72198.this.startBlink();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = Radio72198.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev396765.app388447.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio72198.this.seekBar != null) {
                    // The seek bar and the time text are set from the same SEEK_POSITION value,
                    // which defaults to 0 when the extra is missing.
                    int pos = intent.getIntExtra("com.mivorio.dev396765.app388447.extra.SEEK_POSITION", 0);
                    Radio72198.this.seekBar.setProgress(pos);
                    Radio72198.this.setTimeText(TimeFormatter.format(pos));
                    return;
                }
                Radio72198.this.setTimeText(TimeFormatter.format(intent.getIntExtra("com.mivorio.dev396765.app388447.extra.SEEK_POSITION", 0)));
            } else if ("com.mivorio.dev396765.app388447.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev396765.app388447.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track placeholder. Text that arrives while the service
                // is stopped is blanked, unless the current status is already the placeholder.
                if (text == null || text.length() == 0) {
                    text = Radio72198.this.getString(R.string.no_track);
                } else if (Radio72198.this.audioService != null && Radio72198.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio72198.this.statusText != null && !Radio72198.this.statusText.equals(Radio72198.this.getString(R.string.no_track))) {
                    text = "";
                }
                Radio72198.this.setTitleText(text);
            } else if ("com.mivorio.dev396765.app388447.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev396765.app388447.broadcast.ERROR".equals(action)) {
                String errorMsg = intent.getStringExtra("com.mivorio.dev396765.app388447.extra.ERROR_MESSAGE");
                // A missing message leaves the title as it was. Otherwise the error text replaces
                // the track title until the next state or text broadcast.
                if (errorMsg != null) {
                    Radio72198.this.setTitleText(errorMsg);
                }
            }
        }
    }
}
