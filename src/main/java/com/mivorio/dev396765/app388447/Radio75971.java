/*
 * Shows a radio playlist as a scrolling list with play, pause and stop controls, and plays it by
 * binding to AudioService and sending it action intents. The playlist either is built at once from
 * array resources or is loaded and expanded by Radio75971_PlaylistManager. The manager's result
 * comes back through PlaylistManagerReceiver, which takes the playlist from getLoadedPlaylist,
 * hands it to the service and redraws the list. Playback changes come back as local broadcasts to
 * AudioServiceReceiver, which updates the title, time, seek bar, buttons and the blinking time
 * shown during pause. Both services are bound and all receivers registered in onStart, then
 * released in onStop. Ringtone actions keep their type and item index in fields while permission
 * prompts and the settings screen run, and track info is fetched in background tasks behind a
 * progress dialog (id 3) before the details dialog (id 2) opens.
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

/**
 * Radio track list with playback controls backed by {@link AudioService}.
 */
public class Radio75971 extends MivorioActivity
        implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.ContextMenuListener {
    private static boolean initialized = true;
    /**
     * One checker shared by every instance of the activity; isParentReachable is its only user.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Stays -1 until onCreate resolves it through StationNameResolver.getStationIndex; both share
     * paths use it to look up the station name when there is no track text to share.
     */
    int themeIndex = -1;
    /**
     * Holds the last text given to setTrackTitle; it is saved in instance state and compared with
     * the no_track string to decide whether a stopped player should blank the title.
     */
    private String statusText;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only in onServiceConnected and cleared in onStop or onServiceDisconnected; playTrack
     * checks it to decide between binding and a plain UI refresh.
     */
    private boolean serviceBound;
    /**
     * Keeps onStart from binding a second time while a bind started earlier has not connected yet;
     * onStop resets it together with serviceBound.
     */
    private boolean serviceBindRequested;
    /**
     * Taken from the binder in onServiceConnected; onStop unbinds but leaves this reference set,
     * and only onDestroy clears it, so most uses still check for null.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean audioCacheBound;
    /**
     * Inflated once in onCreateDialog(2) and refilled from the trackInfo fields in every
     * onPrepareDialog(2); onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * True from the moment dialog 2 is requested until its OK button or cancel; when restored as
     * true, onCreate asks for the playlist with a zero max age.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the description area, saved while dialog 2 is showing and applied by a
     * posted scrollTo when the dialog is prepared again.
     */
    int trackInfoScrollY;

    /**
     * The trackInfo strings are the contents of dialog 2, written by showTrackInfo or
     * TrackInfoErrorRunnable and saved across recreation; empty or null ones hide their section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; set before showDialog(3) and read by onPrepareDialog(3),
     * saved as a parcelable so a recreated activity still knows a fetch was pending.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch; cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared when a result or an asset error is handled.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * Volatile so a value written by TrackInfoDownloadListener.onError is seen by
     * isNewTrackInfoHtml on whichever thread reads it.
     */
    volatile String lastBadTrackHtml;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerMode playerType = PlayerMode.STREAM;
    private int toolbarColor;
    private TrackInfoTask audioCacheTask;
    /**
     * A new task starts each time the cache service connects; onStop cancels it and drops the
     * reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * When true, the next service connection or playlist refresh plays track 0; onCreate sets it
     * to false.
     */
    private boolean pendingAutoPlay;
    /**
     * Set true when a non-configuration instance is retained and false again in onPause.
     */
    private boolean retaining;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Records that the refresh animation was asked for before the refresh menu item existed, so
     * onCreateOptionsMenu can start it once the item is found; it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the options menu keeps its refresh item; onCreate sets it from
     * playlistExpandable.
     */
    private boolean needRefreshAction;
    /**
     * True when the array resources describe a playlist that must be loaded or expanded by the
     * playlist manager rather than built directly; onRestart and onStop act only when it is true.
     */
    private boolean playlistExpandable;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Holds the chosen action (1 ringtone, 2 notification, 3 alarm) while permission prompts run;
     * -1 means nothing is pending, and the value doubles as the permission request code.
     */
    private int pendingRingtoneType = -1;
    /**
     * Playlist position paired with pendingRingtoneType; every path that ends or abandons the
     * request puts it back to -1.
     */
    private int pendingItemIndex = -1;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Read from the launching intent's AutoPlayTrack extra; the first connection or refresh that
     * sees it non-negative consumes it and resets it to -1.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * One toast reused by showToast, so a quick run of messages replaces the text on screen
     * instead of queuing toasts.
     */
    private Toast toast = null;
    /**
     * The screen's playlist; after a service connection it may be the very object the service
     * plays, so mode changes on it reach the service too.
     */
    private Playlist playlist;
    /**
     * Found in onCreateOptionsMenu only when the refresh action is kept; null means
     * startRefreshAnimation must wait for the menu.
     */
    private MenuItem refreshMenuItem;
    /**
     * Recomputed by applyToolbarColor and used to tint the controls and colour the title and time
     * text.
     */
    private int accentColor = -536870913;
    /**
     * Secondary colour derived from accentColor and the toolbar theme; when the theme attribute is
     * missing it equals accentColor.
     */
    private int accentTintColor = -536870913;
    /**
     * Context-menu entries for these three actions are added, and their selections acted on, only
     * when the matching flag is true.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    /**
     * Gates the Share entry of the track context menu and its handler.
     */
    private boolean canShare = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is kept and shown as an action or
     * removed.
     */
    private boolean showShareAction = true;
    /**
     * Flipped on every blink tick; the current-time view is shown when it was true before the flip
     * and hidden when it was false.
     */
    private boolean titleBlinkState = false;
    /**
     * Created when the activity is constructed, so runnables posted to it run on that thread,
     * where the dialogs and views are touched.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Set up in onCreate with a linear layout manager; its adapter is the TrackListAdapter created
     * by refreshPlaylistView.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * On connection it reconciles the two playlists: the service's own non-empty matching playlist
     * is adopted, an empty or missing one is replaced by this screen's, and a different non-empty
     * one is left alone; pending auto-play then runs.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service; if get() returns null the null checks
            // below skip all playlist work.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Runs before the playlists are reconciled, so it only draws anything when the service
            // already plays this screen's playlist.
            updatePlaybackUi();

            if (audioService != null && isCurrentPlaylistActive()) {
                // A service left paused on this playlist makes the time blink again, as it did
                // before the screen was left.
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    startTimeBlink();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();

                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    // Adopting the service's object means later shuffle and repeat changes on
                    // playlist reach the running player, and the adapter is switched to it so the
                    // list shows the service's current index.
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        playlist = currentPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        final TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    // The service had nothing to play, so this screen's playlist becomes its
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // An explicit track index from the intent wins over pendingAutoPlay; both are
                // consumed here so a later reconnection does not restart playback.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps pointing at the old service until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection for the cache service, bound with the audio service in onStart and unbound in
     * onStop.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            audioCacheBound = true;
            // The cache service is pointed at its data files before the sync task starts reading
            // cache items from it.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.preloadFile("Radio75971_cache.dat");
            // A new sync task runs on each connection and reconciles the cache state of every
            // playlist item; onStop cancels it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio75971.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // audioCacheService keeps its last value; isCachedFilePresent and the context-menu
            // handlers only check it for null.
            audioCacheBound = false;
            audioCacheTask = null;
        }
    };
    /**
     * Each tick flips the current-time view between visible and invisible; startTimeBlink starts
     * it on pause and stopTimeBlink stops it and forces the view visible.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkState ? View.VISIBLE : View.INVISIBLE);
                titleBlinkState = !titleBlinkState;
            }
        }
    });
    /**
     * Shows the service's position, then reposts itself after 1000 ms for as long as the service
     * reports playing, so the loop ends on its own once playback stops or pauses.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int playbackPosition = audioService.getPosition();
                    // A position of -1 is shown as 0:00 rather than formatted.
                    if (playbackPosition != -1) {
                        seekBar.setProgress(playbackPosition);
                        setCurrentTimeText(TimeFormatter.format(playbackPosition));
                    } else {
                        seekBar.setProgress(playbackPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    int playbackPosition = audioService.getPosition();
                    if (playbackPosition != -1) {
                        setCurrentTimeText(TimeFormatter.format(playbackPosition));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /* Methods */

    private String buildNowPlayingText(AudioItem audioItem) {
        String title = "";

        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                title = audioItem.title;
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";

                    if (haveArtist) {
                        title += artist;

                        if (haveAlbum) {
                            title += ", " + album;
                        }

                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveAlbum) {
                        title += album;

                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }

                    title += ")";
                }

                // Web links get their uri appended after a space, so the shared text carries the
                // address too.
                if (audioItem.isWebLink()) {
                    if (title.length() > 0)
                        title += " ";

                    title += audioItem.uri;
                }
            } else {
                // A track without a title falls back to its uri, or to an empty string when that
                // is empty as well.
                title = audioItem.uri == null || audioItem.uri.length() <= 0 ? "" : audioItem.uri;
            }
        }

        // Whatever text was built, it is formatted into the listening_to string, so a null item
        // still produces that message with an empty title.
        return getString(R.string.listening_to, title);
    }

    /**
     * Storage permission is requested with the action type as the request code, so
     * onRequestPermissionsResult can map it back; with permission already granted the ringtone is
     * set at once and the pending fields are cleared.
     */
    private void setRingtoneWithPermission(int type, int itemIndex) {
        pendingRingtoneType = type;
        pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, the request is made only after the user
            // accepts the explanation; declining or cancelling abandons the pending action.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio75971.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Request codes 1-3 are the context menu groups for ringtone, notification and alarm.
            switch (type) {
                case 1:
                    setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRingtoneType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing how old the file may be;
     * the answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver
     * expand the playlist instead.
     */
    private void loadPlaylistIfStale(long maxAgeMillisecs) {
        Intent intent = new Intent("com.mivorio.dev396765.app388447.Radio75971.PlaylistManager.action.LOAD", null, this, Radio75971_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.FILENAME", "Radio75971_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Called with a fetch result; it clears the fetch state at once, then posts the dialog work to
     * the handler so views and dialogs are changed on the handler's thread.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo info) {
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed rather than dismissed, so the next
                    // showDialog(3) builds a new one and prepares it again.
                    removeDialog(3); // progress dialog
                    String lineSeparator = System.getProperty("line.separator");

                    // Without usable info only the item's own title is shown and the stream
                    // section is hidden by its empty text.
                    if (info == null || info == TrackInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        trackInfoTitle = item.title;
                        if (info.getSongTitle().length() > 0) {
                            // A non-empty song title goes under the track title after a blank
                            // line, for example Station then two separators then Artist - Song.
                            trackInfoTitle += lineSeparator + lineSeparator + info.getSongTitle();
                        }
                        // Builds five lines: online or offline status from status, then current
                        // and unique listeners, peak, maximum and bitrate.
                        trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + lineSeparator + getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))
                                + lineSeparator + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))
                                + lineSeparator + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))
                                + lineSeparator + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
                    }

                    // Artist, album and year are never filled here, so those sections of dialog 2
                    // stay hidden for fetched info.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2); // TrackInfo dialog
                    // The analytics label records whether the uri is other than the last one whose
                    // fetch failed.
                    Analytics.logEvent("Radio", "Show Track Info",
                        isNewTrackInfoHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Applies the shuffle mode to both this screen's playlist and the service's, then stores the
     * mode name under PLAYLIST_MODE, which getPlaylistMode reads before anything else.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null)
            playlist.shuffleMode = mode;

        if (audioService != null) {
            Playlist autoPlaylist = audioService.getPlaylist();

            if (autoPlaylist != null) {
                autoPlaylist.shuffleMode = mode;
            }
        }

        SharedPreferences prefs = getAudioPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a getPlaylistMode call right after reads the new
                // value.
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Same pattern as setPlaylistMode for the repeat mode; getSavedRepeatMode reads the stored
     * name back when a playlist is loaded or expanded.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences prefs = getAudioPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only while playing and while the service
     * plays this screen's playlist, so another screen's playback always shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isCurrentPlaylistActive();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }

            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which value; the
     * cancel listener covers back presses and taps outside.
     */
    private void showPermissionDialog(String message,
            android.content.DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create();

        dialog.show();
    }

    /**
     * Turns a cache file name into a path through the cache service and checks that the file
     * exists; a missing service or an empty name counts as absent.
     */
    private boolean isCachedFilePresent(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * False for a null uri and for the uri whose fetch last failed, so one failing stream is not
     * fetched again straight away.
     */
    private boolean isNewTrackInfoHtml(String html) {
        return html != null && !html.equals(lastBadTrackHtml);
    }

    /**
     * Explains the need and, on OK, opens the system write-settings screen for this package with
     * request code 50; onActivityResult then retries setRingtoneWithPermission with the stored
     * type and index.
     */
    private void requestWriteSettingsPermission(int type, int itemIndex) {
        pendingRingtoneType = type;
        pendingItemIndex = itemIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new android.content.DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev396765.app388447"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * Empty or null text is ignored; otherwise the shared toast gets the new text and is shown
     * again.
     */
    private void showToast(String s) {
        if (s != null && s.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * A colour of -1 means derive the primary colour from the toolbar theme; if the theme
     * attribute is missing, accentColor keeps its previous value; any other colour is used as
     * given.
     */
    private void applyToolbarColor(int accentColor) {
        if (accentColor == -1) {
            int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

            if (theme != 0) {
                Context themeContext = ThemeUtils.getThemedContext(this, theme);
                accentColor = ThemeUtils.getPrimaryColor(themeContext);
                this.accentColor = accentColor;
            }
        } else {
            this.accentColor = accentColor;
        }

        this.accentTintColor = this.accentColor;

        // The tint colour starts equal to the accent and is replaced by the theme's secondary
        // colour when the toolbar theme resolves.
        int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

        if (theme != 0) {
            Context themeContext = ThemeUtils.getThemedContext(this, theme);
            this.accentTintColor = ThemeUtils.getSecondaryColor(themeContext, this.accentColor);
        }

        // Play, pause and stop icons are tinted with SRC_IN and the title and time text coloured,
        // each skipped when its view is absent.
        ImageView imageView = (ImageView) this.findViewById(R.id.play);

        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.pause);

        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) this.findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }

        textView = (TextView) this.findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }

        imageView = (ImageView) this.findViewById(R.id.stop);

        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid item, not a live
     * stream, and telephony when the type is a ringtone; each failure shows a long toast and
     * nothing is started.
     */
    private void setRingtone(int itemIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The work is handed to SetRingtoneService with the item, playlist folder
                        // and type; its outcome comes back as a broadcast to SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev396765.app388447.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev396765.app388447.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev396765.app388447.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up lazily because onStop clears some cached views and the controls come
     * from an inflated stub.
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
     * Moves the playlist index first, then reads the item through the adapter; with no adapter or
     * no bound service it changes only the index.
     */
    private void playTrack(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }

        TrackListAdapter adapter = (TrackListAdapter) this.recyclerView.getAdapter();
        AudioItem track = adapter != null ? (AudioItem) adapter.getItem(position) : null;

        if (track != null && this.audioService != null) {
            // The service always gets this screen's playlist, so tapping a track here takes over
            // whatever the service was playing.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev396765.app388447.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing the cached title view makes updatePlaybackUi set the title from the service
            // again, since it only does so when this field is null.
            trackTitleView = null;

            // If the service is not bound yet, binding with the same play intent lets
            // onServiceConnected refresh the UI once it connects.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, this.audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Stores the text in statusText even when the view cannot be found, so it survives recreation.
     */
    private void setTrackTitle(String s) {
        statusText = s;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    /**
     * Falls back to OFF when nothing is stored; a stored name that matches no constant makes
     * valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getAudioPreferences();
        String name = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
        return name != null ? Playlist.RepeatMode.valueOf(name) : Playlist.RepeatMode.OFF;
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any type other than ringtone,
     * notification or alarm throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;

        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
            }
        } else {
            resId = R.string.alarm_sound;
        }

        return getString(resId);
    }

    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Registers a bare playlist (name, source, shuffle mode, owner, no tracks) with the manager,
     * then sends EXPAND with the array resource ids so the manager fills it and saves it to the
     * playlist file.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app388447.Radio75971.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio75971_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio75971/radio_playlist_16";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        // Repeat is OFF here, but the receiver replaces it with the saved repeat mode when
        // PLAYLIST_EXPANDED arrives.
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        // Must happen before startService so the manager finds this playlist when it handles
        // EXPAND.
        Radio75971_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio75971_track_files);
        intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio75971_track_titles);
        intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio75971_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio75971_track_types);
        intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.FILENAME", "Radio75971_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The animation is stopped by PLAYLIST_EXPANDED or by an ERROR broadcast with
        // ERROR_EXPANDING.
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and swaps the playlist afterwards, restores the saved
     * scroll position, then runs any pending auto-play.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio75971));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // Auto-play starts only when the service is stopped, or paused on a different
                // playlist; for example, a service paused on this same playlist with
                // autoPlayTrackIndex 2 is left paused.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrackIndex);
                }

                // The index is consumed even when nothing played, so a later refresh does not
                // start playback unasked.
                autoPlayTrackIndex = -1;
            } else {
                if (!pendingAutoPlay) {
                    return;
                }

                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }

            pendingAutoPlay = false;
        }
    }

    /**
     * Named preferences file holding shuffle and repeat modes, unlike getPreferences(0), which is
     * private to this activity and holds the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev396765.app388447.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Looks in order at the stored PLAYLIST_MODE, the playlist's mode, the service's mode, and
     * finally SEQUENTIAL; a stored name that matches no constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAudioPreferences();
        String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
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
     * Scrolls to the index saved by saveListPosition, or to 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(0);

        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist state
     * name and current index when a playlist exists.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences prefs = getPreferences(0);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Only acts when the time view exists, and leaves it visible whichever blink phase it was in.
     */
    private void stopTimeBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only when both exist and the service's playlist is the same playlist as this screen's;
     * most UI updates and receiver handling depend on it.
     */
    private boolean isCurrentPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before Android M no special permission is needed, so the check passes.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * Without the menu item yet, the request is remembered in startProgressWhenReady and replayed
     * by onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean waitForMenuItem;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            waitForMenuItem = false;
        } else {
            waitForMenuItem = true;
        }

        startProgressWhenReady = waitForMenuItem;
    }

    /**
     * Also drops any remembered request, so a menu created later does not start the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    private void startTimeBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * Draws the current state only when the service plays this screen's playlist; the title comes
     * from the service only when the cached title view was cleared by playTrack or onStop.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isCurrentPlaylistActive()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int playbackPosition = audioService.getPosition();
                setCurrentTimeText(playbackPosition != -1 ? TimeFormatter.format(playbackPosition) : "0:00");

                // Starts the once-a-second progress loop when the service is playing.
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Hands the playlist to the manager through its static slot before asking it to SAVE, because
     * the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app388447.Radio75971.PlaylistManager.action.SAVE", null, this,
                Radio75971_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.FILENAME", "Radio75971_playlist.json");
        Radio75971_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    // Carries the service's current track over to a newly loaded playlist and hands it to the service.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();

            if (currentPlaylist != null) {
                Playlist.prepare();

                // When the service already holds the very object in playlist, the index carry-over
                // is skipped and only the state is copied.
                if (!currentPlaylist.isSameObject((Object) playlist)) {
                    // A different playlist is left alone: the method returns without handing the
                    // new playlist to the service.
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int playlistIndex = currentPlaylist.getCurrentIndex();

                    // The old index is kept when the old playlist's item at it matches the
                    // service's current item; otherwise the item is searched for, first as an
                    // item, then by uri, for example found at index 5 in the new playlist.
                    if (playlistIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(playlistIndex), audioService.getCurrentItem())) {
                        AudioItem currentServiceTrack = audioService.getCurrentItem();

                        if (currentServiceTrack != null) {
                            playlistIndex = newPlaylist.indexOf(currentServiceTrack);

                            if (playlistIndex == -1) {
                                playlistIndex = newPlaylist.indexOfUri(currentServiceTrack.uri);
                            }
                        } else {
                            playlistIndex = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(playlistIndex)) {
                        newPlaylist.setCurrentIndex(playlistIndex);
                    }
                }

                // Copying the playback state lets the list show the new playlist as playing or
                // paused like the old one.
                newPlaylist.state = audioService.getState();
            }

            // Reached when the service had no playlist or the playlists match; the new playlist
            // always replaces the service's in those cases.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    public final void onTrackClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio75971");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: // Write Settings permission
                if (canWriteSettings()) {
                    // Retries only with both pending values set; a refused permission simply
                    // abandons the request.
                    if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
                        setRingtoneWithPermission(pendingRingtoneType, pendingItemIndex);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingItemIndex = -1;
                }

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio75971_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager is treated as having telephony; only PHONE_TYPE_NONE counts
        // as none.
        TelephonyManager tm = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);

        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Storage counts as available only in the MEDIA_MOUNTED state, so read-only or shared storage
     * fails this check.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Implement View.OnClickListener
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // Play always hands this screen's playlist to the service and starts at
                        // its current index, or 0 when there is no playlist.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int playIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.mivorio.dev396765.app388447.extra.TRACK_INDEX", playIndex);
                        intent.putExtra("com.mivorio.dev396765.app388447.extra.PLAYER_TYPE", 3);
                        startService(intent);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio75971");
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.prev:

                    // Previous and next go to the service only while it plays this playlist;
                    // otherwise they move this playlist's index and redraw the list without
                    // starting playback.
                    if (isCurrentPlaylistActive()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    break;
                case R.id.next:
                    if (isCurrentPlaylistActive()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.indicator_shuffle: {

                    // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the current
                    // effective mode and confirms with a toast.
                    if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    } else {
                        this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    }
                }
                break;

                case R.id.indicator_repeat: {
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, starting from OFF
                    // when there is no playlist.
                    Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                    switch(mode) {
                        case OFF:
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                            break;
                    }
                }
                break;
            }
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);

                // Track info is offered only when the row has an item.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone also needs telephony, matching the check in setRingtone.
            if (this.canSetRingtone && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

            if (this.canSetNotificationSound)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

            if (this.canSetAlarmSound)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

            if (this.canShare)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int pos = item.getItemId();

        if (pos == -1) {
            return super.onContextItemSelected(item);
        } else {
            boolean handled = false;
            int groupId = item.getGroupId();

            switch (groupId) {
                case 1: // Set Ringtone
                    if (canSetRingtone) {
                        // Without write-settings access the user is first sent to the settings
                        // screen; the storage check follows once that is granted.
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, pos);
                        } else {
                           requestWriteSettingsPermission(1, pos);
                        }
                    }
                    break;

                case 2: // Set Notification Sound
                    if (canSetNotificationSound) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, pos);
                        } else {
                            requestWriteSettingsPermission(2, pos);
                        }
                    }
                    break;

                case 3: // Set Alarm Sound
                    if (canSetAlarmSound) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, pos);
                        } else {
                            requestWriteSettingsPermission(3, pos);
                        }
                    }
                    break;

                case 4: // Share
                    if (canShare) {
                        Intent sendMessage = null;
                        int errorMessageId = 0;

                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(pos);

                            if (audioItem != null) {
                                String message;

                                message = buildNowPlayingText(audioItem);
                                // Falls back to a message naming the station when the built text
                                // is empty.
                                String sharedText = message.length() == 0 ? getString(R.string.listening_to, StationNameResolver.getStationName(this, themeIndex)) : message;
                                sendMessage = new Intent(android.content.Intent.ACTION_SEND);
                                sendMessage.setType("text/plain");
                                sendMessage.putExtra(android.content.Intent.EXTRA_TEXT, sharedText);
                            } else {
                                errorMessageId = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            errorMessageId = R.string.error_no_playlist;
                        }

                        if (sendMessage == null) {
                            if (errorMessageId > 0) {
                                Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            startActivity(sendMessage);
                        }
                    }

                    break;

                case 6: // Track info
                    if (playlist != null) {
                        final AudioItem item2 = playlist.getItem(pos);

                        if (item2 != null) {
                            // The fetch itself starts in onPrepareDialog(3), which reads
                            // pendingItem when the progress dialog is shown.
                            pendingItem = item2;
                            showDialog(3); // progress dialog
                        }
                    }

                    break;

                case 11: // Download
                    // The do-while(false) gives the block a break target, used to leave early when
                    // the play PendingIntent cannot be made.
                    do {
                        if (playlist != null) {
                            final AudioItem audioItem = playlist.getItem(pos);

                            if (audioItem != null) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    // Two separate request codes keep the load and play
                                    // PendingIntents from being treated by the system as the same
                                    // intent.
                                    int requestCode = RequestCodeGenerator.next();
                                    Playlist curPlaylist = this.playlist;
                                    String title = audioItem.title;
                                    // This play intent is fired after the download finishes, so it
                                    // carries everything the service needs to rebuild the playlist
                                    // and start at this row.
                                    Intent playIntent = new Intent("com.mivorio.dev396765.app388447.audio.action.PLAY",
                                            null, this, AudioService.class);
                                    playIntent.putExtra("com.mivorio.dev396765.app388447.extra.TRACK_INDEX", pos);
                                    playIntent.putExtra("com.mivorio.dev396765.app388447.extra.PLAYER_TYPE", 3);

                                    if (curPlaylist != null) {
                                        playIntent.putExtra("com.mivorio.dev396765.app388447.extra.PLAYLIST_ID", curPlaylist.id);
                                    }

                                    playIntent.putExtra("com.mivorio.dev396765.app388447.extra.PLAYLIST_MANAGER_PREFIX", Radio75971_PlaylistManager.getActionPrefix());

                                    if (title != null && !title.isEmpty()) {
                                        playIntent.putExtra("com.mivorio.dev396765.app388447.extra.TITLE", title);
                                    }

                                    Intent loadIntent = Radio75971_PlaylistManager.createLoadIntent(this, "Radio75971_playlist.json");
                                    playIntent.putExtra("com.mivorio.dev396765.app388447.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                                    final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                                    if (pendingIntent == null) {
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        break;
                                    }

                                    // With the cache service bound the download is started
                                    // directly; otherwise a DOWNLOAD intent with autoplay true
                                    // carries the same PendingIntent.
                                    if (this.audioCacheService != null) {
                                        this.audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                                    } else {
                                        Intent intent = new Intent("com.mivorio.dev396765.app388447.AudioCache.action.DOWNLOAD",
                                                null, this.getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev396765.app388447.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.mivorio.dev396765.app388447.extra.AUTOPLAY", true);
                                        intent.putExtra("com.mivorio.dev396765.app388447.extra.AUTOPLAY_INTENT", pendingIntent);
                                        this.startService(intent);
                                    }

                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                    Analytics.logEvent("Radio", "Play", "Radio75971");
                                    break;
                                }
                            }
                        }
                    } while(false);

                    break;

                case 12: // Cache
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);

                        // Caching downloads without autoplay, and only for downloadable items that
                        // are not live streams.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev396765.app388447.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev396765.app388447.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev396765.app388447.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }
                        }
                    }

                    break;

                case 13: // Cancel download
                    if (playlist != null && this.audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(pos);

                        if (audioItem != null) {
                            this.audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }

                    break;

                case 14: // Play Item
                case 15: // Play Item and remove from cache
                    this.playTrack(pos);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio75971");

                    break;

                case 16: // Pause
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only on the row currently playing in the service, and
                        // only when the service plays this playlist.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17: // Stop
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 18: // Remove from cache
                    if (audioService != null && playlist != null) {
                        // The current track is stopped before its cache priority is dropped to 0;
                        // the list is redrawn only if something changed.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                            // If it's the current track, stop it first:
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null)
                              audioCacheService.setItemPriority(playlist.getUri(pos), 0);
                            handled = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setItemPriority(playlist.getUri(pos), 0);
                            handled = true;
                        }

                        if (handled) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                case 19: // Delete from cache
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);

                        if (audioItem != null) {
                            // Deletion goes through the bound service when there is one, and
                            // otherwise through a DELETE intent to the cache service.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteCached(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev396765.app388447.AudioCache.action.DELETE",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev396765.app388447.extra.FROM_URI", audioItem.uri);
                                this.startService(intent);
                            }
                        }
                    }

                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio75971_activity_title);
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated controls keep their own ids instead of taking a
            // new one.
            musicControls.setInflatedId(-1);
            View v = musicControls.inflate();
            if (v == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Buttons are wired once here; later code finds them lazily again only when the fields are
        // null.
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
        boolean haveSavedTrackInfo = false;

        if (themeIndex == -1) {
            themeIndex = StationNameResolver.getStationIndex(this);
        }

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadTrackHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending fetch counts like a showing dialog when choosing the playlist's max
            // age below.
            haveSavedTrackInfo = pendingItem != null;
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

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();

        if (intent != null) {
            this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.pendingAutoPlay = false;

        if (!Radio75971_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio75971_track_types, R.array.Radio75971_track_files);

            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Max age is 0 when track info must be restored, and otherwise 86400000 ms, that
                // is 24 hours.
                this.loadPlaylistIfStale(this.showingTrackInfo || haveSavedTrackInfo ? 0L : 86400000L);
            } else {
                // A playlist that needs no expansion is built in place from the four array
                // resources and shown immediately.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio75971/radio_playlist_16";

                expander = expander.withResources(this, R.array.Radio75971_track_files,
                        R.array.Radio75971_track_titles, R.array.Radio75971_track_descriptions,
                        R.array.Radio75971_track_types);

                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = this.getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = this.getClass().getName();
                this.playlist = expander.build();

                refreshPlaylistView();
            }
        } else {
            // When the manager is busy, the flags come from saved state if there is any, and are
            // recomputed only on a fresh start.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio75971_track_types, R.array.Radio75971_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            // If the manager is expanding, the refresh animation resumes so the user sees the work
            // in progress.
            if (Radio75971_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        final LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 makes the colours come from the toolbar theme until onToolbarSwatchReady supplies
        // real ones.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case 2: // Individual track info dialog
                this.trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                final AlertDialog dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Both closing paths clear showingTrackInfo so a recreated
                                // activity does not reopen the dialog.
                                Radio75971.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Radio75971.this.showingTrackInfo = false;
                            }
                        })
                        .create();

                return dialog;

            case 3: // Progress dialog while track info is loading
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch and removes the dialog so the next request
                        // builds it again; with no task running, the cancel does nothing more.
                        if(Radio75971.this.trackInfoTask != null) {
                            Radio75971.this.trackInfoTask.cancel(true);
                            Radio75971.this.trackInfoTask = null;
                            Radio75971.this.pendingItem = null;
                            Radio75971.this.removeDialog(3);
                        }
                    }
                });

                return progressDialog;
        }

        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = this.getMenuInflater();
        mi.inflate(R.menu.radio_list_options_menu, menu);

        if(this.showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if(this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);

            // Replays a refresh animation that was requested before this menu item existed.
            if(this.startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(mi, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);
    }

    @Override
    public void onDestroy() {
        // The fetch is cancelled so its result does not arrive for a destroyed activity.
        if(this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.RepeatMode repeatMode;
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.share: // Share what's currently playing
            {
                String message = "";

                // Prefers the service's now-playing text, unless it is the no_track placeholder,
                // and appends the uri of a web link.
                if(this.audioService != null && this.audioService.hasCurrentTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();

                    if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        message = this.getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem audioItem = this.audioService.getCurrentItem();

                    if(audioItem != null && audioItem.isWebLink()) {
                        if(message.length() > 0) {
                            message += " ";
                        }

                        message += audioItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    message = buildNowPlayingText(this.playlist.getCurrentItem());
                }

                String sharedText = message.length() == 0 ? getString(R.string.listening_to, StationNameResolver.getStationName(this, themeIndex)) : message;
                Intent sendMessage = new Intent(android.content.Intent.ACTION_SEND);
                sendMessage.setType("text/plain");
                sendMessage.putExtra(android.content.Intent.EXTRA_TEXT, sharedText);
                startActivity(sendMessage);

                handled = true;
                break;
            }

            case R.id.shuffle_mode_on: // Shuffle list
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if(this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }

                break;

            case R.id.repeat_mode_single:
                if(this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }

                break;

            case R.id.repeat_mode_all:
                if(this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                if(this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;

            case R.id.refresh: // Reload the playlist
                // The list position is saved first because expanding replaces the playlist and
                // refreshPlaylistView restores this saved position.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio75971");
                Analytics.logEvent("Radio", "Refresh", null);
                handled = true;
                break;
        }
        
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Saving here keeps the scroll position for restoreListPosition after a refresh or a new
        // launch.
        super.onPause();
        saveListPosition();
        retaining = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch(id) {
            case 2: // Individual track info dialog
                if(this.showingTrackInfo && this.trackInfoView != null) {
                    TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);

                    if(textView != null) {
                        // A missing title shows the track_has_no_title string.
                        String titleText = trackInfoTitle == null || trackInfoTitle.length() <= 0 ?
                                this.getString(R.string.track_has_no_title) : trackInfoTitle;
                        textView.setText(titleText);
                    }

                    View labelView = this.trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = this.trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);

                    // Each section of heading, divider line and text is hidden together when its
                    // text is empty, and shown together otherwise.
                    if(this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {

                        if (labelView != null) labelView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    } else {
                        if (labelView != null) labelView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);

                        if (textView != null) {
                            textView.setText(this.trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    labelView = this.trackInfoView.findViewById(R.id.album_heading);
                    lineView = this.trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);

                    if(this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {

                        if (labelView != null) labelView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    } else {
                        if (labelView != null) labelView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);

                        if (textView != null) {
                            textView.setText(this.trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    labelView = this.trackInfoView.findViewById(R.id.year_heading);
                    lineView = this.trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);

                    if(this.trackInfoYear == null || trackInfoYear.length() <= 0) {

                        if (labelView != null) labelView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    } else {
                        if (labelView != null) labelView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);

                        if (textView != null) {
                            textView.setText(this.trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    labelView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);

                    if(this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {

                        if (labelView != null) labelView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    } else {
                        if (labelView != null) labelView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);

                        if (textView != null) {
                            textView.setText(this.trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    labelView = this.trackInfoView.findViewById(R.id.description_heading);
                    lineView = this.trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);

                    if(this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {

                        if (labelView != null) labelView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    } else {
                        if (labelView != null) labelView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);

                        if (textView != null) {
                            textView.setText(this.trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog has laid out
                                // its content; scrolling earlier would have nothing to scroll.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, Radio75971.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }

                break;
            case 3: // Get track info dialog
                final AudioItem item = this.pendingItem;

                // No item is selected, so the progress dialog is closed with an error toast.
                if (item == null) {
                    if (this.handler != null) {
                        this.handler.post(new DismissDialogToastRunnable(this));
                    }

                    Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                } else {
                    // Live streams use RemoteTrackInfoTask with a listener that records failures;
                    // a stream that failed last time gets empty info at once.
                    if (item.type.isLiveStream()) {
                        if (this.isNewTrackInfoHtml(item.uri)) {
                            this.pendingItem = item;
                            // A failed fetch records this uri as the last failure.
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(new TrackInfoDownloadListener(this, item));
                            Radio75971.this.trackInfoTask = task;
                            task.execute(new String[] { item.uri });
                        } else {
                            showTrackInfo(item, TrackInfo.empty());
                        }

                        break;
                    }

                    this.pendingItem = item;
                    // Non-stream items report through the metadata callback, read from an asset
                    // descriptor for assets and through HtmlFetchTask for everything else.
                    MetadataCallback listener = new MetadataLoadedCallback(this, item);

                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        Radio75971.this.trackInfoTask = task;

                        try {
                            String uri = item.uri;
                            String folder = Radio75971.this.playlist != null ? Radio75971.this.playlist.folder : null;

                            // Assets inside a playlist folder are opened by joined path, for
                            // example folder music and uri a.mp3 give music/a.mp3.
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }

                            AssetFileDescriptor pfd = Radio75971.this.getAssets().openFd(uri);
                            task.execute(new AssetFileDescriptor[] { pfd });
                        } catch (IOException e) {
                            // A missing asset clears the pending state and shows the item's own
                            // info instead of leaving a task running.
                            e.printStackTrace();
                            Radio75971.this.trackInfoTask = null;
                            Radio75971.this.pendingItem = null;

                            if (Radio75971.this.handler != null) {
                                Radio75971.this.handler.post(new TrackInfoErrorRunnable(this, item));
                            }
                        }
                    } else {
                        HtmlFetchTask task = new HtmlFetchTask(listener);
                        Radio75971.this.trackInfoTask = task;
                        task.execute(new String[] { item.uri });
                    }
                }

                break;
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean handled = super.onPrepareOptionsMenu(menu);
        return handled;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the action types passed to requestPermissions; a denied or
        // empty result does nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Pending values are cleared for every request code, including ones handled by the
        // superclass.
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if(this.playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio75971_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000L);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this instance is being kept across a configuration change; onPause clears the
        // mark.
        this.retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if(this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastBadTrackHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        if(this.showingTrackInfo) {
            if(this.trackInfoView != null) {
                View scrollView = this.trackInfoView.findViewById(R.id.scrollview);

                if(scrollView != null) {
                    this.trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
                }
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
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerMode(this);

        if(!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            // The bind intent's START action and player-type extra reach onBind; binding with
            // BIND_AUTO_CREATE creates the service if it is not running.
            Intent startIntent = new Intent("com.mivorio.dev396765.app388447.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev396765.app388447.extra.PLAYER_TYPE", 3);
            this.bindService(startIntent, this.audioServiceConnection, BIND_AUTO_CREATE);
            this.bindService(new Intent(this, AudioCacheService.class), this.audioCacheConnection, BIND_AUTO_CREATE);
        }

        IntentFilter filter;

        // Each receiver is created and registered only when its field is null, and onStop nulls
        // the fields, so each start registers a new set exactly once.
        if (this.audioServiceReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev396765.app388447.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev396765.app388447.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev396765.app388447.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev396765.app388447.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev396765.app388447.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioServiceReceiver = new AudioServiceReceiver();

            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev396765.app388447.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev396765.app388447.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();

            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if(this.playlistManagerReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev396765.app388447.Radio75971.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev396765.app388447.Radio75971.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev396765.app388447.Radio75971.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev396765.app388447.Radio75971.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev396765.app388447.Radio75971.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();

            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        // Update UI
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (titleBlinker != null) {
            titleBlinker.stop();
        }

        // Save the playlist unless the playlist manager is already saving or expanding it.
        if (this.playlistExpandable && !Radio75971_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Unbinding only when bound avoids the IllegalArgumentException that unbindService throws
        // for a connection that is not bound.
        if (this.serviceBound) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }

        if (this.audioCacheBound) {
            this.unbindService(this.audioCacheConnection);
            this.audioCacheBound = false;
        }

        if(this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if(this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // These views are looked up again when next needed, and a null title view lets
        // updatePlaybackUi set the title from the service.
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if(color != -1) {
            this.toolbarColor = color;
            LinearLayout layout = (LinearLayout) this.findViewById(R.id.music_controls);

            if(layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Runs off the main thread through AsyncTask, reading the activity's playlist and services
     * directly; it returns whether any cache entry changed so onPostExecute can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio75971 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean changed = false;

            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                // Pinned or downloaded items are kept as cached only while their file exists. Any
                // other case clears the flag or resets the state.
                boolean connected = NetworkState.isConnected();

                if (this.activity.audioService != null) {
                    boolean isCurrentPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When the service plays another playlist, an empty item stands in for its
                    // current track, so no row here matches it.
                    AudioItem currentTrack = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    changed = false;

                    // The loop checks isCancelled so cancelling in onStop ends the work between
                    // items.
                    for (int index = 0; index < count && !this.isCancelled(); ++index) {
                        AudioItem audioItem = this.activity.playlist.getItem(index);

                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean sameAsCurrent = audioItem.isSameItem(currentTrack);

                            if (this.activity.audioCacheService.isComplete(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);

                                // Pinned items lose their flag when their file is gone; downloaded
                                // items get the flag when their file exists and drop back to NONE
                                // when it does not.
                                if (cacheItem.pinned) {
                                    if (!this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // With the network connected, a queued item is downloaded if it is
                                // downloadable and not a live stream.
                                if (connected && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        this.activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !sameAsCurrent)) {
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track is marked STREAMING or PLAYING while playing and
                            // PAUSED while paused; in any other state it is left as it was.
                            if (isCurrentPlaylist && sameAsCurrent) {
                                CacheItem.CacheState newState;

                                if (this.activity.audioService.isPlaying()) {
                                    newState = this.activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }

                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                this.activity.audioCacheService.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the pinned and downloaded file checks
                    // run, with no playback states.
                    changed = false;
                    int count = this.activity.playlist.size();

                    for(int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);

                        // Clear cache flags:
                        if (audioItem != null) {
                            String uri = audioItem.uri;

                            if (this.activity.audioCacheService.isComplete(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);

                                if (cacheItem.pinned) {
                                    boolean complete = this.activity.isCachedFilePresent(cacheItem.fileName);

                                    if (!complete) {
                                        this.activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                        continue;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean complete = this.activity.isCachedFilePresent(cacheItem.fileName);

                                        if (complete) {
                                            this.activity.audioCacheService.setItemFlag(uri, true);
                                        } else {
                                            this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }

                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.audioCacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object newState) {
            boolean cacheChanged = (Boolean) newState;

            if (!this.isCancelled() && cacheChanged && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }

        }
    }

    /**
     * Every broadcast is ignored unless the service plays this screen's playlist, so another
     * screen's playback does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if(!isCurrentPlaylistActive()) {
                return;
            }

            if("com.mivorio.dev396765.app388447.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev396765.app388447.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app388447.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState constant name; any other value makes
                // valueOf throw.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateString);

                switch (newState) {
                    // Preparing shows the new title, the pause button and a zeroed time while the
                    // track loads.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopTimeBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();

                        // Stopping blanks the title unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;

                    default:
                        break;
                }

                // The list is redrawn after every state change so the rows can show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();

                return;
            }

            if("com.mivorio.dev396765.app388447.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing seek position extra is read as 0.
                    int seekPos = intent.getIntExtra("com.mivorio.dev396765.app388447.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                } else {
                    int seekPos = intent.getIntExtra("com.mivorio.dev396765.app388447.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }

                return;
            }

            if("com.mivorio.dev396765.app388447.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String titleText = intent.getStringExtra("com.mivorio.dev396765.app388447.extra.NOW_PLAYING_TEXT");

                // Empty text is shown as no_track; while the service is stopped, a non-empty text
                // becomes blank unless the title already shows no_track.
                if (titleText == null || titleText.length() == 0) {
                    titleText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            titleText = "";
                        }
                    }
                }

                setTrackTitle(titleText);
                return;
            }

            if("com.mivorio.dev396765.app388447.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }

            // The service's error message replaces the title; a null message leaves the title as
            // it was.
            if("com.mivorio.dev396765.app388447.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.mivorio.dev396765.app388447.extra.ERROR_MESSAGE");

                if (errorText != null) {
                    setTrackTitle(errorText);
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
     * Applies the manager's results: loaded or expanded playlists replace this screen's playlist,
     * a failed load leads to an expansion, and an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean startPlayback;

            if("com.mivorio.dev396765.app388447.Radio75971.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced: the service takes the new playlist only if
                // it had none or was playing the old one.
                startPlayback = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode mode = getPlaylistMode();
                Playlist latestPlaylist = Radio75971_PlaylistManager.getLoadedPlaylist();

                if (latestPlaylist != null) {
                    playlist = latestPlaylist;
                    // A loaded playlist always has the saved repeat mode and the screen's shuffle
                    // mode, whatever was saved in the file.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // The loaded playlist is written back right away, carrying the modes just
                    // applied.
                    savePlaylist();

                    if (startPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Update UI
                    updatePlaybackUi();

                    // Start blinker
                    if (audioService != null && isCurrentPlaylistActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }

                return;
            }

            if("com.mivorio.dev396765.app388447.Radio75971.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }

            if("com.mivorio.dev396765.app388447.Radio75971.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, without the save, since expandPlaylist already asked
                // the manager to save after expanding.
                startPlayback = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode mode = getPlaylistMode();
                Playlist latestPlaylist = Radio75971_PlaylistManager.getLoadedPlaylist();

                if (latestPlaylist != null) {
                    playlist = latestPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    if (startPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
                return;
            }

            if("com.mivorio.dev396765.app388447.Radio75971.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }

            if("com.mivorio.dev396765.app388447.Radio75971.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.STATUS");

                if(statusString != null) {
                    // The STATUS extra must hold a PlaylistStatus constant name; only
                    // ERROR_EXPANDING changes anything here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if(!"com.mivorio.dev396765.app388447.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev396765.app388447.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Connects a remote stream fetch to this activity: a result goes to showTrackInfo, and error
     * codes -1 and -3 record the url as the last failed one.
     */
    static final class TrackInfoDownloadListener implements Downloader.DownloadListener {
        final Radio75971 owner;
        final AudioItem track;

        TrackInfoDownloadListener(final Radio75971 owner,
                final AudioItem track) {
            this.owner = owner;
            this.track = track;
        }

        @Override
        public final void onTrackInfo(final TrackInfo trackInfo) {
            owner.showTrackInfo(track, trackInfo);
        }

        @Override
        public final void onError(final String errorUrl, final int errorCode) {
            if ((errorCode == -3)
                    || (errorCode == -1)) {
                owner.lastBadTrackHtml = errorUrl;
            }
        }
    }

    /**
     * Handles an asset that cannot be opened: it closes the progress dialog, clears the fetch and
     * opens dialog 2 with only the item's own title and description.
     */
    static final class TrackInfoErrorRunnable implements Runnable {
        final Radio75971 owner;
        final AudioItem track;
        TrackInfoErrorRunnable(final Radio75971 owner, final AudioItem track) {
            this.owner=owner;
            this.track=track;
        }
        @Override
        public final void run() {
            owner.removeDialog(3);
            owner.pendingItem = null;
            owner.trackInfoTask = null;
            owner.trackInfoTitle = track.title;
                owner.trackInfoArtist="";
                owner.trackInfoAlbum="";
                owner.trackInfoYear="";
            owner.trackInfoShoutcast="";
            owner.trackInfoDescription=track.description;
            owner.trackInfoScrollY = 0;
            owner.showingTrackInfo = true;
            owner.showDialog(2);
            Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
        }
    }
}
