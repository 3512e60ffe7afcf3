/*
 * Drives a radio station screen: a RecyclerView of playlist tracks, play, pause and stop controls,
 * a current-time label and a per-track context menu, all acting through a bound AudioService and
 * AudioCacheService. onStart binds both services and registers three local receivers, and onStop
 * undoes both. The playlist is either built from string-array resources in onCreate or delivered
 * by Radio91747_PlaylistManager broadcasts, which replace the playlist field, reconcile it with
 * the service's copy and refresh the adapter. Service broadcasts update the controls only while
 * the service plays this screen's playlist, and shuffle and repeat choices persist in shared
 * preferences.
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
 * Serves as the click listener for the control buttons and as both the track click listener and
 * the context-menu listener of TrackListAdapter. updateAdapter passes this activity in all three
 * roles when it first creates the adapter. Context-menu item ids carry the row position and group
 * ids select the action, and onContextItemSelected decodes both.
 */
public class Radio91747 extends MivorioActivity
        implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.ContextMenuListener {

    private static boolean firstStart = true;

    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * keyed "material" can be reached.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Index of the station name. -1 means not yet resolved, and onCreate fills it from
     * StationNameResolver so the share actions can fall back to the station name when no track
     * text is available.
     */
    int appNameId = -1;

    /**
     * Ringtone request waiting on a permission step: the request code (1 ringtone, 2 notification,
     * 3 alarm) and the row position. Both hold -1 when nothing is pending. Each permission
     * outcome, whether granted, denied or cancelled, puts them back to -1 so a later result does
     * not act on an old row.
     */
    private int pendingRequestCode = -1;
    private int pendingItemPosition = -1;
    /**
     * Refreshed from PodcastPreferences each time onStart runs.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;

    /**
     * One Toast reused by showToast, so each new message updates the same toast object instead of
     * creating another one.
     */
    private Toast toast = null;

    /**
     * Tint for the play, pause and stop icons and for the title and time text. applyToolbarColor
     * recomputes it at the end of onCreate. The starting value remains only if no contrast colour
     * is given and the toolbar theme attribute does not resolve. darkAccentColor is derived from
     * it in the same method.
     */
    private int accentColor = 0xDFFFFFFF;
    private int darkAccentColor = 0xDFFFFFFF;

    /**
     * serviceBound tracks the audio connection, and bindRequested stops onStart and playTrackAt
     * from binding again while a bind is pending. onStop clears both after unbinding, so the next
     * onStart binds afresh.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * These flags decide which context-menu entries onCreateTrackContextMenu adds, and
     * onContextItemSelected checks them again. Nothing in this class assigns them after
     * initialization, so besides track info only the share entry is offered.
     */
    private boolean ringtoneAllowed = false;

    private boolean notificationAllowed = false;

    private boolean alarmAllowed = false;

    private boolean shareAllowed = true;

    /**
     * Decides in onCreateOptionsMenu whether the toolbar share item is pinned as an action or
     * removed.
     */
    private boolean shareActionAllowed = true;

    /**
     * Next visibility the blinker applies to the time label. It starts false, so the first tick
     * hides the label and later ticks alternate between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the activity, which is the main thread. showTrackInfo and the track-info error
     * paths post their dialog work through it.
     */
    private final Handler handler = new Handler();

    /**
     * Reconciles cache entries with files on disk. It is created when the cache service connects
     * and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private Playlist playlist;
    private TrackInfoTask cacheLoadTask;
    private SeekBar seekBar;

    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Set from the binder in audioConnection and cleared only in onDestroy. A disconnect or onStop
     * unbind leaves it set, so code guards on null rather than on serviceBound.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * True between the cache service connecting and onStop unbinding it, and onStop unbinds only
     * when it is set.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It survives
     * recreation through the saved state and is compared with the no_track string to decide
     * whether a stop should blank the title.
     */
    private String statusText;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Auto-play requests. autoPlayIndex comes from the launching intent's "AutoPlayTrack" extra,
     * and autoPlayFirst would start row 0. Whichever of updateAdapter and the service connection
     * first has both a playlist and a service consumes them, and both are cleared afterwards so
     * the request runs at most once.
     */
    private boolean autoPlayFirst;
    private int autoPlayIndex = -1;
    /**
     * True when the playlist is managed by Radio91747_PlaylistManager, which loads it from
     * Radio91747_playlist.json and refreshes it by expansion, rather than built in place from
     * resources. It gates saving in onStop and reloading in onRestart, and it is kept in the saved
     * state.
     */
    private boolean playlistExpandable;

    /**
     * Track-info dialog state. setTrackInfo fills the text fields, onPrepareDialog renders them
     * into dialog 2, and onSaveInstanceState and onCreate carry them across recreation.
     * trackInfoItem is the item whose info is being fetched and trackInfoTask is the running
     * fetch, which the progress dialog's cancel listener and onDestroy cancel.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    TrackInfoLoader trackInfoTask;
    /**
     * Written by TrackInfoDownloadListener.onError and read by isNewBadHtml. It is volatile so a
     * value written from a callback on any thread is seen by later reads.
     */
    volatile String lastBadHtml;
    int trackInfoScrollY;
    private View trackInfoView;
    private MenuItem refreshMenuItem;

    /**
     * Set when a refresh spinner was requested before the options menu existed.
     * onCreateOptionsMenu starts the spinner when it sees this flag, and the flag is saved across
     * recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; it is true only when the playlist is
     * managed.
     */
    private boolean refreshActionNeeded;

    private boolean retainingInstance;

    private int swatchColor;

    private int displayRotation = -1;

    /**
     * Receives the AudioService binder. On connect it adopts or seeds the service's playlist and
     * then runs any pending auto-play request.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Requires the binder to be a ServiceBinder. If the reference it yields is null, the
            // later null checks skip everything except the flag updates.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlaybackControls();

            // After a rebind to a service left paused on this playlist, the time label starts
            // blinking again to show the pause.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Playlist handoff. If the service already holds a non-empty playlist with the same
            // identity, this screen switches to the service's instance so its current index and
            // state are shown. If the service holds nothing, it receives this screen's list. A
            // non-empty service playlist with another identity is left as it is.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // A specific auto-play row takes precedence. The return skips the autoPlayFirst
                // check, and both flags are cleared so neither fires again.
                if (autoPlayIndex >= 0) {
                    playTrackAt(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayFirst = false;
                    return;
                }

                if (autoPlayFirst) {
                    playTrackAt(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Receives the AudioCacheService binder, points it at the cache files and starts the
     * reconciliation task.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.preloadFile("Radio91747_cache.dat");
            // The task reads everything through its activity field, so the field is set before
            // execute. onStop cancels the task and drops it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio91747.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheLoadTask = null;
        }
    };

    // toggles the current time text while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Does nothing until setCurrentTimeText has looked up and cached the label.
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

    /**
     * Refreshes the seek bar and time label from the service position once a second. It reposts
     * itself only while the service reports playing, so the loop ends by itself on pause or stop,
     * and updatePlaybackControls schedules it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    // A position of -1 means there is no position, so the label falls back to
                    // 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }

                    return;
                }

                // Without a seek bar only the label is updated, and the next tick is posted on the
                // label instead.
                int position = audioService.getPosition();

                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    public Radio91747() {
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio91747_activity_title);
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
     * Builds the share text for one item as listening_to wrapped around the title, its details
     * and, for web links, the URI. Details list artist, album and year in that order, comma
     * separated, skipping empty ones, and the parentheses appear only when at least one is
     * present. Example: title Song, artist A, no album, year 1999 gives "Song (A, 1999)", and year
     * 2001 alone gives "Song (2001)". An empty title falls back to the URI, and a null item gives
     * an empty string that is still wrapped in listening_to.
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
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;

                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }

                    title = details + ")";
                }

                // For web links the title is followed by a space and the item's URI.
                text = item.isWebLink() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;

                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Entry point for setting a row's audio as ringtone (request 1), notification sound (2) or
     * alarm sound (3) once external storage can be written. Without WRITE_EXTERNAL_STORAGE it
     * either shows a rationale dialog or asks directly, and it finishes later in
     * onRequestPermissionsResult using the pending row saved here. With the permission it sets the
     * sound at once and clears the pending fields.
     */
    private void setRingtoneAfterPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingItemPosition = position;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            // A rationale is due. The OK button requests the permission with the stored code,
            // while Cancel, any other button and dismissal forget the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio91747.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemPosition = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemPosition = -1;
                            }
                        });
                return;
            }

            // The permission request reuses the ringtone request code, which lets
            // onRequestPermissionsResult tell the three sound types apart.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    requestCode);
            return;
        }

        // Request codes map to the ringtone types that setAsRingtone and getRingtoneTypeName use:
        // 1 to 1, 2 to 2 and 3 to 4. Any other code sets nothing.
        switch (requestCode) {
            case 1:
                setAsRingtone(position, 1);
                break;
            case 2:
                setAsRingtone(position, 2);
                break;
            case 3:
                setAsRingtone(position, 4);
                break;
            default:
                break;
        }

        pendingRequestCode = -1;
        pendingItemPosition = -1;
    }

    /**
     * Asks the playlist manager service to load Radio91747_playlist.json, passing maxAge as the
     * maximum age in milliseconds. The outcome comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, and the latter makes PlaylistManagerReceiver rebuild the list
     * through refreshPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev396765.app388447.Radio91747.PlaylistManager.action.LOAD", null, this,
                Radio91747_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.FILENAME", "Radio91747_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Completion path of a track-info fetch. It first clears the task and the item, so the
     * progress dialog's cancel listener has nothing left to cancel and the saved state no longer
     * records a fetch in progress. It then does the dialog work on the handler: it removes
     * progress dialog 3, fills the info fields, resets the scroll offset and shows dialog 2.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    Analytics.logEvent("Radio", "Show Track Info",
                            isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Applies the mode to this screen's playlist and to the service's playlist, which may be a
     * different object. It then stores the enum name under PLAYLIST_MODE so getPlaylistMode can
     * restore it with valueOf, and commit writes synchronously. The toast appears only for a
     * non-empty message, so the menu entries, which pass null, change the mode silently.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences preferences = getAudioPreferences();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setShuffleMode, except that the service is updated through its setRepeatMode
     * method. The stored REPEAT_MODE name is what getSavedRepeatMode applies to every loaded or
     * expanded playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences preferences = getAudioPreferences();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Turns a fetch result into dialog fields. TrackInfo.empty() is compared by reference, so only
     * that shared instance or null counts as no data. With data, the title becomes the item title,
     * a blank line and the song title when there is one. The stream block lists online status,
     * current and unique listeners, peak, maximum and bitrate on five lines. Artist, album and
     * year are always blanked here, so onPrepareDialog hides those sections.
     */
    private void setTrackInfo(AudioItem item, TrackInfo info) {
        String shoutcast;

        if (info != null && info != TrackInfo.empty()) {
            String separator = System.getProperty("line.separator");

            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + separator + separator + info.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument. The
     * cancel listener covers the dialog being cancelled without a button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows the pause button only when playback is running and the service's playlist is this
     * screen's; otherwise the play button shows. Example: with the service playing another
     * station, playing is true but showPause is false, so play stays visible. Both buttons are
     * looked up lazily and cached.
     */
    private void setPlayPauseVisible(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();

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
     * False when the cache service is not bound or the name is null or empty. Otherwise it checks
     * for a file at the path the cache service reports.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * True when url is non-null and differs from the last value recorded by
     * TrackInfoDownloadListener.onError. onPrepareDialog uses it to decide whether to fetch a live
     * stream's info again.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Stores the pending ringtone request and, if the user agrees, opens the system write-settings
     * screen for this package with request code 50. onActivityResult matches that code, checks the
     * permission again and resumes the pending request. Declining or cancelling clears it.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingItemPosition = position;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.mivorio.dev396765.app388447"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemPosition = -1;
                    }
                });
    }

    // hands the newly loaded playlist to the service, keeping the track that is currently playing
    private void syncServicePlaylist(Playlist itemList) {
        // The handoff happens only while the service is known and there is a list to give it.
        if (audioService != null && itemList != null) {
            Playlist audioList = audioService.getPlaylist();

            if (audioList != null) {
                Playlist.prepare();

                // Callers assign the new list to playlist first, so this branch runs when the
                // service still holds a different object. A service list with another identity
                // stops the sync entirely and leaves the service untouched.
                if (!audioList.isSameObject((Object) playlist)) {
                    if (!audioList.isSamePlaylist(itemList)) {
                        return;
                    }

                    // The service's current position is kept unless its index is -1 or no longer
                    // points at the item the service is playing. In that case the playing item is
                    // searched in the new list, first by equality and then by URI. Example: the
                    // playing item now sits at row 5 of the new list, so playIndex becomes 5. An
                    // item found nowhere leaves -1, and the new list's index is not changed.
                    int playIndex = audioList.getCurrentIndex();

                    if (playIndex == -1 || !AudioItem.areSame(audioList.getItem(playIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();

                        if (serviceItem != null) {
                            playIndex = itemList.indexOf(serviceItem);

                            if (playIndex == -1) {
                                playIndex = itemList.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            playIndex = -1;
                        }
                    }

                    if (itemList.isValidIndex(playIndex)) {
                        itemList.setCurrentIndex(playIndex);
                    }
                }

                // The new list inherits the service's playback state so the rows can show it.
                itemList.state = audioService.getState();
            }

            // Also reached when the service had no playlist, in which case the new list is handed
            // over as it is.
            audioService.setPlaylist(itemList);
            audioService.playerType = 3;
        }
    }

    /**
     * Ignores null or empty messages. The toast is created once with empty text and reused
     * afterwards.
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

    /**
     * Recomputes the accent colours and tints the controls. A color of -1 means taking the primary
     * colour of the theme named by the toolbar_theme attribute, and any other value is used
     * directly. The darker variant comes from the same theme's secondary colour, with accentColor
     * passed as the second argument; when the attribute does not resolve, it equals accentColor.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

            if (themeId != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            accentColor = color;
        }

        darkAccentColor = accentColor;

        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

        if (themeId != 0) {
            darkAccentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), accentColor);
        }

        // SRC_IN keeps each icon's shape and alpha but paints it entirely in the accent colour.
        ImageView play = (ImageView) findViewById(R.id.play);

        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);

        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);

        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);

        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }

        ImageView stop = (ImageView) findViewById(R.id.stop);

        if (stop != null) {
            stop.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in order, and each failure shows a long toast and returns: storage mounted, a
     * playlist present, a valid row, not a live stream, and, for ringtones only, a device with
     * telephony. The request then goes to SetRingtoneService with the item, the playlist folder
     * and the type, and its result arrives as a RINGTONE_SET or ERROR broadcast.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item;

        if (playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
        } else {
            item = null;
        }

        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasTelephony() && ringtoneType == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev396765.app388447.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev396765.app388447.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev396765.app388447.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Looks up the time label on first use and caches it. The blinker, progressUpdater and
     * stopBlinking all rely on that cached view.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Makes position the playlist's current row. When the adapter has an item there and the
     * service is known, it hands the playlist to the service and sends the play intent with
     * TRACK_INDEX. It needs recyclerView, so it can only run after onCreate.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();

        if ((adapter != null ? (AudioItem) adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev396765.app388447.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing the cached title view makes the next updatePlaybackControls reload the
            // title from the service.
            trackTitleView = null;

            // If the service is not bound, the same intent is used to bind, and the connection
            // callback refreshes the controls instead.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updatePlaybackControls();
        }
    }

    /**
     * Records the text in statusText before touching the view, so it is saved and restored even
     * while the view is missing.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Maps ringtone types 1, 2 and 4 to display names. Request code 3 is not a valid type here, so
     * callers pass 4 for alarms. Any other value throws IllegalArgumentException, for example
     * "Invalid type: 3".
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;

        switch (ringtoneType) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }

        return getString(resId);
    }

    /**
     * Lower-cases the category, giving "radio_event".
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the string-array resources. A skeleton playlist with the saved
     * shuffle mode, repeat off and this class as owner is set on the manager before the EXPAND
     * intent names the four resource arrays, the file to save and SAVE_AFTER_EXPANDING. The
     * spinner runs until a PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status stops it.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app388447.Radio91747.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio91747_PlaylistManager.class);

        Playlist.PlaylistExpander exp = new Playlist.PlaylistExpander(this);
        exp.name = "Radio91747/radio_playlist_21";
        exp.source = Playlist.PlaylistSource.AUTOMATIC;
        exp.shuffleMode = getPlaylistMode();
        exp.repeatMode = Playlist.RepeatMode.OFF;
        exp.ownerClassName = getClass().getName();
        Radio91747_PlaylistManager.setPlaylist(exp.build());

        intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio91747_track_files);
        intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio91747_track_titles);
        intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio91747_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio91747_track_types);
        intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.FILENAME", "Radio91747_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshSpinner();
    }

    /**
     * Shows the current playlist: creates the adapter on first use and otherwise swaps in the new
     * playlist, then scrolls to the saved row. Pending auto-play runs only once a service is
     * known, and only when the service is stopped or paused on a different playlist, so playback
     * of this list is not restarted. Example: with the service paused on this same list and
     * autoPlayIndex 4, nothing starts, but the index is still cleared.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio91747));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());

                // && binds tighter than ||, so this reads as stopped, or paused on another
                // playlist.
                if (audioService.isStopped() || audioService.isPaused() && !isCurrent) {
                    playTrackAt(autoPlayIndex);
                }

                autoPlayIndex = -1;
            } else {
                if (!autoPlayFirst) {
                    return;
                }

                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !isCurrent) {
                    playTrackAt(0);
                }
            }

            autoPlayFirst = false;
        }
    }

    /**
     * Audio preferences file holding PLAYLIST_MODE and REPEAT_MODE. The list position lives
     * separately, in the activity's own getPreferences file.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev396765.app388447.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A saved PLAYLIST_MODE wins. Without one, the mode comes from this screen's playlist, then
     * from the service, then defaults to SEQUENTIAL. valueOf throws IllegalArgumentException if
     * the stored name matches no constant.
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
     * Returns the saved REPEAT_MODE, or OFF when none is stored. As in getPlaylistMode, an unknown
     * stored name makes valueOf throw.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getAudioPreferences();
        String name = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
        return name != null ? Playlist.RepeatMode.valueOf(name) : Playlist.RepeatMode.OFF;
    }

    /**
     * getPreferences(0) opens the activity's private preferences file. With no saved index the
     * list scrolls to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(0);

        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row, together with the playlist's state name and current
     * index. When no row is fully visible the layout manager reports -1, and 0 is stored instead.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (position == -1) {
                position = 0;
            }

            SharedPreferences preferences = getPreferences(0);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt("listIndex", position);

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
     * Also forces the label back to visible, because the blinker may have stopped while the label
     * was hidden.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Central guard used by the receivers and the controls: true only when both references exist
     * and the service's playlist has the same identity as this screen's.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before Android M, writing system settings is not a runtime permission, so this returns true
     * there.
     */
    private boolean canWriteSystemSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * A missing TelephonyManager is treated as telephony being present. Only PHONE_TYPE_NONE
     * counts as a device without calls.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view. Before the options menu exists, the request is
     * remembered in startProgressWhenReady, which onCreateOptionsMenu consumes.
     */
    private void startRefreshSpinner() {
        boolean pending;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            // the menu is not created yet, start once it is
            pending = true;
        }

        startProgressWhenReady = pending;
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Refreshes the bottom controls, but only while the service is playing this screen's playlist.
     * The title is reloaded only when trackTitleView has been cleared, which playTrackAt and
     * onStop do. While playing, the first progress tick is scheduled a second later, and
     * progressUpdater keeps itself going from there.
     */
    private void updatePlaybackControls() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            setPlayPauseVisible(audioService.isPlaying());
        }
    }

    /**
     * The playlist is set on the manager before the SAVE intent naming Radio91747_playlist.json is
     * sent. onStop calls this only when the manager is not busy.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.mivorio.dev396765.app388447.Radio91747.PlaylistManager.action.SAVE", null, this,
                Radio91747_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.FILENAME", "Radio91747_playlist.json");
        Radio91747_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        final String event = getAnalyticsEvent();
        final String activity = getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio91747");
    }

    /**
     * Item ids carry the row position and group ids the action: 6 track info, 1 ringtone, 2
     * notification, 3 alarm, 4 share. Track info is offered only when the row has an item, and the
     * ringtone entry also needs telephony. Nothing is added when there is no playlist or the row
     * is outside it.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist == null) {
            return;
        }

        if (playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);

                // context menu groups identify the action in onContextItemSelected
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Request code 50 comes from requestWriteSettingsPermission. If writing is now allowed and a
     * request is pending, it resumes through setRingtoneAfterPermission, which may still ask for
     * storage permission. Otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSystemSettings()) {
                    if (pendingRequestCode != -1 && pendingItemPosition != -1) {
                        setRingtoneAfterPermission(pendingRequestCode, pendingItemPosition);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingItemPosition = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons by view id. Play, pause and stop go to the service as
     * intents. Previous and next go to the service only while it plays this screen's playlist;
     * otherwise they just move the local current index and redraw the list without starting
     * playback.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        final int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                final Intent serviceIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());

                // Play resumes at the playlist's current index, or at 0 without a playlist.
                int position = (playlist != null) ? playlist.getCurrentIndex() : 0;
                serviceIntent.putExtra("com.mivorio.dev396765.app388447.extra.TRACK_INDEX", position);
                serviceIntent.putExtra("com.mivorio.dev396765.app388447.extra.PLAYER_TYPE", 3);
                startService(serviceIntent);

                final String event = getAnalyticsEvent();
                final String activity = getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio91747");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                final Intent serviceIntent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                final Intent serviceIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                final Intent serviceIntent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(serviceIntent);
            } else {
                if (playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }

                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                final Intent serviceIntent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(serviceIntent);
            } else {
                if (playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }

                playlist.advance(Playlist.AdvanceMode.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE based on getPlaylistMode, so the
            // saved preference decides first.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from this
            // screen's playlist, or from OFF without one. Each step shows its toast.
            final Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The item id is the row position set by onCreateTrackContextMenu, and the group id picks the
     * action. Handled groups return true even when a check inside them does nothing. Groups 1 to 3
     * first make sure system settings can be written, and setRingtoneAfterPermission then handles
     * storage permission.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();

        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        switch (groupId) {
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSystemSettings()) {
                        setRingtoneAfterPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSystemSettings()) {
                        setRingtoneAfterPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSystemSettings()) {
                        setRingtoneAfterPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            // Share builds a plain-text ACTION_SEND with the row's now-playing text, or with the
            // station name when that text is empty.
            case 4:
                if (shareAllowed) {
                    Intent intent = null;

                    if (playlist == null) {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    } else {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);

                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, StationNameResolver.getStationName(this, appNameId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Track info: the item is stored before showDialog(3), because onPrepareDialog for
            // that dialog reads trackInfoItem to start the fetch.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Download then play. The play PendingIntent replays the row with the playlist id, the
            // manager prefix, the title and a nested PendingIntent that reloads the playlist file,
            // and it is handed to the cache service as the auto-play action.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodeGenerator.
                        // PendingIntents that differ only in their extras would otherwise be
                        // treated as the same one.
                        int requestCode = RequestCodeGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        Intent playIntent = new Intent("com.mivorio.dev396765.app388447.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev396765.app388447.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev396765.app388447.extra.PLAYER_TYPE", 3);

                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev396765.app388447.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }

                        playIntent.putExtra("com.mivorio.dev396765.app388447.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio91747_PlaylistManager.getExtraPrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev396765.app388447.extra.TITLE", title);
                        }

                        Intent loadIntent = Radio91747_PlaylistManager.createLoadIntent(this,
                                "Radio91747_playlist.json");
                        playIntent.putExtra("com.mivorio.dev396765.app388447.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));

                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (playPendingIntent != null) {
                            // The bound cache service is used when available; otherwise a DOWNLOAD
                            // intent with AUTOPLAY true carries the same PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.mivorio.dev396765.app388447.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev396765.app388447.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev396765.app388447.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev396765.app388447.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(downloadIntent);
                            }

                            final String event = getAnalyticsEvent();
                            final String activity = getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio91747");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only. It goes through the bound cache service when available, otherwise it
            // starts the service with a DOWNLOAD intent and AUTOPLAY false. Live streams and
            // non-downloadable items are skipped.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent(
                                    "com.mivorio.dev396765.app388447.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev396765.app388447.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev396765.app388447.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.download(audioItem.uri);
                        }
                    }
                }
                break;
            // Cancelling a download needs the bound cache service; without it nothing happens.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15: {
                playTrackAt(index);

                final String event = getAnalyticsEvent();
                final String activity = getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio91747");
                break;
            }
            // Pause and stop (groups 16 and 17) act only when the row is the current track of the
            // playlist the service is playing.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // If the row is the service's current track, playback stops first. In both cases, with
            // the cache service bound, the cache priority of the row's URI is set to 0 and the
            // list is redrawn.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();

                        if (audioCacheService != null) {
                            audioCacheService.setItemPriority(playlist.getUri(index), 0);
                        }

                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemPriority(playlist.getUri(index), 0);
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
            // Deletes the cached copy through the bound service, or through a DELETE intent when
            // the service is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent(
                                    "com.mivorio.dev396765.app388447.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev396765.app388447.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteCached(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Sets up the screen in a fixed order. It inflates the controls stub before looking up the
     * buttons and creates the RecyclerView and layout manager before any updateAdapter call. It
     * then restores saved state, reads the auto-play extra, obtains the playlist and finally
     * applies the toolbar colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean showingInfo;
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio91747_activity_title);

        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID lets the inflated layout keep the id from its own root instead of taking one
            // from the stub.
            stub.setInflatedId(ViewStub.NO_ID);

            View inflatedStub = stub.inflate();

            if (inflatedStub == null) {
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

        if (appNameId == -1) {
            appNameId = StationNameResolver.getStationIndex(this);
        }

        if (savedInstanceState != null) {
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            // A fetch that was in progress counts as showing track info.
            if (trackInfoItem != null) {
                showingInfo = true;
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

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showingInfo = false;
        }

        final Intent intent = getIntent();

        if (intent != null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // When the manager is idle, a managed playlist is loaded from file with a maximum age of
        // 86400000 ms (one day), or 0 while a track-info dialog is being restored. Otherwise the
        // list is built straight from resources and shown at once. When the manager is busy, its
        // later broadcast delivers the list.
        if (!Radio91747_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio91747_track_types,
                    R.array.Radio91747_track_files);

            if (playlistExpandable) {
                refreshActionNeeded = true;
                loadPlaylist(!showingTrackInfo && !showingInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander exp = new Playlist.PlaylistExpander(this);
                exp.name = "Radio91747/radio_playlist_21";

                Playlist.PlaylistExpander expander = exp.withResources(this,
                        R.array.Radio91747_track_files,
                        R.array.Radio91747_track_titles,
                        R.array.Radio91747_track_descriptions,
                        R.array.Radio91747_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                updateAdapter();
            }
        } else {
            // After recreation these flags come from the saved state; only a fresh start
            // recomputes them.
            if (savedInstanceState == null) {
                refreshActionNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio91747_track_types,
                        R.array.Radio91747_track_files);
            }

            // A rebuild already running shows its spinner right away.
            if (Radio91747_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The banner is loaded here and again from onDelayedAdLoad.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarColor for the theme's toolbar colour.
        applyToolbarColor(-1);
    }

    /**
     * Managed dialogs: 2 is the track-info dialog and 3 the indeterminate progress shown while
     * info is fetched. Each is built once until removeDialog is called, and onPrepareDialog fills
     * or starts them on every show. Both ways of closing dialog 2 clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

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
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancelling stops the fetch and removes the dialog, so the next showDialog(3)
                // builds a fresh one. With no task running, the cancel only closes the dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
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
     * The share item is pinned as an action only when shareActionAllowed is set, and is removed
     * otherwise. The refresh item is kept only when refreshActionNeeded is set, and a spinner
     * requested earlier starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionAllowed) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);

            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshActionNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running fetch and drops the item and the service reference. Unbinding is left to
     * onStop.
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
     * Returns true for handled items. The shuffle entries leave processed false, so the superclass
     * also sees them, and the repeat entries count as handled only when there is a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;

        switch (item.getItemId()) {
            // There is no navigation to the current track here; the item only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            case R.id.refresh:
                // The list position is saved before refreshing so the rebuilt list can scroll back
                // to it.
                saveListPosition();
                refreshPlaylist();

                final String event = getAnalyticsEvent();
                final String activity = getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio91747");
                Analytics.logEvent("Radio", "Refresh", null);

                processed = true;
                break;
            // Share text prefers the service's now-playing text, unless it is the no_track
            // placeholder, plus the URI for web links. It then tries this screen's current item,
            // and finally the station name when nothing else produced text.
            case R.id.share:
                String text = "";

                if (audioService != null && audioService.hasCurrentTrack()) {
                    String contentTitle = audioService.getNowPlayingText();

                    if (contentTitle != null && contentTitle.length() > 0 && !contentTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, contentTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.isWebLink()) {
                        if (text.length() > 0) {
                            text += " ";
                        }

                        text += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item2 = playlist.getCurrentItem();
                    text = buildNowPlayingText(item2);
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, StationNameResolver.getStationName(this, appNameId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(intent);
                processed = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    final Intent serviceIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                }

                processed = true;
                break;
            default:
                break;
        }

        return processed || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * For dialog 2, each section (artist, album, year, stream info, description) shows with its
     * heading and divider only when its text is non-empty. For dialog 3, it starts the fetch for
     * trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                // Skipped unless the info is meant to be showing and the dialog view exists.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }

                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (title != null) {
                    title.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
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

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // Posted so the scroll runs after the new text is laid out.
                            // trackInfoScrollY is 0 for a fresh result and the saved offset after
                            // recreation.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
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

                break;
            }
            case 3: {
                final AudioItem audioItem = trackInfoItem;

                if (audioItem != null) {
                    // Live streams are queried remotely unless their URL is the one that last
                    // failed, in which case the dialog opens with empty info.
                    if (audioItem.type.isLiveStream()) {
                        if (isNewBadHtml(audioItem.uri)) {
                            trackInfoItem = audioItem;

                            Downloader.DownloadListener streamCallback = new TrackInfoDownloadListener(this, audioItem);

                            RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(streamCallback);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, TrackInfo.empty());
                        }

                        break;
                    }

                    trackInfoItem = audioItem;

                    MetadataCallback trackCallback = new MetadataLoadCallback(this, audioItem);

                    // Asset items are read from the app's assets through a file descriptor, and
                    // other items are fetched by URI with HtmlFetchTask. Both report back through
                    // MetadataLoadCallback.
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(trackCallback);
                        trackInfoTask = assetInfoTask;

                        try {
                            String itemPath = audioItem.uri;
                            String playlistFolder = playlist != null ? playlist.folder : null;

                            // assets inside a playlist folder need the full path
                            String path = playlistFolder != null && !"".equals(playlistFolder)
                                    ? playlistFolder + "/" + itemPath : itemPath;

                            // Example: folder F and uri a.mp3 open F/a.mp3, while an empty or
                            // missing folder opens the uri as it is.
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException ex) {
                            ex.printStackTrace();

                            // If the asset cannot be opened, the fetch state is cleared and a
                            // fallback runnable is posted for the item.
                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new FallbackTrackInfoRunnable(this, audioItem));
                            }
                        }

                        break;
                    }

                    HtmlFetchTask htmlFetchTask = new HtmlFetchTask(trackCallback);
                    trackInfoTask = htmlFetchTask;
                    htmlFetchTask.execute(new String[]{audioItem.uri});
                } else {
                    // Without an item there is nothing to fetch. The failure runnable removes the
                    // progress dialog and shows an error toast.
                    if (handler != null) {
                        handler.post(new TrackInfoFailureRunnable(this));
                    }

                    Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                }

                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 match the requests made in setRingtoneAfterPermission and map to types 1, 2 and
     * 4. A denial, or an empty result from an interrupted request, does nothing. The pending
     * request is cleared afterwards for every code, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemPosition, 1);
                }

                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemPosition, 2);
                }

                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemPosition, 4);
                }

                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingItemPosition = -1;
    }

    /**
     * Only managed playlists react here. An EXPANDED status rebuilds through refreshPlaylist,
     * SAVED reloads the file with a one-day maximum age, and other statuses leave the list alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (!playlistExpandable) {
            return;
        }

        AdManager.resume();

        PlaylistStatus status = Radio91747_PlaylistManager.readStatus(this);

        if (status == PlaylistStatus.EXPANDED) {
            refreshPlaylist();
        } else if (status == PlaylistStatus.SAVED) {
            loadPlaylist(86400000L);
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys must match those read in onCreate. The scroll offset is read live from the dialog only
     * while it is showing; otherwise no offset is written and onCreate falls back to 0.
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshActionNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services only when no audio bind exists or is pending, and registers each of the
     * three local receivers that is not already registered. Because they use
     * LocalBroadcastManager, they only see broadcasts sent within this process.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerMode(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            final Intent serviceIntent = new Intent("com.mivorio.dev396765.app388447.audio.action.START", null, this,
                    AudioService.class);

            serviceIntent.putExtra("com.mivorio.dev396765.app388447.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
            // The cache bind is guarded by the same audio flags, so it is issued together with the
            // audio bind.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app388447.broadcast.STATE_CHANGED");

            filter.addAction("com.mivorio.dev396765.app388447.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev396765.app388447.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev396765.app388447.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev396765.app388447.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev396765.app388447.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.mivorio.dev396765.app388447.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev396765.app388447.Radio91747.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.mivorio.dev396765.app388447.Radio91747.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev396765.app388447.Radio91747.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev396765.app388447.Radio91747.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev396765.app388447.Radio91747.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Controls are refreshed from the service if it is already connected; otherwise the
        // connection callback does it.
        updatePlaybackControls();
    }

    /**
     * Releases everything onStart acquired. It stops blinking, saves a managed playlist unless the
     * manager is busy, cancels the sync task, unbinds, unregisters the receivers and stops the
     * spinner. The cached title view and seek bar are dropped so they are looked up again after
     * the next start.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (blinker != null) {
            blinker.stop();
        }

        if (playlistExpandable && !Radio91747_PlaylistManager.isBusy(this)) {
            savePlaylistToFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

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
        stopRefreshSpinner();
    }

    /**
     * A swatch colour other than -1 becomes the controls background. The contrast colour, or -1
     * for the theme default, tints the controls.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int contrastColor) {
        if (color != -1) {
            swatchColor = color;
            LinearLayout radioControlsLayout = (LinearLayout) findViewById(R.id.music_controls);

            if (radioControlsLayout != null) {
                radioControlsLayout.setBackgroundColor(swatchColor);
            }
        }

        applyToolbarColor(contrastColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev396765.app388447.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev396765.app388447.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the manager's results. LOADED and EXPANDED both replace the playlist with the
     * manager's, reapply the saved repeat and shuffle modes, sync it into the service and redraw;
     * LOADED also writes it back to the file and refreshes the controls. NOT_LOADED triggers a
     * rebuild, and ERROR stops the spinner only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev396765.app388447.Radio91747.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced. It is false without a service, and true
                // when the service has no playlist or one with the old list's identity. Example: a
                // service holding another station's list gives false, so only syncServicePlaylist
                // decides the handoff.
                boolean isCurrentPlaylist = !(audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));

                // Repeat is the saved choice and shuffle comes from getPlaylistMode on every load.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist updatedList = Radio91747_PlaylistManager.getPlaylist();

                if (updatedList != null) {
                    playlist = updatedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    updateAdapter();
                    // Saving straight after loading writes the list with the modes applied above.
                    savePlaylistToFile();

                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackControls();

                    // A service still paused on this list makes the time label blink again.
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev396765.app388447.Radio91747.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Nothing could be loaded, so the list is rebuilt from resources.
                refreshPlaylist();
            } else if ("com.mivorio.dev396765.app388447.Radio91747.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean isCurrentPlaylist = !(audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist updatedList = Radio91747_PlaylistManager.getPlaylist();

                if (updatedList != null) {
                    playlist = updatedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    updateAdapter();

                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner stops whether or not the manager returned a list.
                stopRefreshSpinner();
            } else if ("com.mivorio.dev396765.app388447.Radio91747.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.mivorio.dev396765.app388447.Radio91747.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String errorName = intent.getStringExtra(
                        "com.mivorio.dev396765.app388447.PlaylistManager.extra.STATUS");

                if (errorName != null) {
                    // The status name must match a PlaylistStatus constant, or valueOf throws.
                    final PlaylistStatus status = PlaylistStatus.valueOf(errorName);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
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
     * Mirrors service broadcasts into the controls, but only for broadcasts about this screen's
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // ignore broadcasts that belong to another playlist
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev396765.app388447.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.mivorio.dev396765.app388447.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app388447.extra.PLAYER_TYPE", 0);

                // Preparing shows pause and resets the time. Stopped resets progress and blanks
                // the title unless it already shows no_track. Playing refreshes the controls and
                // schedules the progress loop, and Paused shows play and blinks the time. The list
                // is redrawn afterwards so the rows reflect the new state.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisible(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        setPlayPauseVisible(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackControls();
                        setPlayPauseVisible(true);
                        stopBlinking();
                        break;
                    case Paused:
                        setPlayPauseVisible(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev396765.app388447.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing SEEK_POSITION reads as 0.
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.mivorio.dev396765.app388447.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    final int position = intent.getIntExtra("com.mivorio.dev396765.app388447.extra.SEEK_POSITION", 0);

                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev396765.app388447.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev396765.app388447.extra.NOW_PLAYING_TEXT");

                // An empty text becomes the no_track placeholder. A real text arriving while
                // stopped is blanked when the title is not no_track, matching how the Stopped
                // state clears it.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }

                setTrackTitle(text);
            } else if ("com.mivorio.dev396765.app388447.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev396765.app388447.broadcast.ERROR".equals(action)) {
                // Error messages replace the title; a broadcast without a message leaves it as it
                // is.
                final String errorMsg = intent.getStringExtra("com.mivorio.dev396765.app388447.extra.ERROR_MESSAGE");

                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    /**
     * Runs through the playlist in the background and brings the cache service's entries in line
     * with files on disk and with the player state, returning whether anything changed. Both loops
     * stop early when the task is cancelled. onPostExecute redraws the list only for a completed
     * run that changed something.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio91747 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean dataChanged = false;

            // Without both a playlist and a bound cache service there is nothing to reconcile, and
            // the result is false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // fix cache entries whose files are gone and mirror the player state
                final boolean allowDownloads = NetworkState.isConnected();

                // With a service, baseItem is the item it is playing when it plays this playlist,
                // and an empty item otherwise. It marks the row whose cache state follows the
                // player.
                if (activity.audioService != null) {
                    final boolean isCurrentPlaylist =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    final AudioItem baseItem = isCurrentPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int n = activity.playlist.size();

                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String key = item.uri;
                            final boolean isBaseCopy = item.isSameItem(baseItem);

                            if (activity.audioCacheService.isComplete(key)) {
                                final CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);

                                // Pinned entries lose the pin when their file is gone. Unpinned
                                // DOWNLOADED entries are pinned when the file exists and reset to
                                // NONE when it does not.
                                if (cacheItem.pinned) {
                                    if (!activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(key, false);
                                        dataChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(key, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }

                                    dataChanged = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued entries start downloading only with a network connection.
                                // A PLAYING or STREAMING mark on any row other than the one being
                                // played is reset to STOPPED.
                                if (allowDownloads && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                        (!isCurrentPlaylist || !isBaseCopy)) {
                                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                    dataChanged = true;
                                }
                            }

                            // The played row takes the live state: STREAMING or PLAYING while
                            // playing, PAUSED while paused. A stopped player leaves the entry
                            // unchanged.
                            if (isCurrentPlaylist && isBaseCopy) {
                                CacheItem.CacheState state;

                                if (activity.audioService.isPlaying()) {
                                    state = activity.audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }

                                    state = CacheItem.CacheState.PAUSED;
                                }

                                activity.audioCacheService.setItemStatus(key, state);
                                dataChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run.
                    final int n = activity.playlist.size();

                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String key = item.uri;

                            if (activity.audioCacheService.isComplete(key)) {
                                final CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);

                                if (cacheItem.pinned) {
                                    if (activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }

                                    activity.audioCacheService.setItemFlag(key, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(key, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                }

                                dataChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService acs = activity.audioCacheService;
            }

            return dataChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Unboxes the Boolean from doInBackground; a cancelled run does not redraw.
         */
        @Override
        protected final void onPostExecute(Object value) {
            Boolean result = (Boolean) value;

            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Static callback holding the activity and the requested item explicitly. A result goes to
     * showTrackInfo, which posts to the activity's handler.
     */
    static final class TrackInfoDownloadListener implements Downloader.DownloadListener {
        final AudioItem item;
        final Radio91747 radio;

        TrackInfoDownloadListener(Radio91747 r, AudioItem item) {
            this.radio = r;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            this.radio.showTrackInfo(this.item, trackInfo);
        }

        /**
         * For failure reasons -1 and -3 the value is recorded in lastBadHtml, which isNewBadHtml
         * compares item URIs against. Other reasons record nothing.
         */
        @Override
        public final void onError(String html, int failureReason) {
            if (failureReason == -3 || failureReason == -1) {
                this.radio.lastBadHtml = html;
            }
        }
    }

    /**
     * Posted when no item is available. It closes the progress dialog and shows a long toast (1 is
     * Toast.LENGTH_LONG).
     */
    static final class TrackInfoFailureRunnable implements Runnable {
        final Radio91747 radio;

        TrackInfoFailureRunnable(Radio91747 r) {
            this.radio = r;
        }

        @Override
        public final void run() {
            this.radio.removeDialog(3);
            Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
        }
    }
}
