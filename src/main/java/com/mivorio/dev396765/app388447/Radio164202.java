/*
 * Runs a radio track-list screen: it shows a Playlist in a RecyclerView, plays tracks through a
 * bound AudioService and keeps cached downloads in step through a bound AudioCacheService. onStart
 * binds both services and registers three local broadcast receivers, and onStop undoes each of
 * those steps, so the audioService and audioCacheService fields are only usable between the two.
 * The playlist is either built directly from string-array resources or loaded and expanded by the
 * Radio164202_PlaylistManager service. That service's answer returns as a local broadcast, which
 * replaces the playlist field and hands the new list to the audio service. Buttons, the options
 * menu and the per-row context menu turn into intents for those services, into ringtone requests
 * that first pass two permission checks, or into a track-info dialog fed by background loaders.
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
 * Acts as the click handler for the control buttons (onCreate wires play, pause and stop to it)
 * and as the TrackListAdapter's listener for row taps and row context menus.
 */
public class Radio164202 extends MivorioActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.ContextMenuListener
{
    private static boolean sFirstRun = true;
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * with the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Starts at -1; onCreate replaces it with StationNameResolver.getStationIndex only while it is
     * still -1, and the share actions pass it back to getStationName for their fallback text.
     */
    int toolbarColor = -1;

    /**
     * The two permission fields hold a ringtone request that is waiting on a permission: the
     * request code (1, 2 or 3) and the playlist position chosen in the context menu. -1 in both
     * means nothing is pending, and every path that finishes or abandons a request resets both to
     * -1.
     */
    private int permissionRequestCode = -1;
    private int permissionAction = -1;

    private int toolbarSwatchColor;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerMode playerType = PlayerMode.STREAM;
    /**
     * Created once and reused by showToast, so a new message replaces the text of the visible
     * toast instead of queueing another one.
     */
    private Toast toast = null;

    /**
     * Both colours are overwritten by applyToolbarTheme, which runs at the end of onCreate and
     * again when the toolbar swatch is ready.
     */
    private int toolbarTint = 0xdfffffff;
    private int toolbarAccent = 0xdfffffff;

    /**
     * serviceBinding is set before bindService is called, so onStart does not bind a second time
     * while a connection is still on its way; onStop clears both flags together after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Gate both the context-menu entries built in onCreateTrackContextMenu and the handling in
     * onContextItemSelected; with these initial values only sharing is offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;

    /**
     * When false, onCreateOptionsMenu removes the share item from the menu.
     */
    private boolean shareActionEnabled = true;
    // true while the time display is hidden by the blink timer
    private boolean blinkHidden = false;

    /**
     * The no-argument Handler binds to the looper of the thread that creates the activity, so work
     * posted here from loader callbacks runs on that thread, where dialogs may be shown.
     */
    private final Handler handler = new Handler();

    /**
     * The list this screen shows. It is replaced when the playlist manager broadcasts a loaded or
     * expanded list, and by the service's own instance when the service already plays the same
     * playlist.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private int rotation = -1;
    private String statusText;
    /**
     * Track index from the launching intent, -1 when none; it is consumed by the first of
     * onServiceConnected or refreshList that has both a playlist and a service.
     */
    private int autoPlayTrack = -1;
    /**
     * Requests playing track 0 when no explicit index is given; cleared together with
     * autoPlayTrack once acted on.
     */
    private boolean autoPlayPending;
    /**
     * Whether the playlist comes through the manager's load/expand cycle; this decides whether
     * onStop saves it and onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Set while a configuration change retains state and cleared again in onPause.
     */
    private boolean retaining;
    private AudioService audioService;

    /**
     * Views are looked up lazily and cached; trackTitleView is nulled by playTrack and onStop so
     * the next updatePlaybackUi re-reads the now-playing text.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner was asked for while no refresh menu item existed yet, so
     * onCreateOptionsMenu can expand it once the menu is built.
     */
    private boolean progressActive;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; true only for a playlist that
     * the manager expands.
     */
    private boolean needRefresh;
    private TrackInfoTask trackInfoLoader;
    private LocalBroadcastManager localBroadcastManager;
    private Radio164202.AudioServiceReceiver audioServiceReceiver;
    private Radio164202.SetRingtoneReceiver ringtoneReceiver;
    private Radio164202.PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cleared in onServiceDisconnected and after unbinding in onStop; the context-menu cache
     * actions fall back to starting AudioCacheService with an intent when the direct reference is
     * missing.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private Radio164202.CacheSyncTask cacheTask;

    /**
     * Content view of the track-info dialog, inflated once in onCreateDialog and read by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the dialog's description, saved in onSaveInstanceState and
     * re-applied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose information is being fetched; non-null means the progress panel is loading, and
     * it is saved as a parcelable so the load restarts after recreation.
     */
    AudioItem pendingItem;
    /**
     * The loader currently running, kept so cancelling the progress panel or destroying the
     * activity can cancel it.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * A uri that isNewHtml treats as known-bad; volatile so a write from a loader thread is
     * visible to the main thread.
     */
    volatile String lastBadHtml;
    /**
     * True from showTrackInfo until the dialog's OK button or cancel clears it; onCreate uses it
     * to force a fresh playlist load after recreation.
     */
    boolean showingTrackInfo;

    /**
     * Builds the share text for one item: the title followed by whichever of artist, album and
     * year are non-empty in parentheses, plus the uri for web links, wrapped in the listening_to
     * string. For title "Song", no artist, album "Hits" and year "1999" the inner text is "Song
     * (Hits, 1999)".
     */
    private String describeTrack(AudioItem item)
    {
        String s = "";

        if (item != null) {
            String title = item.title;

            // A non-empty title wins; without one the uri alone is used, and with neither the
            // inner text stays empty.
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean t = (artist != null) && (artist.length() > 0);
                boolean a = (album != null) && (album.length() > 0);
                boolean y = (year != null) && (year.length() > 0);

                // Parentheses are added only when at least one of the three extra fields has text,
                // so a bare title is passed through unchanged.
                if (t || a || y) {
                    String result = title + " (";

                    // Each branch starts from the first present field and adds the following ones
                    // with ", " separators, so no leading or doubled comma can appear.
                    if (t) {
                        result += artist;
                        if (a)
                            result += ", " + album;
                        if (y)
                            result += ", " + year;
                    } else if (a) {
                        result += album;
                        if (y)
                            result += ", " + year;
                    } else if (y) {
                        result += year;
                    }

                    result += ")";

                    title = result;
                }

                // Web links get their uri appended after a space, letting the receiver of the
                // shared text open the station.
                if (item.isWebLink()) {
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }

                s = title;
            } else {
                String url = item.uri;

                if ((url != null) && (url.length() > 0)) {
                    s = item.uri;
                }
            }
        }

