/*
 * Runs a radio screen that lists a station's tracks in a RecyclerView. It drives playback through
 * a bound AudioService and downloads through a bound AudioCacheService, and it hands playlist
 * loading, saving and expansion to Radio85994_PlaylistManager. onCreate either builds the playlist
 * directly from resource arrays or asks the manager to load a saved JSON copy; the manager answers
 * with a local broadcast, and PlaylistManagerReceiver then swaps in the manager's shared playlist.
 * onStart binds both services and registers three local receivers, and onStop saves the playlist
 * and undoes that work, so the two must stay balanced. Once connected, the audio connection makes
 * the service and the activity share one playlist object, AudioServiceReceiver mirrors playback
 * state into the controls, and CacheSyncTask reconciles cache records with files on disk and with
 * the playing item.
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
 * Acts as its own click listener for the transport buttons and as the track adapter's row-click
 * and context-menu listener. Every playback request it sends to AudioService carries player type
 * 3, and it sets that same value on the bound service object before handing it a playlist.
 * Context-menu items encode the action in the group id and the track index in the item id.
 */
public class Radio85994 extends MivorioActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.ContextMenuListener {

    private static boolean ready = true;

    /**
     * Static, so one checker serves every instance; isParentReachable passes it this activity and
     * the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Stays -1 until onCreate resolves it through StationNameResolver. It is only used to look up
     * the station name when share text would otherwise be empty.
     */
    int stationId = -1;
    /**
     * Pending sound request: 1 is ringtone, 2 is notification, 3 is alarm, and -1 means none. The
     * same value doubles as the runtime-permission request code, so onRequestPermissionsResult can
     * switch on it.
     */
    private int pendingType = -1;
    /**
     * Playlist index of the track the pending sound request applies to, or -1. It is set and
     * cleared together with pendingType.
     */
    private int pendingPosition = -1;
    /**
     * Reread from PodcastPreferences on every onStart.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;
    /**
     * A single Toast is reused, so a new shuffle or repeat message replaces the one on screen
     * instead of queuing behind it.
     */
    private Toast toast = null;
    /**
     * applyToolbarColor overwrites this when a color is passed in or the toolbar_theme attribute
     * resolves; otherwise the initial value stays.
     */
    private int accentColor = -536870913;
    private int darkColor = -536870913;
    private int toolbarColor;
    /**
     * True only between audioConnection.onServiceConnected and onStop or onServiceDisconnected.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as a bind is issued, so a second onStart, or playTrack, does not bind again
     * while the first connection is still pending; onStop clears it together with serviceBound.
     */
    private boolean bindRequested = false;
    /**
     * These three flags gate both the context-menu entries built in onCreateTrackContextMenu and
     * the handlers for groups 1 to 3 in onContextItemSelected.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    /**
     * canShare gates the per-track share entry (group 4); showShare decides whether the toolbar
     * share item is kept or removed.
     */
    private boolean canShare = true;
    private boolean showShare = true;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Tracks the cache connection separately from serviceBound, because onStop unbinds each
     * connection only if it actually connected.
     */
    private boolean cacheServiceBound;
    /**
     * Toggled by blinkTimer's runnable on every tick, so the current-time text alternates between
     * visible and invisible.
     */
    private boolean blinkState = false;
    /**
     * Created on the thread that constructs the activity. Track-info results are posted through it
     * so that dialog work runs on that thread's looper rather than on a loader thread.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation read from the default display in onCreate.
     */
    private int lastRotation = -1;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Started by cacheConnection once the cache service is bound; onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated view of dialog 2; onPrepareDialog fills it and onSaveInstanceState reads its scroll
     * offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info body. It is saved and restored across recreation
     * and reset to 0 whenever fresh info is shown.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo* strings hold the text of the info dialog. Each one is saved in the instance
     * state so dialog 2 can be refilled after recreation, and an empty or null value hides that
     * field's heading, divider and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched for progress dialog 3. A non-null value at recreation means
     * that dialog was up, which makes onCreate reload the playlist at once.
     */
    AudioItem gettingTrackInfo;
    /**
     * Running info loader; the progress dialog's cancel listener and onDestroy cancel it with
     * interruption.
     */
    TrackInfoLoader trackInfoLoader;
    /**
     * Url of a station whose remote info is known to fail; isNewBadHtml compares against it. It is
     * volatile so a write made on a loader thread is seen by the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * True when the track resource arrays need the playlist manager to expand them. That decides
     * between loading a saved playlist and building one directly, and whether onStop and onRestart
     * involve the manager.
     */
    private boolean playlistExpandable;
    /**
     * Requests that track 0 start once the playlist and service are both ready; it is consumed,
     * that is set back to false, on first use.
     */
    private boolean autoPlayFirst;
    /**
     * True from onRetainCustomNonConfigurationInstance, which runs during a configuration change,
     * until the next onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item captured in onCreateOptionsMenu, or null when the menu has none.
     * startRefreshAnimation and stopRefreshAnimation expand and collapse its action view.
     */
    private MenuItem refreshItem;

    /**
     * Records that a refresh animation was requested before the menu existed, so
     * onCreateOptionsMenu starts it once refreshItem is available.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; it is true only for expandable playlists.
     */
    private boolean needRefresh;
    /**
     * True while track-info dialog 2 is shown; its OK and cancel listeners clear it.
     */
    boolean showingTrackInfo;

    /**
     * Current playlist. It is replaced by the manager's shared playlist on load or expansion, and
     * by the service's own instance when audioConnection finds they are the same playlist.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoTask loaderTask;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Each tick flips the current-time view's visibility; it is started while playback is paused
     * and stopped on Preparing, Playing and Stopped, each of which forces the view visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });
    private String statusText;
    /**
     * Polls the service position once a second while it plays and reposts itself only while
     * isPlaying stays true, so the loop ends by itself after a pause or stop. A position of -1 is
     * shown as 0:00. It posts on the seek bar when that exists and on the time view otherwise.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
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
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * The item id is the track index and the group id selects the action, matching the menu built
     * in onCreateTrackContextMenu. For example, group 12 with id 4 queues a download of track 4.
     * An id of -1, or an unknown group, goes to the superclass. A known group returns true even if
     * its guard skipped the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int trackIndex = menuItem.getItemId();
        AudioItem audioItem = null;
        if (trackIndex != -1) {
            switch (menuItem.getGroupId()) {
                case 6:
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            gettingTrackInfo = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        // Only downloadable, non-live items are queued. When the cache service is
                        // not bound yet, the request goes out as a DOWNLOAD intent that starts the
                        // service; otherwise the bound service is called directly. Here AUTOPLAY
                        // is false.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            Intent intent;
                            if (audioCacheService == null) {
                                intent = new Intent("com.mivorio.dev396765.app388447.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev396765.app388447.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev396765.app388447.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.download(audioItem.uri);
                            }
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Download-then-play: builds a PendingIntent for AudioService PLAY
                            // that carries the track index, player type 3, playlist id, manager
                            // prefix and title. It also nests a second PendingIntent that makes
                            // the manager reload Radio85994_playlist.json. The cache service fires
                            // this after the download finishes. Each PendingIntent gets its own
                            // request code from RequestCodeGenerator, because PendingIntents whose
                            // intents differ only in extras would otherwise be matched and reused.
                            int requestCode = RequestCodeGenerator.next();
                            Playlist callbackPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev396765.app388447.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev396765.app388447.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.mivorio.dev396765.app388447.extra.PLAYER_TYPE", 3);
                            if (callbackPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev396765.app388447.extra.PLAYLIST_ID", callbackPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev396765.app388447.extra.PLAYLIST_MANAGER_PREFIX", Radio85994_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev396765.app388447.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio85994_PlaylistManager.createLoadIntent(this, "Radio85994_playlist.json");
                            playIntent.putExtra("com.mivorio.dev396765.app388447.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                            // A null PendingIntent skips the download entirely and shows the
                            // audio-service error toast.
                            PendingIntent playIntentPending = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (playIntentPending != null) {
                                Intent intent;
                                if (audioCacheService == null) {
                                    intent = new Intent("com.mivorio.dev396765.app388447.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev396765.app388447.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev396765.app388447.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev396765.app388447.extra.AUTOPLAY_INTENT", playIntentPending);
                                    startService(intent);
                                } else {
                                    audioCacheService.startDownload(audioItem.uri, false, true, playIntentPending);
                                }
                                // Analytics records a Play event under the Radio category as soon
                                // as the download is queued, not when audio starts.
                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Radio", "Play", "Radio85994");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; unlike download and delete, there
                    // is no intent fallback, so the item is silently ignored while unbound.
                    if (playlist != null && audioCacheService != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 19:
                    // Deletes the cached copy, either through the bound service or through a
                    // DELETE intent that starts it.
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            Intent intent;
                            if (audioCacheService == null) {
                                intent = new Intent("com.mivorio.dev396765.app388447.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev396765.app388447.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteCached(audioItem.uri);
                            }
                        }
                    }
                    break;
                // Groups 14 and 15 take the same path as a tap on the row.
                case 14:
                case 15:
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio85994");
                    break;
                case 16:
                    // Pause acts only when the service is on this playlist and that playlist's
                    // current index is the chosen track; otherwise the item does nothing. Autoplay
                    // is switched off before the pause intent is sent.
                    if (audioService != null && playlist != null) {
                        boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isPlayingTrackInThisPlaylist = playingThisPlaylist && playlist.isCurrentIndex(trackIndex);
                        if (isPlayingTrackInThisPlaylist) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isPlayingTrackInThisPlaylist = playingThisPlaylist && playlist.isCurrentIndex(trackIndex);
                        if (isPlayingTrackInThisPlaylist) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 18:
                    // Stops playback only if the chosen track is the one playing from this
                    // playlist. With the cache bound it resets the item's priority to 0 in either
                    // case. The list is redrawn only when something changed.
                    if (audioService != null && playlist != null) {
                        boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isPlayingTrackInThisPlaylist = playingThisPlaylist && playlist.isCurrentIndex(trackIndex);
                        boolean refresh = false;
                        if (isPlayingTrackInThisPlaylist) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setItemPriority(playlist.getUri(trackIndex), 0);
                            }
                            refresh = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemPriority(playlist.getUri(trackIndex), 0);
                            refresh = true;
                        }
                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }

                        }
                    }
                    break;
                case 4:
                    // Builds the share text from the chosen track and falls back to the station
                    // name when that text is empty, then hands it to any ACTION_SEND text handler.
                    if (canShare) {
                        String nowListeningTo = "";
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(trackIndex);
                            if (trackItem != null) {
                                nowListeningTo = getListeningToText(trackItem);
                                if (nowListeningTo.length() == 0) {
                                    String stationName = StationNameResolver.getStationName(this, stationId);
                                    nowListeningTo = getString(R.string.listening_to, stationName);
                                }
                                Intent intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowListeningTo);
                                startActivity(intent);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case 1:
                    // Groups 1 to 3 share one flow. On API 23 and later the app first needs the
                    // write-settings grant, then storage permission, and only then is the sound
                    // set. The group number travels on as pendingType.
                    if (canSetRingtone) {
                        if (canWriteSettings()) {
                            requestSoundPermission(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    break;
                case 2:
                    if (canSetNotification) {
                        if (canWriteSettings()) {
                            requestSoundPermission(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    break;
                case 3:
                    if (canSetAlarm) {
                        if (canWriteSettings()) {
                            requestSoundPermission(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Formats "title (album, artist, year)" and leaves out missing parts with their commas. For
     * example, title "Song", artist "X", year "1999" and no album give "Song (X, 1999)", and title
     * alone gives "Song". Web links get " " plus the uri appended. With no title, the uri alone is
     * used. The result is always wrapped in the listening_to string, even when it is empty.
     */
    private String getListeningToText(AudioItem item) {
        String urlText = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackAlbum = item.album;
                String trackArtist = item.artist;
                String trackYear = item.year;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    urlText = trackTitle + " (";
                    if (hasAlbum) {
                        urlText += trackAlbum;
                        if (hasArtist) {
                            urlText += ", " + trackArtist;
                        }
                        if (hasYear) {
                            urlText += ", " + trackYear;
                        }
                    } else {
                        if (hasArtist) {
                            urlText += trackArtist;
                            if (hasYear) {
                                urlText += ", " + trackYear;
                            }
                        } else {
                            if (hasYear) {
                                urlText += trackYear;
                            }
                        }
                    }
                    urlText += ")";
                } else {
                    urlText = trackTitle;
                }
                if (item.isWebLink()) {
                    if (urlText.length() > 0) {
                        urlText += " ";
                    }
                    urlText += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    urlText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, urlText);
    }

    /**
     * Records the request, then checks storage permission. If it is already granted, the sound is
     * set immediately and the pending state is cleared. Otherwise a rationale dialog is shown
     * first when the system asks for one, and the system request uses pendingType as its request
     * code, so the answer comes back to onRequestPermissionsResult under 1, 2 or 3.
     */
    private void requestSoundPermission(int mode, int position) {
        pendingType = mode;
        pendingPosition = position;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads pendingType when the button is clicked rather than when
                                // the dialog was built; both hold the same value unless another
                                // request replaced it in between.
                                ActivityCompat.requestPermissions(Radio85994.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), positiveListener, cancelListener);
            } else {
                // No rationale needed, so the system prompt is shown directly with the same
                // request code.
                ActivityCompat.requestPermissions(Radio85994.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
            }
        } else {
            switch (pendingType) {
                case 1:
                    setTrackAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Stores the request and asks the user first. OK opens the system write-settings screen for
     * this package with request code 50, and onActivityResult picks up the pending request from
     * there. Cancel, back or a tap outside clears it.
     */
    private void requestWriteSettingsPermission(int mode, int position) {
        pendingType = mode;
        pendingPosition = position;
        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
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
                        pendingType = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingPosition = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), positiveListener, cancelListener);
    }

    /**
     * Both buttons share the one click listener, which tells them apart by the which argument; the
     * cancel listener covers dismissal by back or an outside tap, which fires no button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener positiveListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(Radio85994.this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, positiveListener)
                .setNegativeButton(android.R.string.cancel, positiveListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Exactly one of play and pause is shown. Pause appears only when the caller says playback is
     * active and the service is on this playlist, so playback of another playlist still leaves
     * play visible here. The views are looked up lazily and a missing view is skipped.
     */
    private void updatePlayPauseButtons(boolean showPause) {
// show pause if both showPause && isPlayingThisPlaylist
        showPause = showPause && isPlayingThisPlaylist();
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
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reads listIndex from this activity's private preferences, defaulting to 0, which
     * saveScrollPosition writes.
     */
    private void restoreScrollPosition() {
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible (NO_POSITION). It also
     * saves the playlist's state name and current index. commit writes synchronously, so the
     * values are on disk before onPause returns.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * True only when both the service and the playlist exist and the service's playlist counts as
     * the same playlist, judged by isSamePlaylist rather than by identity.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * False for a null url; otherwise true unless the url equals the last url recorded as bad.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Before API 23, system-settings write access is granted at install time, so only newer
     * devices need the runtime check.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Any phone type other than PHONE_TYPE_NONE counts as telephony, and so does a missing
     * TelephonyManager.
     */
    private boolean hasTelephony() {
        boolean result = false;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            result = true;
        }
        return result;
    }

    /**
     * Null or empty messages are ignored. The one Toast is created on first use and its text
     * replaced afterwards, so rapid toggles do not stack toasts.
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
     * Setting a sound needs mounted external storage; any other storage state makes
     * setTrackAsSound show an error.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio85994_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Reachability of the parent screen is decided by the shared static checker.
     */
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

    /**
     * Play gives the service this playlist and sends PLAY with the playlist's current index, or 0
     * without a playlist. Previous and next go through the service only while it plays this
     * playlist; otherwise they just move the local playlist cursor and redraw the rows. Pause and
     * stop are sent whatever the service is playing.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev396765.app388447.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev396765.app388447.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio85994");
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between sequential and shuffle based on the saved mode, so the toggle
                // works before any playlist has loaded.
                if (getCurrentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Without a playlist the
                // current mode reads as OFF, so a tap selects ONE_TRACK, and that is applied to
                // the service and preferences only.
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
            }
        }
    }

    /**
     * Sets up the controls and list, restores saved state, then obtains a playlist. When the
     * manager is idle, an expandable playlist is requested from the manager and a plain one is
     * built here from resource arrays and shown at once. When the manager is busy, the activity
     * waits for its broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio85994_activity_title);
        // Swaps the stub for the radio_controls layout. Setting the inflated id to NO_ID lets the
        // inflated root keep its own id. The button lookups come after inflation so views from
        // that layout can be found.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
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

        // Assumes the layout contains R.id.recycler; the list and layout manager are set up before
        // any playlist arrives so updateTrackList can attach the adapter.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (stationId == -1) {
            stationId = StationNameResolver.getStationIndex(this);
        }
// load current state from savedInstanceState
        boolean dialogWasShown = false;
        // Restores the track-info fields and the menu flags. Restoring statusText puts the last
        // title back on screen before the service reconnects.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            dialogWasShown = gettingTrackInfo != null;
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
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // Track index to start automatically, or -1. It is consumed by updateTrackList or by
            // audioConnection, whichever finds both playlist and service first.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        // The manager is asked only when it is not already loading; otherwise its pending
        // broadcast will deliver the playlist.
        if (!Radio85994_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio85994_track_types, R.array.Radio85994_track_files);
            if (playlistExpandable) {
                needRefresh = true;
// reload immediately if track info was showing or being fetched
                long maxAge = showingTrackInfo || dialogWasShown ? 0 : 86400000L;
                loadPlaylist(maxAge);
            } else {
                // A fixed playlist is built synchronously from the file, title, description and
                // type arrays, with repeat off and the saved shuffle mode.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.name = "Radio85994/radio_playlist_19";
                playlistExpander = playlistExpander.withResources(this, R.array.Radio85994_track_files, R.array.Radio85994_track_titles, R.array.Radio85994_track_descriptions, R.array.Radio85994_track_types);

                playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistExpander.shuffleMode = getCurrentShuffleMode();
                playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
                playlistExpander.ownerClassName = getClass().getName();
                playlist = playlistExpander.build();
// load content
                updateTrackList();
            }
        } else {
            // After recreation the flags come from the saved state; only a fresh start recomputes
            // them while the manager is busy.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio85994_track_types, R.array.Radio85994_track_files);
                needRefresh = playlistExpandable;
            }
            // An expansion already in progress gets its spinner back; since the menu does not
            // exist yet, this only sets progressWhenReady.
            if (Radio85994_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
// give volume control to this activity
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
        Display display = ((WindowManager) getSystemService(
                WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 means "no configured color", so the accent comes from the toolbar theme.
        applyToolbarColor(-1);
    }

    /**
     * Item ids carry the row position and group ids the action, which onContextItemSelected
     * decodes. Track info is offered only when the item exists, and the ringtone entry also needs
     * telephony. Nothing is added for an invalid position.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (canSetRingtone && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotification) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarm) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 returns from the system write-settings screen. If the grant now holds and a
        // request is still pending, the storage step continues; otherwise the pending request is
        // dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingPosition != -1) {
                    requestSoundPermission(pendingType, pendingPosition);
                }
            } else {
                pendingType = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause clears the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every field that onCreate reads back, under the same keys, including the
     * "LastBad7Html" spelling. GettingTrackInfo is written only when non-null, so its presence on
     * restore tells onCreate that the progress dialog was up.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is shown; otherwise the
        // last stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollBody = trackInfoView.findViewById(R.id.scrollview);
            if (scrollBody != null) {
                trackInfoScrollY = scrollBody.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Managed dialogs: showDialog creates each id once through here and then calls onPrepareDialog
     * before every display. Dialog 2 shows track info and dialog 3 is the progress spinner while
     * info loads. removeDialog discards the instance so the next show creates it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                LayoutInflater li = LayoutInflater.from(this);
                trackInfoView = li.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(Radio85994.this)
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
                        });
                dialog = builder.create();
                break;
            case 3:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the spinner stops the loader and removes dialog 3, so the
                        // next showDialog(3) builds a fresh dialog and onPrepareDialog starts a
                        // new load. Nothing happens when no loader is running.
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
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
     * Share is pinned to the bar or removed. Refresh is kept only when needRefresh is set; it is
     * then captured as refreshItem, and any animation requested earlier starts now. Otherwise
     * refreshItem is cleared so the animation helpers do nothing.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShare) {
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
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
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
     * Cancels any info loader and drops the service reference before the superclass tears down;
     * unbinding itself happens in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * handled starts true and individual cases clear it. The shuffle items also reach the
     * superclass, as do the repeat items when there is no playlist. The result is handled OR the
     * superclass's answer.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int menuId = item.getItemId();
        boolean handled = true;
        switch (menuId) {
            // Always reports that there is no current track, whatever the service is playing.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.refresh:
                // Saves the scroll position first so that updateTrackList can restore it after the
                // expanded playlist arrives.
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio85994");
                // Two Refresh events are logged, one labelled with this screen and one without a
                // label.
                Analytics.logEvent("Radio", "Refresh", null);
                break;
            case R.id.share:
                String nowListeningTo = "";
                AudioItem audioItem;
                String text1;
                // Prefers the service's now-playing text, skipping the no_track placeholder, and
                // appends the uri for web links. Failing that it uses the playlist's current item,
                // and as a last resort the station name. For example, a playing web link with
                // empty text yields just the uri, because no leading space is added to an empty
                // string.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    text1 = audioService.getNowPlayingText();
                    if (text1 != null && text1.length() > 0 && !text1.equals(getString(R.string.no_track))) {
                        nowListeningTo = getString(R.string.listening_to, text1);
                    }
                    audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isWebLink()) {
                        if (nowListeningTo.length() > 0) {
                            nowListeningTo += " ";
                        }
                        nowListeningTo += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    audioItem = playlist.getCurrentItem();
                    nowListeningTo = getListeningToText(audioItem);
                }
                if (nowListeningTo.length() == 0) {
                    text1 = StationNameResolver.getStationName(this, stationId);
                    nowListeningTo = getString(R.string.listening_to, text1);
                }
                Intent text = new Intent(Intent.ACTION_SEND);
                text.setType("text/plain");
                text.putExtra(Intent.EXTRA_TEXT, nowListeningTo);
                startActivity(text);
                break;
            // Stop is sent whenever the service is bound, even if it is playing another playlist.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves scroll and playlist state every time the activity leaves the foreground, not only
        // when it is destroyed.
        saveScrollPosition();
        retainingInstance = false;
    }

    /**
     * Dialog 2 is refilled from the trackInfo* fields on every show; each empty field hides its
     * heading, divider and text together. Dialog 3 starts the fetch. Live streams query the
     * station unless the url is already known bad, in which case empty info is shown. Asset items
     * are read through an AssetFileDescriptor, and all other items through HtmlFetchTask.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Nothing is filled when the dialog is not marked as showing or its view was never
                // inflated.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }
                TextView trackTitleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (trackTitleView != null) {
                    String titleText = null;
                    // An empty or missing title is shown as the track_has_no_title string rather
                    // than left blank.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText = trackInfoTitle;
                    } else {
                        titleText = getString(R.string.track_has_no_title);
                    }
                    trackTitleView.setText(titleText);
                }
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }
                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }
                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionView = trackInfoView.findViewById(R.id.description_line);
                TextView shortDescriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.VISIBLE);
                    }
                    if (shortDescriptionView != null) {
                        shortDescriptionView.setText(trackInfoDescription);
                        shortDescriptionView.setVisibility(View.VISIBLE);
                        // Posting defers the scroll until after layout, when the description's
                        // height is known; scrolling immediately could clamp the restored offset
                        // to 0.
                        final ScrollView scrollBody = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollBody != null) {
                            scrollBody.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollBody.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                    if (shortDescriptionView != null) {
                        shortDescriptionView.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
                final AudioItem audioItem = gettingTrackInfo;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // When the url is already recorded as bad, the station is not queried
                        // again and empty info is shown, which applyTrackInfo turns into title and
                        // description only.
                        if (isNewBadHtml(audioItem.uri)) {
                            gettingTrackInfo = audioItem;
                            RemoteTrackInfoTask loader = new RemoteTrackInfoTask(new Radio85994$15(this, audioItem));
                            trackInfoLoader = loader;
                            loader.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, TrackInfo.empty());
                        }
                    } else {
                        final AudioItem audioItemCopy = audioItem;
                        gettingTrackInfo = audioItem;

                        MetadataCallback trackInfoListener = new Radio85994$16(this, audioItemCopy);
                        if (audioItem.isAsset()) {
                            AssetInfoTask loader = new AssetInfoTask(trackInfoListener);
                            trackInfoLoader = loader;
                            try {
                                String firstUrl = audioItem.uri;
                                // Assets are addressed relative to the playlist folder. For
                                // example, folder "music" and uri "a.mp3" open "music/a.mp3". A
                                // null or empty folder uses the uri unchanged.
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    firstUrl = folder + "/" + firstUrl;
                                }
                                AssetFileDescriptor descriptor = getAssets().openFd(firstUrl);
                                loader.execute(descriptor);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoLoader = null;
                                gettingTrackInfo = null;
                                if (handler != null) {
                                    handler.post(new Radio85994$17(this, audioItem));
                                }
                            }
                        } else {
                            HtmlFetchTask loader = new HtmlFetchTask(trackInfoListener);
                            trackInfoLoader = loader;
                            loader.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // With no item to fetch, a callback is posted and an error event is logged.
                    if (handler != null) {
                        handler.post(new Radio85994$18(this));
                    }
                    Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code equals the pendingType that asked, so 1, 2 and 3 map to ringtone,
     * notification and alarm. Empty results from a cancelled prompt fail the length check. The
     * pending request is cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
// If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
// If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
// If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingType = -1;
        pendingPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists resync on restart. EXPANDED triggers a fresh expansion and
        // SAVED a load that accepts a copy up to a day old; other statuses do nothing.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio85994_PlaylistManager.readStatus(this);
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
     * Binds both services once per start cycle and registers the three local receivers. The null
     * checks keep a receiver from being registered twice. updatePlaybackUi returns early until the
     * service is connected, and audioConnection calls it again then.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerMode(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The bind intent carries the START action and player type 3. BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent playIntent = new Intent("com.mivorio.dev396765.app388447.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev396765.app388447.extra.PLAYER_TYPE", 3);
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app388447.Radio85994.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev396765.app388447.Radio85994.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev396765.app388447.Radio85994.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev396765.app388447.Radio85994.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev396765.app388447.Radio85994.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
// save an expandable playlist unless the manager is already saving it
        if (playlistExpandable && !Radio85994_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Each connection is unbound only if it connected. Resetting bindRequested lets the next
        // onStart bind again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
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
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        // Dropping the cached views makes updatePlaybackUi look them up and rewrite the title
        // after the activity returns.
        trackTitleView = null;
        seekBar = null;
        // Collapsing the spinner also clears progressWhenReady, so a menu rebuilt later does not
        // restart it.
        stopRefreshAnimation();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int windowColor, int toolbarColor) {
        // -1 leaves the controls background as it is; any other window color is stored and painted
        // behind the music controls.
        if (windowColor != -1) {
            this.toolbarColor = windowColor;
            LinearLayout topLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (topLayout != null) {
                topLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColor(toolbarColor);
    }

    /**
     * -1 takes the accent from the toolbar theme's primary color, if the attribute resolves; any
     * other value is used directly. darkColor becomes the theme's secondary color, falling back to
     * the accent. Play, pause, stop, the title and the time are all tinted with the accent.
     */
    private void applyToolbarColor(int configuredToolbarColor) {
        if (configuredToolbarColor == -1) {
            int toolbarColorThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarColorThemeId != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarColorThemeId));
            }
        } else {
            accentColor = configuredToolbarColor;
        }
        darkColor = accentColor;
        int toolbarColorThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarColorThemeId != 0) {
            darkColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarColorThemeId), accentColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * TrackInfo.empty() is recognised by identity, so only a distinct, populated result is
     * formatted. With a song title, the dialog title is the item title, two line breaks, then the
     * song. The status block lists online or offline state, current and unique listeners, peak,
     * maximum and bitrate, one per line. Artist, album and year are always cleared.
     */
    private void applyTrackInfo(AudioItem item, TrackInfo info) {
        String status;
        if (info != null && info != TrackInfo.empty()) {
            String newLine = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + newLine + newLine + info.getSongTitle() : item.title;
            status = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            status += newLine + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine
                    + getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine
                    + getString(R.string.metadata_max_listeners, info.maxListeners) + newLine + getString(R.string.metadata_bitrate,
                    info.bitrate);
        } else {
            trackInfoTitle = item.title;
            status = "";
        }
        trackInfoShoutcast = status;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description; // may be null
    }

    /**
     * Clears the loader state at once and does the dialog work on the handler. That work removes
     * the spinner, fills the fields, scrolls to the top and shows dialog 2. It may be called from
     * loader callbacks.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info) {
        trackInfoLoader = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(3);
                    applyTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // The label is "Valid 7.html" unless the item's url equals the last recorded
                    // bad url.
                    Analytics.logEvent("Radio", "Show Track Info", isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });

        }
    }

    /**
     * The mode is applied to the local playlist and to the service's playlist, then stored under
     * PLAYLIST_MODE in the shared app preferences. The toast appears only for a non-empty message,
     * so the menu path, which passes null, stays silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
// remember the shuffle mode even if the playlist isn't available yet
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
// remember the shuffle mode across restarts
        SharedPreferences settings = getAppPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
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
     * Unlike shuffle, repeat is pushed through the service's own setter. It is also stored under
     * REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
// apply the repeat mode to the service in case it's running
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
// remember the repeat mode even if the playlist isn't available yet
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
// remember the repeat mode across restarts
        SharedPreferences settings = getAppPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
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
     * A named preferences file shared across audio screens. It is separate from getPreferences,
     * which holds only this activity's scroll and player state.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.mivorio.dev396765.app388447.AudioActivity", MODE_PRIVATE);
    }

    /**
     * A saved name takes priority; without one the mode comes from the playlist, then the service,
     * then SEQUENTIAL. valueOf throws IllegalArgumentException for a stored name that matches no
     * constant.
     */
    private Playlist.ShuffleMode getCurrentShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAppPreferences();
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
     * Defaults to OFF when nothing is stored.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getAppPreferences();
        String name = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
        return name != null ? Playlist.RepeatMode.valueOf(name) : Playlist.RepeatMode.OFF;
    }

    /**
     * Asks the manager to load Radio85994_playlist.json if it is younger than the given age. The
     * answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers
     * expansion.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent fetchIntent = new Intent("com.mivorio.dev396765.app388447.Radio85994.PlaylistManager.action.LOAD", null, this, Radio85994_PlaylistManager.class);
        fetchIntent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.FILENAME", "Radio85994_playlist.json");
        fetchIntent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(fetchIntent);
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev396765.app388447.Radio85994.PlaylistManager.action.SAVE", null, this, Radio85994_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.FILENAME", "Radio85994_playlist.json");
// the playlist itself is handed over through the manager, not the intent
        Radio85994_PlaylistManager.setSharedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Seeds the manager with a playlist built without the resource arrays. The arrays are passed
     * as resource ids, and the manager is told to save after expanding. The result arrives as
     * PLAYLIST_EXPANDED or as an ERROR_EXPANDING status, and both stop the spinner.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev396765.app388447.Radio85994.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio85994_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.name = "Radio85994/radio_playlist_19";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getCurrentShuffleMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.ownerClassName = getClass().getName();
        Radio85994_PlaylistManager.setSharedPlaylist(playlistExpander.build());
        expandIntent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.FILES_RES_ID", R.array.Radio85994_track_files);
        expandIntent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio85994_track_titles);
        expandIntent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio85994_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio85994_track_types);
        expandIntent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.FILENAME", "Radio85994_playlist.json");
        expandIntent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * With the menu item known, the spinner starts now and progressWhenReady ends false; without
     * it, progressWhenReady becomes true and onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshAnimation() {
        boolean showRefreshMenuItem = refreshItem == null;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
        progressWhenReady = showRefreshMenuItem;
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * The adapter is created once and afterwards only given the new playlist, then the saved
     * scroll position is restored. A pending autoplay, either a requested track or else track 0,
     * runs only when the service is stopped, or paused on a different playlist. Its flags are
     * cleared either way, so each request runs at most once.
     */
    private void updateTrackList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