        // Even a null item yields the listening_to string with an empty argument, so the result is
        // never null.
        return getString(R.string.listening_to, s);
    }

    /**
     * Second permission gate for setting a sound: id is the request code 1, 2 or 3 and action is
     * the playlist position. Both are stored first so a permission result arriving later in
     * onRequestPermissionsResult can resume the request with the same position.
     */
    private void setAsSound(int id, int action)
    {
        permissionRequestCode = id;
        permissionAction = action;
        // Without storage permission the request either shows a rationale dialog or asks directly;
        // in both cases the method returns with the fields still set so the result callback can
        // use them.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // shouldShowRequestPermissionRationale is true after an earlier refusal, so the user
            // sees an explanation before the system prompt appears again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showAlert(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    public final void onClick(DialogInterface dialogInterface, int i)
                    {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // permissionRequestCode equals id here, so the answer comes back
                                // to onRequestPermissionsResult under the same code.
                                ActivityCompat.requestPermissions(Radio164202.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;
                            default:
                                // Cancel and any button other than OK abandon the pending request.
                                permissionRequestCode = -1;
                                permissionAction = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        permissionRequestCode = -1;
                        permissionAction = -1;
                    }
                });
                // The early return keeps permissionRequestCode and permissionAction alive for the
                // OK path of the dialog.
                return;
            } else {
                // Passing id as the request code lets onRequestPermissionsResult pick the sound
                // type from it.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, id);
            }
            return;
        } else {
            // With permission already granted, the request code is mapped to the ringtone type
            // value: 1 to 1, 2 to 2 and 3 to 4, the values of RingtoneManager's TYPE_RINGTONE,
            // TYPE_NOTIFICATION and TYPE_ALARM.
            switch (id) {
                case 1:
                    setRingtoneFromMenu(permissionAction, 1);
                    break;
                case 2:
                    setRingtoneFromMenu(permissionAction, 2);
                    break;
                case 3:
                    setRingtoneFromMenu(permissionAction, 4);
                    break;
            }
        }
        permissionRequestCode = -1;
        permissionAction = -1;
    }

    /**
     * Asks the playlist manager service to load the saved list file; its answer arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver. Callers
     * pass 0 or 86400000, which is 24 hours in milliseconds, as the MAX_AGE_MILLISECS extra.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.mivorio.dev396765.app388447.Radio164202.PlaylistManager.action.LOAD", null, Radio164202.this, Radio164202_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.FILENAME", "Radio164202_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Connection to AudioService; both its callbacks run after bindService calls made in onStart
     * or playTrack.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            // The binder carries the service through its serviceRef, so the activity holds the
            // service object itself and calls it directly.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;

            // Updates title, time and buttons first, so the screen reflects a session that was
            // already running before this bind.
            updatePlaybackUi();

            // A paused session on this playlist restarts the blinking time display that onStop
            // stopped.
            if ((audioService != null) && (isPlayingThisPlaylist())) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (titleBlinker != null)
                        titleBlinker.start();
                }
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist playing = audioService.getPlaylist();

                // An idle service receives this screen's list without starting playback; a service
                // already on the same playlist is adopted instead, so the activity and service
                // share one Playlist object and its position and state.
                if ((playing == null) || (playing.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    // When the service plays a different playlist neither side changes, so another
                    // screen's playback keeps running.
                    if (playlist.isSamePlaylist(playing)) {
                        playlist = playing;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(playing);
                    }
                }

                // Autoplay waits for the connection because it needs the service; an explicit
                // index wins over the generic "play track 0" request, and both are cleared once
                // used.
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

        // Only the flag is cleared; audioService keeps its last reference until onDestroy.
        public final void onServiceDisconnected(ComponentName componentName)
        {
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService; on connect it points the cache at its data files and starts
     * one CacheSyncTask pass over the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            // selectFile and preloadFile run before the sync task starts, so the task's isComplete
            // and getCacheItem calls see this screen's cache data.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.preloadFile("Radio164202_cache.dat");
            cacheTask = new CacheSyncTask();
            // The task reads everything through this back-reference, so it must be set before
            // execute.
            cacheTask.activity = Radio164202.this;
            cacheTask.execute();
        }

        // cacheTask is not touched here; onStop cancels it.
        public final void onServiceDisconnected(ComponentName componentName)
        {
            cacheBound = false;
            trackInfoLoader = null;
        }
    };

    /**
     * Each time the BlinkTimer fires, the runnable flips the time view between visible and
     * invisible; it is started for paused playback, and every stop is followed by forcing the view
     * visible so it cannot stay hidden.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
    {
        public final void run()
        {
            if (timeCurrentView != null) {
                if (blinkHidden) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkHidden = !blinkHidden;
            }
        }
    });

    /**
     * Final step of the track-info pipeline: it takes the item and the fetched TrackInfo, fills
     * the track-info fields and swaps the progress panel for the info dialog. The fields are
     * cleared first so a later cancel of the panel finds no task to cancel.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info)
    {
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            // The dialog work is posted to the handler, so it runs on the handler's thread even
            // when this method is called from a loader thread.
            handler.post(new Runnable()
            {
                public final void run()
                {
                    // The progress panel is removed rather than dismissed so the next request
                    // builds it anew and onPrepareDialog starts a new load.
                    removeDialog(TrackInfoPanel);

                    String shoutcast;

                    // The comparison with TrackInfo.empty() is by identity, so only that exact
                    // instance is treated as having no data.
                    if ((info != null) && (info != TrackInfo.empty())) {
                        String nl = System.getProperty("line.separator");

                        // A non-empty song title is shown under the item title after a blank line,
                        // for example "Station" + two line separators + "Current Song".
                        if (info.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + nl + nl + info.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        // Builds five lines of listener statistics: online/offline from a non-zero
                        // status, current and unique listeners, peak, maximum and bitrate, each
                        // formatted by its string resource.
                        shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl;
                        shoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl;
                        shoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners) + nl;
                        shoutcast += getString(R.string.metadata_max_listeners, info.maxListeners) + nl;
                        shoutcast += getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }

                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are always blank in this path, so onPrepareDialog
                    // hides those three sections and shows only title, statistics and description.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // The flag must be set before showDialog, because onPrepareDialog fills the
                    // views only while it is true.
                    showingTrackInfo = true;
                    showDialog(TrackInfoDialog);

                    // The event label depends on whether isNewHtml accepts the item's uri.
                    Analytics.logEvent("Radio", "Show Track Info", isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to this screen's playlist and to the service's playlist, which can be
     * a different object, then stores the enum name so getPlaylistMode can restore it with
     * valueOf.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String showMessage)
    {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        // The service's list is changed even when it belongs to another playlist, because the mode
        // is one saved setting for all lists.
        Playlist playing = null;

        if (audioService != null)
            playing = audioService.getPlaylist();

        if (playing != null) {
            playing.shuffleMode = shuffleMode;
        }

        // commit writes synchronously, so the saved mode is already readable when the next
        // getPlaylistMode runs.
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(PREFS_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if ((showMessage != null) && (showMessage.length() > 0))
            showToast(showMessage);
    }

    /**
     * Same pattern as setPlaylistMode for repeat: the service is told through setRepeatMode, the
     * local list gets the field, and the enum name is saved for getSavedRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String showMessage)
    {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(PREFS_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if ((showMessage != null) && (showMessage.length() > 0))
            showToast(showMessage);
    }

    /**
     * Hands a freshly loaded playlist to the audio service while carrying over the service's
     * current track and playback state, so swapping lists does not lose the playing position.
     * Callers in PlaylistManagerReceiver have already assigned newPlaylist to the playlist field
     * before calling.
     */
    private void playlistChanged(Playlist newPlaylist)
    {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist playing = audioService.getPlaylist();

            if (playing != null) {
                // Playlist.prepare() runs before the comparisons below.
                Playlist.prepare();

                // When the service's list is the very object held in the playlist field, no index
                // needs copying; only the state is carried over.
                if (!playing.isSameObject((Object) playlist)) {
                    // A service playing some other playlist is left untouched: the method returns
                    // before setPlaylist.
                    if (!playing.isSamePlaylist(newPlaylist))
                        return;

                    int which = playing.getCurrentIndex();
                    // The service list's current index is trusted only if it still points at the
                    // service's current item; otherwise the item is searched in the new list,
                    // first as an item and then by uri. For example, index 3 holding another item,
                    // with the current item found at position 5 of the new list, gives 5.
                    if ((which == -1) || (!AudioItem.areSame(playing.getItem(which), audioService.getCurrentItem()))) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            which = newPlaylist.indexOf(item);
                            if (which == -1) {
                                which = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            which = -1;
                        }
                    }
                    // A search that found nothing leaves -1, which isValidIndex rejects, so the
                    // new list keeps its own index.
                    if (newPlaylist.isValidIndex(which))
                        newPlaylist.setCurrentIndex(which);
                }
                // Copies the service's playback state so row indicators in the new list match what
                // is playing.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Both buttons call the same listener, which tells them apart by the which argument
     * (BUTTON_POSITIVE for OK); closing the dialog another way calls only the cancel listener.
     */
    private void showAlert(String message, DialogInterface.OnClickListener okButtonClick, DialogInterface.OnCancelListener theCancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okButtonClick)
                .setNegativeButton(android.R.string.cancel, okButtonClick)
                .setOnCancelListener(theCancelListener)
                .create()
                .show();
    }

    /**
     * Shows exactly one of play and pause; one of them stays visible even if the other view is
     * missing.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        // Playback counts only when the service plays this screen's playlist, so another screen's
        // session leaves the play button showing.
        playing = playing && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Returns false for null and for the uri stored in lastBadHtml, true for any other string;
     * onPrepareDialog uses it to skip the remote lookup for a known-bad address.
     */
    private boolean isNewHtml(String html)
    {
        boolean result = html != null;

        if (result && (lastBadHtml != null) && (html.equals(lastBadHtml)))
            result = false;

        return result;
    }

    /**
     * First permission gate for setting a sound: stores the request, then after OK opens the
     * system screen that grants WRITE_SETTINGS to this package.
     */
    private void requestWriteSettings(int id, int action)
    {
        permissionRequestCode = id;
        permissionAction = action;

        showAlert(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            public final void onClick(DialogInterface dialogInterface, int i)
            {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The intent's data names this app's package, so the system screen opens
                        // directly on its own toggle.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev396765.app388447"));
                        // Request code 50 is matched in onActivityResult, which re-checks the
                        // permission and resumes setAsSound with the stored values.
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        permissionRequestCode = -1;
                        permissionAction = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            public final void onCancel(DialogInterface dialogInterface)
            {
                permissionRequestCode = -1;
                permissionAction = -1;
            }
        });
    }

    /**
     * Null or empty text is ignored; otherwise the single toast is re-texted and shown again.
     */
    private void showToast(String what)
    {
        if ((what != null) && (what.length() > 0)) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(what);
                toast.show();
            }
        }
    }

    /**
     * Computes the tint from the toolbar theme attribute when given -1, or takes the given colour,
     * and applies it to the play, pause and stop icons and to the title and time text.
     */
    private void applyToolbarTheme(int themeColor)
    {
        // -1 means "no colour supplied"; if the theme attribute also resolves to 0, the previous
        // toolbarTint is kept.
        if (themeColor == -1) {
            int themeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                toolbarTint = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeAttr));
            }
        } else {
            toolbarTint = themeColor;
        }

        // The accent defaults to the tint and is replaced by the theme's secondary colour when the
        // theme attribute resolves; the tint is passed as getSecondaryColor's second argument.
        toolbarAccent = toolbarTint;

        int themeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeAttr != 0) {
            toolbarAccent = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeAttr), toolbarTint);
        }
        ImageView imageView;

        // SRC_IN paints the icon shape entirely in the tint, keeping only the drawable's alpha.
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        TextView textView;

        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(toolbarTint);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(toolbarTint);
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null)
            imageView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid position, a non-live item
     * and, for the ringtone type 1, a phone-capable device; the first failing check shows a long
     * toast and nothing is set. Only when all pass does SetRingtoneService receive the item, the
     * playlist folder and the type.
     */
    private void setRingtoneFromMenu(int position, int ringtoneType)
    {
        String error;
        // Storage is checked before anything else because the failure toast names the sound type
        // through ringtoneTypeName.
        boolean externalStorageMounted = isExternalStorageMounted();

        if (externalStorageMounted) {
            if (playlist != null) {
                AudioItem selected = null;
                if (playlist.isValidIndex(position))
                    selected = playlist.getItem(position);
                if (selected != null) {
                    // A live stream cannot become a sound, so it is rejected with a message naming
                    // the requested type.
                    if (selected.type.isLiveStream()) {
                        String what = ringtoneTypeName(ringtoneType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, what), Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        // Only the ringtone needs telephony; notification and alarm sounds are
                        // allowed on devices without a phone.
                        if ((!isPhoneCapable()) && (ringtoneType == 1)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        } else {
                            // The service works in the background; its RINGTONE_SET or ERROR
                            // broadcast reaches SetRingtoneReceiver, registered in onStart.
                            Intent local = new Intent(this, SetRingtoneService.class);
                            local.putExtra("com.mivorio.dev396765.app388447.SetRingtoneService.AUDIO_ITEM", selected);
                            local.putExtra("com.mivorio.dev396765.app388447.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            local.putExtra("com.mivorio.dev396765.app388447.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(local);
                        }
                    }
                } else {
                    error = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                }
            } else {
                error = getString(R.string.error_no_playlist);
                Toast.makeText(this, error, Toast.LENGTH_LONG).show();
            }
        } else {
            String what = ringtoneTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, what), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Lazily finds the time view; if the layout has none, the text is dropped silently.
     */
    private void setTimeText(String timeString)
    {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(timeString);
    }

    /**
     * Starts playback of one track: it moves the playlist cursor, hands the playlist to the
     * service and sends the play action with the track index. The adapter is asked for the item,
     * so the index must be valid for the adapter's current list.
     */
    private void playTrack(int which)
    {
        if (playlist != null)
            playlist.setCurrentIndex(which);

        // recyclerView is assigned in onCreate, so this relies on playTrack being called only
        // after onCreate.
        TrackListAdapter instance = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem selected = null;

        if (instance != null)
            selected = (AudioItem) instance.getItem(which);
        // Nothing is sent when the item is missing or the service is not connected;
        // onServiceConnected later plays any pending autoPlayTrack.
        if ((selected != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent local = new Intent(audioService.getPlayAction(), null, Radio164202.this, audioService.getClass());
            local.putExtra("com.mivorio.dev396765.app388447.extra.TRACK_INDEX", which);
            startService(local);
            // Forgetting the cached title view makes the next updatePlaybackUi fetch the new
            // now-playing text.
            trackTitleView = null;
            // If the service is unbound, the same play intent is also used to bind, and the UI
            // update happens in onServiceConnected instead of here.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(local, serviceConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * statusText keeps the last title so it survives in saved state and can be compared with the
     * no_track string by AudioServiceReceiver.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Maps the ringtone type values 1, 2 and 4 to their display names; any other value throws
     * IllegalArgumentException, so callers must pass only these three.
     */
    private String ringtoneTypeName(int ringtoneType)
    {
        int id;

        switch (ringtoneType) {
            case 1:
                id = R.string.ringtone;
                break;
            case 2:
                id = R.string.notification_sound;
                break;
            case 4:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }

        return getString(id);
    }

    /**
     * Lower-cases the type name and appends "_event", returning "radio_event".
     */
    private static String eventName()
    {
        String type = "Radio";

        return type.toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from resources: it stores a new list header in the manager and asks
     * the manager service to expand it from the four track arrays. The result arrives as a
     * PLAYLIST_EXPANDED broadcast, or as ERROR with status ERROR_EXPANDING.
     */
    private void reloadPlaylist()
    {
        // The application context is used for the intent, so it does not keep a reference to this
        // activity.
        Intent intent =
                new Intent("com.mivorio.dev396765.app388447.Radio164202.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio164202_PlaylistManager.class);
        // The header carries the saved shuffle mode but always repeat OFF; PlaylistManagerReceiver
        // later applies the saved repeat mode to the expanded list.
        Playlist.PlaylistExpander p = new Playlist.PlaylistExpander(this);

        p.name = "Radio164202/radio_playlist_25";
        p.source = Playlist.PlaylistSource.AUTOMATIC;
        p.shuffleMode = getPlaylistMode();
        p.repeatMode = Playlist.RepeatMode.OFF;
        p.ownerClassName = getClass().getName();
        // The header is stored in the manager before the service is started with the EXPAND
        // action.
        Radio164202_PlaylistManager.setCurrentPlaylist(p.build());

        // Only resource ids travel in the intent; the four arrays are read from resources under
        // these ids.
        intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.FILES_RES_ID", R.array.Radio164202_track_files);
        intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio164202_track_titles);
        intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio164202_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio164202_track_types);
        intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.FILENAME", "Radio164202_playlist.json");
        // Asks the manager to write the expanded list to the same file that loadPlaylist reads.
        intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows the refresh spinner until hideRefreshAction runs on PLAYLIST_EXPANDED or
        // ERROR_EXPANDING.
        showRefreshAction();
    }

    /**
     * Puts the current playlist into the list view, restores the saved scroll position and then
     * runs any pending autoplay that the service allows.
     */
    private void refreshList()
    {
        if (recyclerView == null)
            return;

        // The adapter is created once; later calls only swap its playlist, so row views and
        // listeners stay in place.
        if (recyclerView.getAdapter() == null) {
            TrackListAdapter adapter =
                    new TrackListAdapter(this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_radio164202);
            recyclerView.setAdapter(adapter);
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Restoring scroll after the adapter has data lets scrollToPosition reach the saved row.
        restoreScroll();

        if ((playlist != null) && (audioService != null)) {
            // && binds tighter than ||, so autoplay runs when the service is stopped, or when it
            // is paused on a different playlist; a paused session on this list is left to resume
            // by hand.
            if (autoPlayTrack >= 0) {
                Playlist playing = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(playing);
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(autoPlayTrack);
                // The index is consumed even when playback was not started, so it cannot fire
                // again on a later refresh.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                Playlist playing = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(playing);
                // Same rule as above, starting at track 0 for the generic autoplay request.
                if (audioService.isStopped() || (audioService.isPaused()) && !samePlaylist) {
                    playTrack(0);
                }
            } else {
                // With nothing pending there is nothing to clear.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Shuffle and repeat modes live in this named file, shared by any screen that uses the same
     * name; scroll state uses getPreferences instead, which is private to this activity.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences(PREFS_AUDIOACTIVITY, Context.MODE_PRIVATE);
    }

    /**
     * The saved mode wins; without one it falls back to the playlist's mode, then the service's,
     * then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        String savedMode = (prefs != null) ? prefs.getString(PREFS_PLAYLIST_MODE, null) : null;
        if (savedMode != null) {
            // valueOf throws IllegalArgumentException for a name that is not a ShuffleMode
            // constant; setPlaylistMode stores only name() values.
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }

        // Reached only when no mode was saved, because valueOf never returns null.
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Returns the saved repeat mode, or OFF when none was saved.
     */
    private Playlist.RepeatMode getSavedRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        String name = prefs != null ? prefs.getString(PREFS_REPEAT_MODE, null) : null;
        return name != null ? Playlist.RepeatMode.valueOf(name) : Playlist.RepeatMode.OFF;
    }

    /**
     * Scrolls to the first row saved by saveScroll, or row 0 when nothing was saved.
     */
    private void restoreScroll()
    {
        // getPreferences uses a file private to this activity class, so each screen keeps its own
        // scroll position.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int index = prefs.getInt(PREFS_LISTINDEX, 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Stores the first fully visible row plus the playlist's state and current index; it runs in
     * onPause and before a refresh.
     */
    private void saveScroll()
    {
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example while a single tall row fills the
            // screen, and is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt(PREFS_LISTINDEX, index);
                    if (playlist != null) {
                        // State and index are stored only when a playlist exists.
                        editor.putString(PREFS_PLAYERSTATE, playlist.state.name());
                        editor.putInt(PREFS_CURRENTTRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is connected and its playlist matches this screen's list by
     * isSamePlaylist; a null list on either side gives false.
     */
    private boolean isPlayingThisPlaylist()
    {
        if ((audioService != null) && (playlist != null)) {
            Playlist playing = audioService.getPlaylist();
            return playlist.isSamePlaylist(playing);
        }

        return false;
    }

    /**
     * Before API 23 (M) there is no runtime WRITE_SETTINGS grant, so the answer is always true
     * there.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            result = Settings.System.canWrite(this);

        return result;
    }

    /**
     * Decides whether a ringtone can be offered.
     */
    private boolean isPhoneCapable()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as capable; only a device reporting PHONE_TYPE_NONE is
        // refused.
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Only the MEDIA_MOUNTED state counts; read-only or removed storage gives false.
     */
    private static boolean isExternalStorageMounted()
    {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Expands the refresh item's action view as a spinner; before the menu exists it sets
     * progressActive so onCreateOptionsMenu can show the spinner later.
     */
    private void showRefreshAction()
    {
        boolean result = true;

        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            result = false;
        }

        progressActive = result;
    }

    /**
     * Collapses the spinner if the item exists and always clears the deferred request.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressActive = false;
    }

    /**
     * Refreshes title, elapsed time and buttons from the service, but only while the service plays
     * this playlist; otherwise the views keep what they show.
     */
    private void updatePlaybackUi()
    {
        if (audioService != null) {
            if (isPlayingThisPlaylist()) {
                // With no current track the time resets to "0:00" and only the buttons change.
                boolean playing = audioService.hasCurrentTrack();
                if (playing) {
                    // The now-playing text is fetched only when the cached title view is null,
                    // which playTrack and onStop arrange; otherwise the broadcast receiver keeps
                    // the title current.
                    if (trackTitleView == null) {
                        statusText = audioService.getNowPlayingText();
                        setTrackTitle(statusText);
                    }

                    int position = audioService.getPosition();
                    String s;

                    // getPosition returns -1 when no position is known, shown as "0:00"; other
                    // values go through TimeFormatter.
                    if (position != -1) {
                        s = TimeFormatter.format(position);
                    } else {
                        s = "0:00";
                    }

                    setTimeText(s);

                    // While playing, progressRunnable is scheduled one second later and re-posts
                    // itself, polling the position every second.
                    if (audioService.isPlaying() && (timeCurrentView != null)) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    setTimeText("0:00");
                }

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Stores the playlist in the manager's current slot and asks the manager service to write it
     * to the list file.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev396765.app388447.Radio164202.PlaylistManager.action.SAVE", null, Radio164202.this, Radio164202_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.FILENAME", "Radio164202_playlist.json");
        // The list itself does not go in the intent; the manager takes it from setCurrentPlaylist.
        Radio164202_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Polls the service position once a second while it plays and stops re-posting itself once
     * isPlaying is false. When a seek bar exists it also moves the bar and posts through it;
     * otherwise it posts through the time view.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null) {
                if (seekBar != null) {
                    String s;
                    int progress = audioService.getPosition();
                    // A position of -1 resets the display to "0:00"; the seek bar receives the raw
                    // -1.
                    if (progress != -1) {
                        s = TimeFormatter.format(progress);
                        seekBar.setProgress(progress);
                        setTimeText(s);
                    } else {
                        seekBar.setProgress(progress);
                        setTimeText("0:00");
                    }
                    // The runnable re-posts itself only while playing, so pausing or stopping ends
                    // the one-second loop.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    // This branch posts through the time view, so it relies on timeCurrentView
                    // having been found by an earlier setTimeText.
                    String s;
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        s = TimeFormatter.format(progress);
                        setTimeText(s);
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };


    /**
     * Row tap: negative positions are ignored, any other one starts that track and is logged as a
     * play event.
     */
    @Override
    public final void onTrackClick(int which)
    {
        if (which < 0) {
            return;
        }

        playTrack(which);
        Analytics.logEvent("Radio", "Play", "Radio164202");
    }

    /**
     * Each context-menu entry uses its group id as the action code and its item id as the playlist
     * position, which onContextItemSelected reads back; an invalid position gets no entries at
     * all.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int which)
    {
        if ((playlist != null) && (playlist.isValidIndex(which))) {
            AudioItem selected = playlist.getItem(which);

            if (selected != null) {
                menu.setHeaderTitle(selected.title);
                // Group 6 opens the track-info panel; it is offered only for a real item, while a
                // null item only changes the header.
                menu.add(6, which, 0, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry also needs a phone-capable device, matching the check that
            // setRingtoneFromMenu makes later.
            if ((ringtoneAllowed) && (isPhoneCapable()))
                menu.add(1, which, 0, R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                menu.add(2, which, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(3, which, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                menu.add(4, which, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio164202_activity_title);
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

    /**
     * The class names that count as parents of this screen come from the activity_000_classes
     * array.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Delegates to the shared static checker with the "material" key.
     */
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

    /**
     * Handles the return from the WRITE_SETTINGS screen opened by requestWriteSettings.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50 is the request code passed in requestWriteSettings.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // With the permission now granted, a pending request resumes in setAsSound, which
                // may still need the storage permission; a refusal drops the pending request.
                if ((permissionRequestCode != -1) && (permissionAction != -1))
                    setAsSound(permissionRequestCode, permissionAction);
            } else {
                permissionRequestCode = -1;
                permissionAction = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons by view id.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        int id = view.getId();

        // Play hands the playlist to the service and sends the play action with the current index,
        // or 0 without a playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent local = new Intent(audioService.getPlayAction(), null, Radio164202.this, audioService.getClass());
                local.putExtra("com.mivorio.dev396765.app388447.extra.TRACK_INDEX",
                        (playlist != null ? playlist.getCurrentIndex() : 0));
                local.putExtra("com.mivorio.dev396765.app388447.extra.PLAYER_TYPE", 3);
                startService(local);
                Analytics.logEvent("Radio", "Play", "Radio164202");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent local = new Intent(audioService.getPauseAction(), null, Radio164202.this, audioService.getClass());
                startService(local);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent local = new Intent(audioService.getStopAction(), null, Radio164202.this, audioService.getClass());
                startService(local);
            }
        } else if (id == R.id.prev) {
            // Previous and next go to the service when it plays this playlist; otherwise only the
            // local cursor moves and the rows are redrawn, so no playback starts.
            if (isPlayingThisPlaylist()) {
                Intent local = new Intent(audioService.getPreviousAction(), null, Radio164202.this, audioService.getClass());
                startService(local);
            } else {
                // Without a playlist nothing can move, and a long toast reports it.
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    String error = getString(R.string.error_no_playlist);
                    Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent local = new Intent(audioService.getNextAction(), null, Radio164202.this, audioService.getClass());
                startService(local);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    String error = getString(R.string.error_no_playlist);
                    Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL,
            // each with its own toast.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                String message;
                message = getString(R.string.audio_shuffle_is_on);
                setPlaylistMode(shuffleMode, message);
            } else {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                String message;
                message = getString(R.string.audio_shuffle_is_off);
                setPlaylistMode(shuffleMode, message);
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from this
            // playlist's mode or OFF when there is none.
            Playlist.RepeatMode repeatMode;
            repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id holds the playlist position set in onCreateTrackContextMenu, and the group id
        // chooses the action.
        int position = item.getItemId();
        // A position of -1 goes straight to the superclass handler.
        if (position != -1) {
            int group = item.getGroupId();
            boolean handled;
            handled = true;
            Intent local;
            switch (group) {
                // Groups 1 to 3 (ringtone, notification, alarm) pass the WRITE_SETTINGS check
                // first, then the storage check inside setAsSound; the group number doubles as the
                // request code.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setAsSound(1, position);
                        } else {
                            requestWriteSettings(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setAsSound(2, position);
                        } else {
                            requestWriteSettings(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setAsSound(3, position);
                        } else {
                            requestWriteSettings(3, position);
                        }
                    }
                    break;
                // Share builds a text/plain ACTION_SEND with describeTrack's text; errors show a
                // long toast and nothing is sent.
                case 4:
                    if (shareAllowed) {
                        local = null;
                        if (playlist != null) {
                            AudioItem selected = playlist.getItem(position);
                            if (selected != null) {
                                String what = describeTrack(selected);
                                // The fallback names the station through toolbarColor when the
                                // description comes back empty.
                                if (what.length() == 0) {
                                    what = getString(R.string.listening_to, StationNameResolver.getStationName(this, toolbarColor));
                                }
                                local = new Intent(android.content.Intent.ACTION_SEND);
                                local.setType("text/plain");
                                local.putExtra(android.content.Intent.EXTRA_TEXT, what);
                            } else {
                                String error = getString(R.string.error_could_not_get_selected_item);
                                Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            String error = getString(R.string.error_no_playlist);
                            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                        }
                        if (local != null)
                            startActivity(local);
                    }
                    break;
                // Track info only records the item and shows the panel; onPrepareDialog then
                // starts the matching loader.
                case 6:
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(position);
                        if (selected != null) {
                            pendingItem = selected;
                            showDialog(TrackInfoPanel);
                        }
                    }
                    break;
                // Download-then-play: the cache service gets a PendingIntent for the play action,
                // so playback is started by the cache side rather than by this activity.
                case 11:
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(position);
                        if ((selected == null) || (!selected.isDownloadable()) || (selected.type.isLiveStream()))
                            break;

                        // Each PendingIntent gets its own number from RequestCodeGenerator, so two
                        // requests for different tracks do not collapse into one PendingIntent.
                        int requestId = RequestCodeGenerator.next();
                        Playlist playing = playlist;
                        String title = selected.title;

                        Intent playIntent =
                                new Intent("com.mivorio.dev396765.app388447.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev396765.app388447.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev396765.app388447.extra.PLAYER_TYPE", 3);
                        if (playing != null)
                            playIntent.putExtra("com.mivorio.dev396765.app388447.extra.PLAYLIST_ID", playing.id);

                        playIntent.putExtra("com.mivorio.dev396765.app388447.extra.PLAYLIST_MANAGER_PREFIX", Radio164202_PlaylistManager.getActionPrefix());

                        if ((title != null) && (!title.isEmpty()))
                            playIntent.putExtra("com.mivorio.dev396765.app388447.extra.TITLE", title);

                        // The play intent also carries a PendingIntent that reloads the list file,
                        // built with a second fresh request code.
                        Intent loadIntent = Radio164202_PlaylistManager.buildLoadIntent(this, "Radio164202_playlist.json");
                        playIntent.putExtra("com.mivorio.dev396765.app388447.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));

                        // With flags 0, getService can return null, which is reported as a failure
                        // to start the audio service.
                        PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                        if (pendingPlayIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // goes out as a DOWNLOAD intent with AUTOPLAY true and the play
                            // PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(selected.uri, false, true, pendingPlayIntent);
                            } else {
                                local = new Intent("com.mivorio.dev396765.app388447.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                local.putExtra("com.mivorio.dev396765.app388447.extra.FROM_URI", selected.uri);
                                local.putExtra("com.mivorio.dev396765.app388447.extra.AUTOPLAY", true);
                                local.putExtra("com.mivorio.dev396765.app388447.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                startService(local);
                            }
                            Analytics.logEvent("Radio", "Play", "Radio164202");
                        } else {
                            String error = getString(R.string.error_unable_to_start_audio_service);
                            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                // Download without playback; items that are missing, not downloadable or live
                // streams are skipped.
                case 12:
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(position);
                        if ((selected == null) || (!selected.isDownloadable()) || (selected.type.isLiveStream()))
                            break;

                        if (audioCacheService != null) {
                            audioCacheService.download(selected.uri);
                        } else {
                            local = new Intent("com.mivorio.dev396765.app388447.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            local.putExtra("com.mivorio.dev396765.app388447.extra.FROM_URI", selected.uri);
                            local.putExtra("com.mivorio.dev396765.app388447.extra.AUTOPLAY", false);
                            startService(local);
                        }
                    }
                    break;
                // Cancelling a download needs the bound cache service; without it the action does
                // nothing.
                case 13:
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem selected = playlist.getItem(position);
                        if (selected != null) {
                            audioCacheService.cancelDownload(selected.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the chosen track.
                case 14:
                case 15:
                    playTrack(position);
                    Analytics.logEvent("Radio", "Play", "Radio164202");
                    break;
                // Pause and stop (groups 16 and 17) act only when the chosen row is the current
                // track of the playlist the service is playing.
                case 16:
                    if ((audioService != null) && (playlist != null)) {
                        Playlist playing = audioService.getPlaylist();
                        // isCurrentIndex ties the action to the chosen row, so pausing a different
                        // row does nothing.
                        if (playlist.isSamePlaylist(playing) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent siv = new Intent(audioService.getPauseAction(), null, Radio164202.this, audioService.getClass());
                            startService(siv);
                        }
                    }
                    break;
                case 17:
                    if ((audioService != null) && (playlist != null)) {
                        Playlist playing = audioService.getPlaylist();
                        boolean samePlaylist = playlist.isSamePlaylist(playing);
                        if (samePlaylist && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent sov = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(sov);
                        }
                    }
                    break;
                // Group 18 stops playback if the row is the one playing, and resets that item's
                // cache priority to 0 when the cache service is bound; either change redraws the
                // list.
                case 18:
                    if ((audioService != null) && (playlist != null)) {
                        boolean changed = false;
                        Playlist playing = audioService.getPlaylist();
                        boolean samePlaylist = playlist.isSamePlaylist(playing);
                        // The stop branch counts as a change even without the cache service,
                        // because playback itself stopped.
                        if (samePlaylist && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null)
                                audioCacheService.setItemPriority(playlist.getUri(position), 0);
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemPriority(playlist.getUri(position), 0);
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
                // Deleting a cached file goes to the bound cache service or, failing that, to a
                // DELETE intent.
                case 19:
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(position);
                        if (selected != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(selected.uri);
                            } else {
                                local = new Intent("com.mivorio.dev396765.app388447.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                local.putExtra("com.mivorio.dev396765.app388447.extra.FROM_URI", selected.uri);
                                startService(local);
                            }
                        }
                    }
                    break;
                // Unknown groups go to the superclass.
                default:
                    handled = false;
                    break;
            }
            if (!handled) {
                return super.onContextItemSelected(item);
            }
            return true;
        }
        // Reached only for item id -1.
        return super.onContextItemSelected(item);
    }

    /**
     * Builds the screen: inflates the control bar, wires buttons and the list, restores track-info
     * and refresh state, then either starts a playlist load through the manager or builds the list
     * directly from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio164202_activity_title);

        // The control bar comes from a ViewStub, so radio_controls is inflated into the
        // music_controls slot here.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With the inflated id set to NO_ID the inflated layout keeps its own id, so
            // onToolbarSwatchReady finds it under music_controls.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();

            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        // These buttons are looked up in the just-inflated control bar.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean showing = false;

        // Only -1 is replaced, so a value already set on the instance is kept.
        if (toolbarColor == -1)
            toolbarColor = StationNameResolver.getStationIndex(this);

        // Restores what onSaveInstanceState stored: dialog state, loader state, status text and
        // the refresh flags.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(ShowingTrackInfoSave);
            showing = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(LastBad7HtmlSave);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(GettingTrackInfoSave);

            // A restored pendingItem means the info panel was loading, which also counts as
            // showing track info.
            if (pendingItem != null)
                showing = true;

            trackInfoTitle = savedInstanceState.getString(TrackInfoTitleSave);
            trackInfoAlbum = savedInstanceState.getString(TrackInfoAlbumSave);
            trackInfoArtist = savedInstanceState.getString(TrackInfoArtistSave);
            trackInfoYear = savedInstanceState.getString(TrackInfoYearSave);
            trackInfoShoutcast = savedInstanceState.getString(TrackInfoShoutcastSave);
            trackInfoDescription = savedInstanceState.getString(TrackInfoDescriptionSave);
            trackInfoScrollY = savedInstanceState.getInt(TrackInfoScrollYSave, 0);

            statusText = savedInstanceState.getString(StatusTextSave);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressActive = savedInstanceState.getBoolean(ProgressActiveSave);
            needRefresh = savedInstanceState.getBoolean(NeedRefreshSave);
            playlistExpandable = savedInstanceState.getBoolean(PlaylistExpandableSave);
        }

        Intent intent = getIntent();

        if (intent != null) {
            // -1 when the launching intent asks for no particular track.
            autoPlayTrack = intent.getIntExtra(AutoPlayTrackFlag, -1);
            intent.getBooleanExtra(FromNotificationFlag, false);
        }

        // Generic autoplay is always off at creation; only an explicit track index from the intent
        // can start playback.
        autoPlayPending = false;

        // When the manager is already loading, no second load starts and this screen waits for
        // that load's broadcast.
        if (!Radio164202_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio164202_track_types, R.array.Radio164202_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // A screen restoring the track-info dialog asks for a max age of 0; other starts
                // accept a list up to 24 hours (86400000 ms) old.
                loadPlaylist(showingTrackInfo || showing ? 0L : 86400000L);
            } else {
                // A list that cannot be expanded is built synchronously from the four resource
                // arrays and shown at once, without any manager round trip.
                Playlist.PlaylistExpander p = new Playlist.PlaylistExpander(this);

                p.name = "Radio164202/radio_playlist_25";
                Playlist.PlaylistExpander expander = p.withResources(this,
                        R.array.Radio164202_track_files,
                        R.array.Radio164202_track_titles,
                        R.array.Radio164202_track_descriptions,
                        R.array.Radio164202_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // Fresh starts recompute the expandable flag; restored ones keep the saved value.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio164202_track_types, R.array.Radio164202_track_files);
                needRefresh = playlistExpandable;
            }
            // Re-shows the spinner for an expansion started before recreation.
            if (Radio164202_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // The rotation is recorded when a default display is available.
        if (display != null)
            rotation = display.getRotation();

        // -1 makes the controls take their tint from the toolbar theme until a swatch arrives.
        applyToolbarTheme(-1);

    }

    /**
     * Builds the two managed dialogs: the track-info dialog and the indeterminate loading panel.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        Dialog dialog;

        switch (dialogId) {
            case TrackInfoDialog:
                LayoutInflater inflater = LayoutInflater.from(this);

                // The view is kept in a field because onPrepareDialog fills it each time the
                // dialog is shown, and onSaveInstanceState reads its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog =
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.track_info_dialog_title)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok,
                                        new DialogInterface.OnClickListener()
                                        {
                                            public final void onClick(DialogInterface dialogInterface, int i)
                                            {
                                                // OK and cancel both clear the flag, so recreation
                                                // after the dialog closes does not reopen it.
                                                showingTrackInfo = false;
                                            }
                                        })
                                .setOnCancelListener(
                                        new DialogInterface.OnCancelListener()
                                        {
                                            public final void onCancel(DialogInterface dialogInterface)
                                            {
                                                showingTrackInfo = false;
                                            }
                                        })
                                .create();
                break;
            // Loading panel shown while a loader runs; onPrepareDialog starts the loader each time
            // it is shown.
            case TrackInfoPanel:
                ProgressDialog progress = new ProgressDialog(this);

                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(
                        new DialogInterface.OnCancelListener()
                        {
                            public final void onCancel(DialogInterface dialogInterface)
                            {
                                // Cancel stops the running loader and clears pendingItem so a
                                // recreated activity does not restart it.
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingItem = null;
                                    // Removing the dialog makes the next showDialog build a fresh
                                    // panel.
                                    removeDialog(TrackInfoPanel);
                                }
                            }
                        });

                dialog = progress;
                break;
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }

        return dialog;
    }

    /**
     * Inflates the options menu, keeps or removes share and refresh according to the flags, and
     * shows a spinner requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is forced into the toolbar as an always-shown action with its own icon.
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Keeping the refresh item assigns refreshMenuItem, which showRefreshAction and
        // hideRefreshAction need; removing it nulls the field so they only touch progressActive.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested earlier through progressActive is expanded now that the item
            // exists.
            if (progressActive) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Reloads the content banner when a deferred ad load happens, after the superclass step.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info loader and drops the service reference before the superclass
     * teardown.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Menu actions; handled stays true for actions fully taken here, and false ones also reach the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        boolean handled = true;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        switch (id) {
            // The scroll position is saved before the reload so restoreScroll can return to it
            // when the expanded list arrives.
            case R.id.refresh:
                saveScroll();
                reloadPlaylist();
                Analytics.logEvent("Radio", "Refresh", "Radio164202");
                Analytics.logEvent("Radio", "Refresh", null);
                break;
            // This entry always answers with the no_current_track toast.
            case R.id.goto_current_track:
                String message = getString(R.string.no_current_track);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                break;
            // The shuffle entries change the mode but return unhandled, so the superclass also
            // sees the item.
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                handled = false;
                break;
            // Repeat entries are handled only with a playlist present; without one they fall
            // through to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Radio164202.this, audioService.getClass());
                    startService(intent);
                }
                break;
            // Share text comes from the service when it has a current track, otherwise from the
            // playlist's current item, with the station name as the last fallback.
            case R.id.share:
                String what;
                String s = "";

                if ((audioService != null) && (audioService.hasCurrentTrack())) {
                    String title = audioService.getNowPlayingText();

                    // The service's placeholder no_track text is not shared as if it were a title.
                    if ((title != null) && (title.length() > 0) &&
                            (!title.equals(getString(R.string.no_track)))) {
                        s = getString(R.string.listening_to, title);
                    }

                    AudioItem ai = audioService.getCurrentItem();

                    // As in describeTrack, a web link's uri is appended after a space.
                    if ((ai != null) && (ai.isWebLink())) {
                        if (s.length() > 0)
                            s += " ";
                        s += ai.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem ai = playlist.getCurrentItem();
                    s = describeTrack(ai);
                }

                // For example, a service playing "Song" gives the listening_to text for "Song"; a
                // stopped service and no current index give the station-name text.
                if (s.length() != 0)
                    what = s;
                else
                    what = getString(R.string.listening_to, StationNameResolver.getStationName(this, toolbarColor));

                Intent share = new Intent(android.content.Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(android.content.Intent.EXTRA_TEXT, what);
                startActivity(share);
                break;
            default:
                handled = false;
                break;
        }

        if (handled)
            return handled;

        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position every time the screen leaves the foreground.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveScroll();
        retaining = false;
    }

    /**
     * Fills the track-info dialog from the stored fields, or picks and starts the loader for the
     * loading panel.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        super.onPrepareDialog(dialogId, dialog);

        // The info dialog is filled only while showingTrackInfo is set and its view exists.
        if (dialogId == TrackInfoDialog) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView textView;

                    // An empty or missing title shows the track_has_no_title text.
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String title = getString(R.string.track_has_no_title);
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                            title = trackInfoTitle;
                        textView.setText(title);
                    }

                    View heading = null;
                    View line = null;
                    View text = null;

                    // Each section is a heading, a divider line and a text view shown or hidden
                    // together, so an empty field leaves no empty heading behind.
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    text = trackInfoView.findViewById(R.id.artist_text);

                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            ((TextView) text).setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = trackInfoView.findViewById(R.id.album_text);

                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            ((TextView) text).setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = trackInfoView.findViewById(R.id.year_text);

                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            ((TextView) text).setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = trackInfoView.findViewById(R.id.shoutcast_text);

                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            ((TextView) text).setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = trackInfoView.findViewById(R.id.description_text);

                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            ((TextView) text).setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            // The saved scroll offset is applied in a posted runnable, after the
                            // new text has been laid out and can actually scroll that far.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            // Without a scroll view the offset is simply not applied.
                            if (scrollView != null)
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (dialogId == TrackInfoPanel) {
            // Chooses the loader by item kind: live streams use RemoteTrackInfoTask unless the uri
            // is the known-bad one, assets use AssetInfoTask and everything else uses
            // HtmlFetchTask.
            if (pendingItem != null) {
                // A live stream whose uri matches lastBadHtml skips the network and goes straight
                // to showTrackInfo with the empty info.
                if (pendingItem.type.isLiveStream()) {
                    // The task is stored before execute so cancelling the panel can stop it.
                    if (isNewHtml(pendingItem.uri)) {
                        RemoteTrackInfoTask task;
                        TrackInfoDownloadListener theCallback;

                        AudioItem item = pendingItem;
                        pendingItem = item;
                        theCallback = new TrackInfoDownloadListener(this, item);
                        task = new RemoteTrackInfoTask(theCallback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(pendingItem, TrackInfo.empty());
                    }
                } else {
                    MetadataTrackInfoCallback theCallback;

                    AudioItem item = pendingItem;
                    pendingItem = item;
                    theCallback = new MetadataTrackInfoCallback(this, item);

                    // Asset items are read from the APK through an AssetFileDescriptor.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(theCallback);
                        trackInfoTask = task;

                        try {
                            String url = item.uri;

                            // The playlist folder prefixes the asset path when set: folder "music"
                            // and uri "a.mp3" open "music/a.mp3".
                            if ((playlist != null) && (playlist.folder != null) && (!"".equals(playlist.folder))) {
                                url = playlist.folder + "/" + url;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(url)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new TrackInfoErrorRunnable(this, item));
                            }
                        }
                    } else {
                        // Non-asset, non-live items have their uri fetched by HtmlFetchTask.
                        HtmlFetchTask task = new HtmlFetchTask(theCallback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no item to look up, a toast runnable is posted and the failure is logged.
                if (handler != null) {
                    handler.post(new TrackInfoToastRunnable(this));
                }
                Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Receives the storage-permission answer requested in setAsSound.
     */
    @Override
    public void onRequestPermissionsResult(int id, String[] permissions, int[] grantResults)
    {
        // Codes 1 to 3 are the setAsSound ids; each maps to its RingtoneManager type and uses the
        // position stored in permissionAction.
        switch (id) {
            case 1:
                // An empty grantResults array, as when the request was interrupted, counts as a
                // refusal.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromMenu(permissionAction, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromMenu(permissionAction, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromMenu(permissionAction, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(id, permissions, grantResults);
                break;
        }
        // Reset the request code
        permissionRequestCode = -1;
        permissionAction = -1;
    }

    /**
     * When returning to a stopped screen with an expandable list, the manager's saved status
     * decides what happens.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Ads resume only in this branch.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus state = Radio164202_PlaylistManager.readStatus(this);
            // A list still marked EXPANDED is expanded again, a SAVED list is reloaded with the
            // 24-hour limit, and any other status changes nothing.
            if (state == PlaylistStatus.EXPANDED) {
                reloadPlaylist();
            } else if (state == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that state is being retained across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retaining = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate reads back: the loader's item, the known-bad uri, the dialog's fields
     * and scroll offset, the refresh flags and the status text.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // Only a non-null item is stored, so onCreate's getParcelable yields null when no load was
        // running.
        if (pendingItem != null) {
            savedInstanceState.putParcelable(GettingTrackInfoSave, pendingItem);
        }

        savedInstanceState.putString(LastBad7HtmlSave, lastBadHtml);
        savedInstanceState.putBoolean(ShowingTrackInfoSave, showingTrackInfo);

        // The scroll offset is read from the live view and saved only while the info dialog is
        // shown.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);

                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt(TrackInfoScrollYSave, trackInfoScrollY);
                }
            }
        }

        savedInstanceState.putString(TrackInfoTitleSave, trackInfoTitle);
        savedInstanceState.putString(TrackInfoAlbumSave, trackInfoAlbum);
        savedInstanceState.putString(TrackInfoArtistSave, trackInfoArtist);
        savedInstanceState.putString(TrackInfoYearSave, trackInfoYear);
        savedInstanceState.putString(TrackInfoShoutcastSave, trackInfoShoutcast);
        savedInstanceState.putString(TrackInfoDescriptionSave, trackInfoDescription);

        savedInstanceState.putBoolean(ProgressActiveSave, progressActive);
        savedInstanceState.putBoolean(NeedRefreshSave, needRefresh);
        savedInstanceState.putBoolean(PlaylistExpandableSave, playlistExpandable);
        // The title text is restored through setTrackTitle in onCreate.
        savedInstanceState.putString(StatusTextSave, statusText);
    }

    /**
     * Binds the two services once per start, registers the three receivers and refreshes the
     * playback UI.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // The player mode is read fresh each start.
        playerType = PodcastPreferences.getPlayerMode(this);

        // Binding is skipped both when bound and while a bind is still pending; the audio service
        // is bound with a START intent and the cache service with a plain one.
        if (!serviceBound) {
            if (!serviceBinding) {
                serviceBinding = true;
                Intent intent = new Intent("com.mivorio.dev396765.app388447.audio.action.START", null, Radio164202.this, AudioService.class);
                intent.putExtra("com.mivorio.dev396765.app388447.extra.PLAYER_TYPE", 3);
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
                // The cache binding happens under the same guard, so it is not repeated while the
                // audio binding is pending.
                bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
            }
        }

        // Each receiver is created and registered only when its field is null, and onStop nulls
        // the field after unregistering, so each is registered once per start.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app388447.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev396765.app388447.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev396765.app388447.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev396765.app388447.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev396765.app388447.broadcast.ERROR");
            filter.addCategory(CATEGORY_DEFAULT);

            audioServiceReceiver = new Radio164202.AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app388447.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev396765.app388447.SetRingtoneService.ERROR");
            filter.addCategory(CATEGORY_DEFAULT);

            ringtoneReceiver = new Radio164202.SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app388447.Radio164202.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev396765.app388447.Radio164202.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev396765.app388447.Radio164202.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev396765.app388447.Radio164202.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev396765.app388447.Radio164202.PlaylistManager.broadcast.ERROR");
            filter.addCategory(CATEGORY_DEFAULT);

            playlistManagerReceiver = new Radio164202.PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // If the audio service is not yet connected, this does nothing and onServiceConnected
        // repeats the update.
        updatePlaybackUi();
    }

    /**
     * Undoes onStart: stops blinking, saves an expandable list, cancels the sync task, unbinds,
     * unregisters and drops cached views.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        if (titleBlinker != null) {
            titleBlinker.stop();
        }

        // A save already in progress is not started again.
        if ((playlistExpandable) && (!Radio164202_PlaylistManager.isSaving(this)))
            savePlaylist();

        // Cancelling makes the sync loop stop at its next isCancelled check and keeps
        // onPostExecute from redrawing.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // unbindService is called only after a successful connection, when serviceBound is true.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping these views makes the next start look them up again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Applies colours extracted from the toolbar image once they are ready.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchAccent)
    {
        // -1 means no swatch colour, in which case the control bar background is left as it is.
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;

            LinearLayout theControls = (LinearLayout) findViewById(R.id.music_controls);
            if (theControls != null)
                theControls.setBackgroundColor(toolbarSwatchColor);
        }

        // A swatchAccent of -1 falls back to the theme colour inside applyToolbarTheme.
        applyToolbarTheme(swatchAccent);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * The screen uses the audio_main layout.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Mirrors AudioService broadcasts in the views, but only while the service plays this
     * playlist; broadcasts about other playlists return at once.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // The check runs before any action is read, so a session started by another screen
            // never changes this screen's title or time.
            if (!isPlayingThisPlaylist())
                return;

            if ("com.mivorio.dev396765.app388447.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev396765.app388447.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app388447.extra.PLAYER_TYPE", 0);

                // valueOf throws IllegalArgumentException for a missing or unknown state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state) {
                    // Preparing shows the new title and the pause button, stops blinking with the
                    // time made visible, and resets progress to zero.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);

                        if ((titleBlinker != null) && (timeCurrentView != null)) {
                            titleBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    // Stopped resets progress, shows play, stops blinking and clears the title
                    // unless it already shows the no_track text.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if ((titleBlinker != null) && (timeCurrentView != null)) {
                            titleBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // A title showing no_track is left alone, so the placeholder stays visible
                        // after a stop.
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                            setTrackTitle("");
                        break;
                    // Playing refreshes everything through updatePlaybackUi, which also restarts
                    // the one-second progress loop.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);

                        if ((titleBlinker != null) && (timeCurrentView != null)) {
                            titleBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        break;
                    // Paused shows the play button and starts the blinking time display.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }

                        break;
                }

                // Every state change redraws the rows so their play indicators follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev396765.app388447.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts carry SEEK_POSITION, 0 when absent, and update the seek bar
                // when present as well as the time text.
                String s;

                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.mivorio.dev396765.app388447.extra.SEEK_POSITION", 0);
                    s = TimeFormatter.format(progress);
                    seekBar.setProgress(progress);
                    setTimeText(s);
                } else {
                    int progress = intent.getIntExtra("com.mivorio.dev396765.app388447.extra.SEEK_POSITION", 0);
                    s = TimeFormatter.format(progress);
                    setTimeText(s);
                }
            } else if ("com.mivorio.dev396765.app388447.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty now-playing text becomes the no_track string.
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev396765.app388447.extra.NOW_PLAYING_TEXT");
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
                    nowPlayingText = getString(R.string.no_track);
                else {
                    // A stopped service clears a real title instead of showing new text, keeping
                    // the display consistent with the Stopped case.
                    if (audioService != null) {
                        if ((audioService.getState() == AudioService.PlaybackState.Stopped) &&
                                (statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                            nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev396765.app388447.broadcast.ERROR".equals(action)) {
                // A service error message replaces the title; a null message changes nothing.
                String message = intent.getStringExtra("com.mivorio.dev396765.app388447.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    /**
     * One pass in the background that brings the cache service's records for this playlist in line
     * with the files on disk and with what the service is playing. It reads the activity's fields
     * from the worker thread and returns whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Assigned by cacheConnection before execute; doInBackground dereferences it immediately.
         */
        Radio164202 activity;

        /**
         * Runs once per cache connection, walking every playlist item until done or cancelled.
         */
        @Override
        protected final Object doInBackground(Object[] objects)
        {
            boolean changed = false;

            // Needs both a playlist and the cache service; otherwise it reports no change.
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                boolean connected = NetworkState.isConnected();
                String url;

                // With the audio service connected, the pass also syncs playback states and
                // restarts queued downloads; without it, only file existence is checked.
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, each item is compared with
                    // AudioItem.empty().
                    AudioItem playingItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();

                    // isCancelled is checked before each item so onStop's cancel ends the walk
                    // early.
                    for (int i = 0; (i < count) && (!isCancelled()); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            url = item.uri;
                            boolean playingThis = item.isSameItem(playingItem);
                            boolean complete = activity.audioCacheService.isComplete(url);

                            // Only items that isComplete reports as complete are examined; other
                            // items only get the playback-state update below.
                            if (complete) {
                                CacheItem ci = activity.audioCacheService.getCacheItem(url);

                                if (ci.pinned) {
                                    // File existence is checked on every run; a missing file
                                    // makes pinned items lose their flag and resets downloaded
                                    // items to NONE.
                                    boolean checkExists = ((activity.audioCacheService != null) &&
                                            (ci.fileName != null) && (ci.fileName.length() > 0) &&
                                            (new File(activity.audioCacheService.getFilePath(ci.fileName)).exists()));
                                    if (!checkExists) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else {
                                    // An unpinned DOWNLOADED entry whose file is present gets the
                                    // flag set instead; changed becomes true in both cases.
                                    if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean checkExists = ((activity.audioCacheService != null) &&
                                                (ci.fileName != null) && (ci.fileName.length() > 0) &&
                                                (new File(activity.audioCacheService.getFilePath(ci.fileName)).exists()));

                                        if (!checkExists)
                                            activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                        else
                                            activity.audioCacheService.setItemFlag(url, true);
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState state = ci.state;

                                // Queued downloads are restarted only while the network is
                                // connected, and only for downloadable, non-live items.
                                if (connected && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && (!item.type.isLiveStream())) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    // An entry still marked PLAYING or STREAMING that is not the
                                    // item now playing is set to STOPPED.
                                    if ((!samePlaylist) || (!playingThis)) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The item now playing is marked STREAMING or PLAYING according to
                            // isStreaming, or PAUSED when paused; a stopped service changes
                            // nothing.
                            if (samePlaylist && playingThis) {
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.CacheState state2;

                                    if (activity.audioService.isStreaming()) {
                                        state2 = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state2 = CacheItem.CacheState.PLAYING;
                                    }
                                    activity.audioCacheService.setItemStatus(url, state2);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Same file-existence checks as above, without the playback-state steps.
                    int count = activity.playlist.size();

                    for (int i = 0; (i < count) && (!isCancelled()); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            url = item.uri;
                            boolean complete = activity.audioCacheService.isComplete(url);

                            if (complete) {
                                CacheItem ci = activity.audioCacheService.getCacheItem(url);

                                if (ci.pinned) {
                                    boolean checkExists = ((activity.audioCacheService != null) &&
                                            (ci.fileName != null) && (ci.fileName.length() > 0) &&
                                            (new File(activity.audioCacheService.getFilePath(ci.fileName)).exists()));
                                    if (!checkExists) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (ci.state ==
                                        CacheItem.CacheState.DOWNLOADED) {
                                    boolean checkExists = ((activity.audioCacheService != null) &&
                                            (ci.fileName != null) && (ci.fileName.length() > 0) &&
                                            (new File(activity.audioCacheService.getFilePath(ci.fileName)).exists()));

                                    if (!checkExists)
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    else
                                        activity.audioCacheService.setItemFlag(url, true);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService tracker = activity.audioCacheService;
            }

            // Autoboxed to Boolean, which onPostExecute casts back.
            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the main thread after the pass and redraws the list when something changed.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;

            // A cancelled task or an unchanged cache leaves the list alone.
            if ((!isCancelled()) && (changed) && (activity.recyclerView != null)) {
                RecyclerView.Adapter theAdapter = activity.recyclerView.getAdapter();
                if (theAdapter != null) {
                    theAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Applies the playlist manager's answers: a loaded or expanded list replaces the playlist
     * field, a missing file triggers an expansion, and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            Playlist thePlaylist;
            String action = intent.getAction();

            // For a loaded list, the saved modes are applied, the service's position is carried
            // over, the list is shown and saved again.
            if ("com.mivorio.dev396765.app388447.Radio164202.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced: true when the service is
                // connected and has no list or a list matching the old one.
                boolean samePlaylist = ((audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || (audioService.getPlaylist().isSamePlaylist(playlist))));
                // Saved repeat and shuffle modes override the ones stored in the file.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // A null list from the manager leaves the current playlist as it is.
                thePlaylist = Radio164202_PlaylistManager.getCurrentPlaylist();
                if (thePlaylist != null) {
                    playlist = thePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // playlistChanged runs first so the new list carries the service's index and
                    // state before the rows are drawn.
                    playlistChanged(playlist);
                    refreshList();
                    savePlaylist();

                    // A service that was idle or on this playlist receives the new object, so both
                    // keep working on one list.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    if ((audioService != null) && (isPlayingThisPlaylist())) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (titleBlinker != null)
                                titleBlinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev396765.app388447.Radio164202.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list means it is rebuilt from resources through an expansion.
                reloadPlaylist();
            } else if ("com.mivorio.dev396765.app388447.Radio164202.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The expanded list is handled like a loaded one, except that it is not saved
                // again here and the spinner is hidden afterwards.
                boolean samePlaylist = ((audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || (audioService.getPlaylist().isSamePlaylist(playlist))));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                thePlaylist = Radio164202_PlaylistManager.getCurrentPlaylist();
                if (thePlaylist != null) {
                    playlist = thePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The expanded list is already saved by the manager when SAVE_AFTER_EXPANDING
                    // was set in reloadPlaylist.
                    playlistChanged(playlist);
                    refreshList();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Hidden even when no list came back, so the spinner cannot stay open.
                hideRefreshAction();
            } else if ("com.mivorio.dev396765.app388447.Radio164202.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is parsed with valueOf, which throws for an unknown name; only
                // ERROR_EXPANDING has an effect.
                String data = intent.getStringExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.STATUS");

                if (data != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(data);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.mivorio.dev396765.app388447.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev396765.app388447.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Ids of the two managed dialogs, shared by showDialog, removeDialog, onCreateDialog and
     * onPrepareDialog; they must differ.
     */
    private static final int TrackInfoDialog = 2;
    private static final int TrackInfoPanel = 3;

    /**
     * Category added to every local broadcast filter registered in onStart.
     */
    private static final String CATEGORY_DEFAULT = "android.intent.category.DEFAULT";
    /**
     * Intent extra naming a track to play on launch.
     */
    private static final String AutoPlayTrackFlag = "AutoPlayTrack";
    private static final String FromNotificationFlag = "fromNotification";
    /**
     * Name of the shared preference file holding the shuffle and repeat modes.
     */
    private static final String PREFS_AUDIOACTIVITY = "com.mivorio.dev396765.app388447.AudioActivity";
    private static final String PREFS_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Keys in the activity-private preferences written by saveScroll.
     */
    private static final String PREFS_LISTINDEX = "listIndex";
    private static final String PREFS_PLAYERSTATE = "playerState";
    private static final String PREFS_CURRENTTRACK = "currentTrack";
    /**
     * Bundle keys for onSaveInstanceState and onCreate; renaming one would stop that value from
     * being restored.
     */
    private static final String ShowingTrackInfoSave = "ShowingTrackInfo";
    private static final String LastBad7HtmlSave = "LastBad7Html";
    private static final String GettingTrackInfoSave = "GettingTrackInfo";
    private static final String TrackInfoTitleSave = "TrackInfoTitle";
    private static final String TrackInfoAlbumSave = "TrackInfoAlbum";
    private static final String TrackInfoArtistSave = "TrackInfoArtist";
    private static final String TrackInfoYearSave = "TrackInfoYear";
    private static final String TrackInfoShoutcastSave = "TrackInfoShoutcast";
    private static final String TrackInfoDescriptionSave = "TrackInfoDescription";
    private static final String TrackInfoScrollYSave = "TrackInfoScrollY";
    /**
     * Key for progressActive, the deferred spinner request.
     */
    private static final String ProgressActiveSave = "StartProgressWhenActionReady";
    private static final String NeedRefreshSave = "NeedRefreshAction";
    private static final String PlaylistExpandableSave = "PlaylistIsExpandable";
    private static final String StatusTextSave = "StatusText";
}