// populate adapter here
            recyclerView.setAdapter(new TrackListAdapter(this, Radio85994.this, this, playlist, R.layout.audio_list_row_radio85994));
        } else {
            TrackListAdapter trackListAdapter = (TrackListAdapter) recyclerView.getAdapter();
            if (trackListAdapter != null) {
                trackListAdapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        // Without a connected service the autoplay flags stay set, and audioConnection consumes
        // them when it connects.
        if (playlist != null && audioService != null) {
            boolean playingThisPlaylist = false;
            if (autoPlayTrack >= 0) {
                playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayFirst = false;
                return;
            }
            if (autoPlayFirst) {
                playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(0);
                }
                autoPlayFirst = false;
                return;
            }
        }
    }

    /**
     * statusText mirrors the shown title so it survives recreation and so the Stopped and
     * now-playing handlers can compare against it.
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

    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Moves the playlist cursor, then reads the item through the adapter; a null item or an
     * unbound service sends nothing. The service receives this playlist before the PLAY intent.
     * Dropping the title view makes updatePlaybackUi rewrite the title. Without a binding, the
     * same intent is used to bind, and updatePlaybackUi then runs on connect.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev396765.app388447.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Aligns an incoming playlist with the service. If the service already holds this activity's
     * playlist object, only the state is copied. If its playlist is a different one, nothing
     * changes at all. Otherwise the playing item is located, for example by uri, so that a
     * reloaded copy whose track 3 is playing is set to index 3.
     */
    private void setPlaylistState(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isSameObject(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only when it points at the item actually
                    // playing; otherwise the item is searched for by equality and then by uri.
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        trackIndex = -1;
                        if (playingItem != null) {
                            trackIndex = playlist.indexOf(playingItem);
                            if (trackIndex == -1) {
                                trackIndex = playlist.indexOfUri(playingItem.uri);
                            }
                        }
                    }
                    // An item not found leaves index -1, which fails isValidIndex, so the playlist
                    // keeps its previous position.
                    if (playlist.isValidIndex(trackIndex)) {
                        playlist.setCurrentIndex(trackIndex);
                    }
                }
                playlist.state = audioService.getState();
            }
            // Runs for every call that gets past the early return, including when the service had
            // no playlist.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    /**
     * Does nothing until the service is bound and on this playlist. The title is set only when the
     * cached title view was dropped. The time shows the position, or 0:00 for -1, and the
     * once-a-second progress loop is restarted while playing.
     */
    private void updatePlaybackUi() {
        if (audioService == null || !isPlayingThisPlaylist()) {
            return;
        }
        if (audioService.hasCurrentTrack()) {
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int position = audioService.getPosition();
            if (position != -1) {
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                if (timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressRunnable, 1000L);
                }
            }
        } else {
            setCurrentTimeText("0:00");
        }
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Maps the three RingtoneManager types to display names for error toasts; any other type
     * throws.
     */
    private String getSoundTypeName(int soundType) {
        int textId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                textId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                textId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                textId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }
        return getString(textId);
    }

    /**
     * Setting a sound needs mounted storage, a playlist, a valid index and a non-live item. A
     * ringtone also needs telephony, while notification and alarm sounds do not. The work is
     * handed to SetRingtoneService with the item, folder and type, and each failed check shows its
     * own toast.
     */
    private void setTrackAsSound(int position, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (hasTelephony() || soundType != RingtoneManager.TYPE_RINGTONE) {
                            Intent setIntent = new Intent(this, SetRingtoneService.class);
                            setIntent.putExtra("com.mivorio.dev396765.app388447.SetRingtoneService.AUDIO_ITEM", item);
                            setIntent.putExtra("com.mivorio.dev396765.app388447.SetRingtoneService.AUDIO_FOLDER", playlist.folder); // maybe null
                            setIntent.putExtra("com.mivorio.dev396765.app388447.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(setIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onTrackClick(int position) {
        // Negative positions, such as a click on a row that no longer has an adapter position, are
        // ignored.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio85994");
        }
    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Runs off the UI thread once the cache service connects; its activity field must be set
     * before execute. For each playlist item it checks cache records against files on disk and
     * against what the service is playing. It returns whether anything changed, and onPostExecute
     * then redraws the list. The loops stop early when the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio85994 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            Playlist playlist = activity.playlist;
            if (playlist != null && activity.audioCacheService != null) {
                // Queued downloads are restarted only while the network is connected.
                boolean downloadAllowed = NetworkState.isConnected();
                AudioItem playingItem = null;
                if (activity.audioService != null) {
                    boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another playlist, the empty item is used as the
                    // playing item, so no row matches it.
                    playingItem = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int position = 0; position < count && !isCancelled(); position++) {
                        AudioItem item = activity.playlist.getItem(position);
                        if (item != null) {
                            String id = item.uri;
                            boolean isPlayingItem = item.isSameItem(playingItem);
// check cached item
                            if (activity.audioCacheService.isCached(id)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(id);
                                // A pinned record loses its pin when it has no file name or its
                                // file is gone. An unpinned DOWNLOADED record gains the pin when
                                // its file exists, and otherwise drops back to NONE. For example,
                                // a DOWNLOADED record whose file was deleted becomes NONE.
                                if (cacheItem.pinned) {
                                    // An item flagged to keep loses that flag when there is no
                                    // stored path, or its file no longer exists on disk.
                                    if (activity.audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
                                        activity.audioCacheService.setItemFlag(id, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
                                        activity.audioCacheService.setItemFlag(id, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(id, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
// restart queued downloads
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!isPlayingThisPlaylist || !isPlayingItem) {
                                        activity.audioCacheService.setItemStatus(id, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The playing item's record follows the service: STREAMING or PLAYING
                            // while it plays and PAUSED while paused. A stopped service leaves the
                            // record as it is.
                            if (isPlayingThisPlaylist && isPlayingItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(id, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(id, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(id, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the pin and file checks run; queued
                    // downloads and play states are left alone.
                    int count = activity.playlist.size();
                    for (int position = 0; position < count && !isCancelled(); position++) {
                        AudioItem item = activity.playlist.getItem(position);
                        if (item != null) {
                            String id = item.uri;
// check cached item
                            if (activity.audioCacheService.isCached(id)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(id);
                                if (cacheItem.pinned) {
                                    if (activity.audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
                                        activity.audioCacheService.setItemFlag(id, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
                                        activity.audioCacheService.setItemFlag(id, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(id, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // A cancelled task never redraws, even if it changed records before cancellation.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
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
            } else if ("com.mivorio.dev396765.app388447.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's shared playlist with the saved repeat and
     * shuffle modes and resync it with the service. NOT_LOADED falls back to expansion, and an
     * ERROR carrying ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev396765.app388447.Radio85994.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the swap, against the old playlist; a service with no playlist
                // at all counts as playing this one, so it receives the new playlist below.
                boolean playingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();
                Playlist sharedPlaylist = Radio85994_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null) {
                    playlist = sharedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistState(playlist);
                    updateTrackList();
                    // Saving straight after a load writes the playlist back with the modes and
                    // index just applied.
                    savePlaylist();

                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // A paused service on this playlist makes the time text blink right away.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev396765.app388447.Radio85994.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved copy was usable, so the resource arrays are expanded instead.
                expandPlaylist();
            } else if ("com.mivorio.dev396765.app388447.Radio85994.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();
                Playlist sharedPlaylist = Radio85994_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null) {
                    playlist = sharedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistState(playlist);
                    updateTrackList();

                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs even when the shared playlist was null, so the spinner never stays up after
                // an expansion result.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev396765.app388447.Radio85994.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev396765.app388447.Radio85994.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorName = intent.getStringExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.STATUS");
                if (errorName != null) {
                    // The status travels as an enum name; valueOf throws IllegalArgumentException
                    // for a name that matches no PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorName);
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

    /**
     * On connect, the service is read from the binder and the controls are updated, blinking if
     * paused. An empty service is then given this playlist. A service already holding the same
     * playlist keeps its instance, and the activity and adapter switch to it so both share one
     * object. Finally a pending autoplay request runs, without the stopped-or-paused check used in
     * updateTrackList.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
//get service
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist playlistFromService = audioService.getPlaylist();
                if (playlistFromService == null || playlistFromService.size() == 0) {
// audio service isn't playing yet
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(playlistFromService)) {
                    // Adopting the service's instance means later cursor moves and mode changes
                    // made here act on the object the service plays from.
                    playlist = playlistFromService;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    TrackListAdapter trackListAdapter = (TrackListAdapter) recyclerView.getAdapter();
                    if (trackListAdapter != null) {
                        trackListAdapter.setPlaylist(playlistFromService);
                    }
                }
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps pointing at the old object until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Track index requested through the launch intent's AutoPlayTrack extra; -1 means none.
     */
    private int autoPlayTrack = -1;

    /**
     * All broadcasts are ignored unless the service is on this playlist. State changes update the
     * buttons, the blink timer, the seek bar and the title, then redraw the rows. Position
     * broadcasts update the time, and the seek bar when it exists. Now-playing and error
     * broadcasts replace the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev396765.app388447.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.mivorio.dev396765.app388447.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app388447.extra.PLAYER_TYPE", 0);
                // The state arrives as a PlaybackState name and is mapped back with valueOf.
                switch (AudioService.PlaybackState.valueOf(stateText)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // updatePlaybackUi restarts the once-a-second progress loop, and the explicit
                    // button update follows it.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Stopped:
                        // The seek bar is looked up here if needed, so a stop resets its progress
                        // even when it was never fetched before.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // On stop the title is blanked unless it is null or already shows the
                        // no_track placeholder.
                        if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                        } else {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev396765.app388447.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev396765.app388447.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev396765.app388447.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev396765.app388447.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev396765.app388447.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. Non-empty text is blanked while the
                // service is stopped and a real title is showing, so the stopped screen stays
                // empty.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev396765.app388447.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev396765.app388447.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev396765.app388447.extra.ERROR_MESSAGE");
                // Error messages replace the title; a broadcast without a message leaves the title
                // as it is.
                if (message != null) {
                    setTrackTitle(message);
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
     * On connect, the service is pointed at audio_cache.dat, this screen's Radio85994_cache.dat is
     * preloaded, and then a CacheSyncTask is started to reconcile the list with the cache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
//get service
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.preloadFile("Radio85994_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio85994.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the bound flag so onStop does not unbind a connection that is already gone.
            cacheServiceBound = false;
            loaderTask = null;
        }
    };
}
