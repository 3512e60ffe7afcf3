/*
 * Shows a radio track list in a RecyclerView and controls playback through a bound AudioService,
 * with an AudioCacheService for downloads and cache state. onCreate either builds the playlist
 * directly from resource arrays or asks the Radio75964_PlaylistManager service to load a saved
 * JSON file, and loaded or expanded playlists come back as local broadcasts to
 * PlaylistManagerReceiver. onStart binds both services and registers three receivers; onStop saves
 * an expandable playlist, cancels the cache sync task, unbinds and unregisters, so bindings and
 * receivers exist only while the activity is started. Play, pause, stop and track changes go to
 * the service as intents through startService, and the service's broadcasts update the title,
 * elapsed time, buttons and list rows. The playlist field is shared state that the service
 * connections, the receivers, the menus and the background CacheSyncTask all read or replace.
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
import android.content.res.Resources;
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * Acts as its own click listener for the transport buttons and as the context-menu and row-click
 * listener of TrackListAdapter; updateRecyclerAdapter passes this activity to the adapter for
 * those roles.
 */
public class Radio75964 extends MivorioActivity implements View.OnClickListener,
        TrackListAdapter.ContextMenuListener, TrackListAdapter.TrackClickListener
{
    private static boolean startupFlag = true;

    /**
     * Static, so every instance shares one checker; isParentReachable asks it about the "material"
     * key each time it is called.
     */
    private static ParentChecker parentLookup = new ParentChecker();

    /**
     * Set only from a usable vibrant swatch in onToolbarSwatchReady, where it also becomes the
     * background of the music controls layout.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle; it survives recreation under "StatusText", and the
     * Stopped and now-playing handlers compare it with the no_track string to decide whether to
     * blank the title.
     */
    private String statusText;
    /**
     * Comes from the binder in onServiceConnected and is cleared in onDestroy; until the
     * connection completes it is null, so nearly every playback path checks it before use.
     */
    private AudioService audioService;
    /**
     * Created and registered in onStart and unregistered and nulled in onStop; a null value means
     * no receiver is registered, which is what onStart tests before creating a new one.
     */
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * Null whenever the cache service is not bound; download and delete paths then fall back to
     * starting the cache service with an intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * A new task is started on every cache service connection and cancelled in onStop, so at most
     * one sync runs per started period.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated once when the track info dialog is created; onPrepareDialog fills its fields and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog; saved from the live view, restored from the
     * bundle, reapplied after layout in onPrepareDialog and reset to 0 for each newly fetched
     * track.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo text fields hold what the track info dialog displays; fillTrackInfo sets them
     * and they are written to and read from the saved-state bundle so the dialog can be rebuilt
     * after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched while the progress dialog is up; it is cleared on
     * success, failure or cancel, and a restored non-null value marks the info dialog as showing
     * in onCreate.
     */
    AudioItem trackInfoItem;
    /**
     * The running info fetch; the progress dialog's cancel listener and onDestroy cancel it and
     * clear the reference.
     */
    TrackInfoLoader trackInfoLoader;
    /**
     * URL whose info request last reported an error; isNewTrackInfoHtml skips another network
     * request for it. Declared volatile so a write from the loader callback is visible to other
     * threads reading it.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that can be expanded; only then is the
     * playlist loaded from and saved to the JSON file through the manager service, and only then
     * does onRestart refresh it.
     */
    private boolean playlistExpandable;
    private boolean pendingPlayFirst;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh animation that was requested before the refresh menu item existed;
     * onCreateOptionsMenu starts the animation when it finds this set.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the options menu keeps the refresh item; it follows playlistExpandable and
     * is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible; its OK and cancel handlers clear
     * it, and it is saved so the state survives recreation.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private TrackInfoTask cacheStateListener;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Station index resolved once in onCreate; -1 means not yet resolved. It feeds
     * StationNameResolver for the share text fallback.
     */
    int sourceIndex = -1;
    /**
     * Menu group (1 ringtone, 2 notification, 3 alarm) and row position waiting for a permission;
     * -1 in both means nothing is pending. They must outlive the trip to the system settings
     * screen and the runtime permission prompt, so they live in fields rather than locals.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestItem = -1;
    /**
     * Refreshed from PodcastPreferences at every onStart.
     */
    private PlayerMode streamSource = PlayerMode.STREAM;
    /**
     * One Toast reused by showToast, so repeated shuffle or repeat changes update the same toast
     * instead of creating a new one each time.
     */
    private Toast toast = null;
    /**
     * Tint for the transport buttons and the title and time text; applyToolbarColors replaces it
     * with a theme or swatch color.
     */
    private int controlColor = -536870913;
    private int controlSecondaryColor = -536870913;
    /**
     * serviceBound is true from connection until onStop or a disconnect; bindRequested stops
     * onStart from calling bindService again while a bind is still pending. onStop resets both
     * after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags gate both the context menu entries and their handlers; with the values here only
     * share and track info appear, and the ringtone, notification and alarm paths stay off.
     */
    private boolean showRingtoneOption = false;
    private boolean showNotificationOption = false;
    private boolean showAlarmOption = false;
    private boolean showShareOption = true;
    private boolean showShareAction = true;
    /**
     * Current phase of the paused-time blink; each timer tick applies it and then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so posted runnables run on that thread; loader
     * callbacks post their dialog work through it.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is consumed
     * once, either when the service connects or when a loaded playlist reaches
     * updateRecyclerAdapter, whichever finds both the service and the playlist.
     */
    private int autoPlayIndex = -1;

    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder is cast to ServiceBinder and its serviceRef read; the checks after this
            // line tolerate a null service.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;

            // Runs before the playlist is handed over, so it only has an effect when the service
            // is already playing this same playlist.
            updatePlaybackUi();

            // When the service is paused on this playlist, the elapsed time starts blinking right
            // away instead of waiting for the next state broadcast.
            if(audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }

            if(playlist != null && audioService != null)
            {
                final Playlist servicePlaylist = audioService.getPlaylist();

                // If the service already holds a non-empty playlist that matches this one, the
                // activity adopts the service's object so both share one current index and state.
                // A non-empty but different service playlist is left alone, so whatever the
                // service plays keeps playing.
                if(servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if(playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        // The player type value 3 is the same one set on every assignment and
                        // intent in this class.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(isAudioCacheEnabled());

                        // The adapter is pointed at the adopted object so row highlighting follows
                        // the service's current track.
                        final TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();

                        if(adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // A null or empty service playlist is replaced with this activity's playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isAudioCacheEnabled());
                }

                // An auto-play request takes precedence; the return skips the play-first branch,
                // and pendingPlayFirst is cleared so neither fires twice.
                if(autoPlayIndex >= 0)
                {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    pendingPlayFirst = false;
                    return;
                }

                if(pendingPlayFirst)
                {
                    playTrack(0);
                    pendingPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;

            // These file calls are made before the sync task is created, so the task starts only
            // after they have run.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.preloadFile("Radio75964_cache.dat");
            // A fresh task per connection, because an AsyncTask can run only once; owner must be
            // set before execute since doInBackground dereferences it immediately.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = Radio75964.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // On an unexpected disconnect the cache reference itself is not cleared here; only the
            // bound flag and the listener are reset.
            cacheBound = false;
            cacheStateListener = null;
        }
    };

    // Toggles the visibility of the current time text while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if(currentTimeView != null)
            {
                // Each tick shows or hides the time view and flips the phase. Starting from
                // blinkVisible false, the first tick hides the text, the second shows it, and so
                // on until stopBlinking forces it visible.
                if(blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Reads the service position on each run; -1 is shown as "0:00". The runnable reposts
            // itself one second later only while the service is playing, so it stops on its own
            // when playback stops or pauses.
            if(audioService != null)
            {
                // With a seek bar present, both the bar and the time text are updated and the
                // repost goes through the bar; otherwise only the time text is updated and the
                // repost goes through the time view.
                if(seekBar != null)
                {
                    final int position = audioService.getPosition();

                    if(position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if(audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }

                    return;
                }

                final int position = audioService.getPosition();

                if(position != -1)
                {
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    setCurrentTimeText("0:00");
                }

                if(audioService.isPlaying())
                {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    public void onDelayedAdLoad()
    {
        // After the superclass's delayed load, the banner is loaded into the content ad layout.
        super.onDelayedAdLoad();

        AdManager.loadBanner(this,
                (LinearLayout)findViewById(
                        R.id.contentAdLayout));
    }

    @Override
    public void onClick(View v)
    {
        if(v != null)
        {
            // Dispatches on the clicked view's id; a null view is ignored.
            final int id = v.getId();

            if(id == R.id.play)
            {
                if(audioService != null)
                {
                    // The playlist is handed over before the play intent so the service plays this
                    // list; the track index is the playlist's current index, or 0 when there is no
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    intent.putExtra("com.mivorio.dev396765.app388447.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev396765.app388447.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio75964");
                }
            }
            else if(id == R.id.pause)
            {
                if(audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if(id == R.id.stop)
            {
                if(audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if(id == R.id.prev)
            {
                // When the service is playing this playlist, the previous and next buttons move
                // playback in the service; otherwise only the local current index moves and the
                // list is redrawn, with no audio started.
                if(isPlayingPlaylist())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else
                {
                    if(playlist != null)
                    {
                        playlist.previous();

                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if(adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if(id == R.id.next)
            {
                if(isPlayingPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else
                {
                    if(playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);

                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if(id == R.id.indicator_shuffle)
            {
                // Shuffle toggles between the two modes; setShuffleMode applies the change to both
                // playlists, persists it and shows the toast.
                if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if(id == R.id.indicator_repeat)
            {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF. With no playlist the mode counts
                // as OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode repeatMode =
                        playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch(repeatMode)
                {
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
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        // Each entry's group id selects the action and its item id is the row position;
        // onContextItemSelected reads both back. It also handles groups 11 to 19, which this
        // method does not add.
        if(playlist != null && playlist.isValidIndex(position))
        {
            final AudioItem item = playlist.getItem(position);

            if(item != null)
            {
                menu.setHeaderTitle(item.title);

                // track info
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs the flag and a device reporting a phone type, the same test
            // setAsRingtone applies again.
            if(showRingtoneOption && isGsmPhone())
            {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if(showNotificationOption)
            {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if(showAlarmOption)
            {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if(showShareOption)
            {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id carries the row position set when the menu was built; -1 is passed to the
        // superclass untouched.
        final int position = item.getItemId();

        if(position != -1)
        {
            final int group = item.getGroupId();

            switch(group)
            {
            case 1: // ringtone
                // Groups 1 to 3 first need the system write-settings grant; if it is missing, a
                // dialog leads to the settings screen and onActivityResult resumes the flow with
                // the stored group and position.
                if(showRingtoneOption)
                {
                    if(canWriteSettings())
                    {
                        applyWithStoragePermission(1, position);
                    }
                    else
                    {
                        showSettingsPermissionDialog(1, position);
                    }
                }
                break;
            case 2: // notification sound
                if(showNotificationOption)
                {
                    if(canWriteSettings())
                    {
                        applyWithStoragePermission(2, position);
                    }
                    else
                    {
                        showSettingsPermissionDialog(2, position);
                    }
                }
                break;
            case 3: // alarm sound
                if(showAlarmOption)
                {
                    if(canWriteSettings())
                    {
                        applyWithStoragePermission(3, position);
                    }
                    else
                    {
                        showSettingsPermissionDialog(3, position);
                    }
                }
                break;

            case 4: // share
                if(showShareOption)
                {
                    // Sharing a row builds a text/plain intent from the item's now-playing text; a
                    // missing playlist or item shows an error toast and no chooser.
                    Intent intent = null;

                    if(playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);

                        if(audioItem != null)
                        {
                            String nowPlayingText = buildNowPlayingText(audioItem);

                            // An empty text falls back to the station name from
                            // StationNameResolver.
                            if(nowPlayingText.length() == 0)
                            {
                                nowPlayingText = getString(R.string.listening_to,
                                        StationNameResolver.getStationName(this, sourceIndex));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }

                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if(intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;
            case 6: // track info
                {
                    if(playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);

                        if(audioItem != null)
                        {
                            // The item is stored first because onPrepareDialog for dialog 3 starts
                            // the fetch from this field.
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                }
                break;
            case 11: // download and play when done
                {
                    if(playlist != null)
                    {
                        final AudioItem audioItem = playlist.getItem(position);

                        // Only downloadable, non-live items can be downloaded; live streams and
                        // other items fall through without any feedback.
                        if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            // The PLAY intent is wrapped in a PendingIntent that the cache service
                            // fires when the download completes, so the track starts then. The two
                            // separate RequestCodeGenerator values keep the two PendingIntents
                            // from being matched to one another or to an earlier one.
                            final int downloadRequestCode = RequestCodeGenerator.next();
                            final Playlist expPlaylist = playlist;
                            final String trackTitle = audioItem.title;

                            final Intent playOnDownload = new Intent("com.mivorio.dev396765.app388447.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playOnDownload.putExtra("com.mivorio.dev396765.app388447.extra.TRACK_INDEX", position);
                            playOnDownload.putExtra("com.mivorio.dev396765.app388447.extra.PLAYER_TYPE", 3);

                            if(expPlaylist != null)
                            {
                                // The playlist id, manager action prefix and title travel with the
                                // intent so the service can identify the playlist and track when
                                // it is fired.
                                playOnDownload.putExtra("com.mivorio.dev396765.app388447.extra.PLAYLIST_ID",
                                        expPlaylist.id);
                            }

                            playOnDownload.putExtra("com.mivorio.dev396765.app388447.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio75964_PlaylistManager.getActionPrefix());
                            if(trackTitle != null && !trackTitle.isEmpty())
                            {
                                playOnDownload.putExtra("com.mivorio.dev396765.app388447.extra.TITLE", trackTitle);
                            }

                            // A second PendingIntent, which loads this activity's saved playlist
                            // file, is nested inside the play intent.
                            final Intent onPlaylistLoaded = Radio75964_PlaylistManager.createLoadIntent(this,
                                    "Radio75964_playlist.json");
                            final PendingIntent afterLoaded = PendingIntent.getService(this,
                                    RequestCodeGenerator.next(), onPlaylistLoaded, 0);

                            playOnDownload.putExtra("com.mivorio.dev396765.app388447.extra.PLAYLIST_LOAD_INTENT",
                                    afterLoaded);

                            final PendingIntent onDownload = PendingIntent.getService(this, downloadRequestCode,
                                    playOnDownload, 0);

                            // Without a PendingIntent the download is not started and an error
                            // toast is shown instead.
                            if(onDownload != null)
                            {
                                // When bound, the cache service is called directly; otherwise it
                                // is started with a DOWNLOAD intent carrying the same URL, the
                                // autoplay flag and the PendingIntent as extras.
                                if(audioCacheService != null)
                                {
                                    audioCacheService.startDownload(audioItem.uri, false, true, onDownload);
                                }
                                else
                                {
                                    final String url = audioItem.uri;
                                    final boolean playImmediately = true;
                                    final Intent serviceIntent =
                                            new Intent("com.mivorio.dev396765.app388447.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);

                                    serviceIntent.putExtra(
                                            "com.mivorio.dev396765.app388447.extra.FROM_URI",
                                            url);
                                    serviceIntent.putExtra(
                                            "com.mivorio.dev396765.app388447.extra.AUTOPLAY",
                                            playImmediately);
                                    serviceIntent.putExtra(
                                            "com.mivorio.dev396765.app388447.extra.AUTOPLAY_INTENT",
                                            onDownload);
                                    startService(serviceIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Radio", "Play", "Radio75964");
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }

                        }
                    }
                }
                break;
            case 12: // download
                {
                    if(playlist != null)
                    {
                        final AudioItem audioItem = playlist.getItem(position);

                        if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            // Same download path as above but with autoplay off and no completion
                            // intent.
                            if(audioCacheService == null)
                            {
                                final String url = audioItem.uri;
                                final boolean playImmediately = false;
                                final Intent serviceIntent =
                                        new Intent("com.mivorio.dev396765.app388447.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);

                                serviceIntent.putExtra(
                                        "com.mivorio.dev396765.app388447.extra.FROM_URI",
                                        url);
                                serviceIntent.putExtra(
                                        "com.mivorio.dev396765.app388447.extra.AUTOPLAY",
                                        playImmediately);
                                startService(serviceIntent);
                            }
                            else
                            {
                                audioCacheService.download(audioItem.uri);
                            }
                        }
                    }
                }
                break;
            case 13: // cancel download
                {
                    // Cancelling needs a bound cache service; when unbound, nothing happens.
                    if(playlist != null && audioCacheService != null)
                    {
                        final AudioItem audioItem = playlist.getItem(position);

                        if(audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;
            case 14:
            // Both ids play the row through playTrack and log the play event.
            case 15: // play
                {
                    playTrack(position);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio75964");
                }
                break;
            case 16: // pause
                {
                    if(audioService != null && playlist != null)
                    {
                        // Pause and stop act only when the service holds this playlist and the row
                        // is its current track; autoplay is switched off before the intent so the
                        // service does not continue afterwards.
                        boolean pauseAudio = playlist.isSamePlaylist(audioService.getPlaylist());

                        if(pauseAudio && playlist.isCurrentIndex(position))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            final Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());

                            startService(intent);
                        }
                    }
                }
                break;
            case 17: // stop
                {
                    if(audioService != null && playlist != null)
                    {
                        boolean stopAudio = playlist.isSamePlaylist(audioService.getPlaylist());

                        if(stopAudio && playlist.isCurrentIndex(position))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            final Intent intent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());

                            startService(intent);
                        }
                    }
                }
                break;
            case 18:
                {
                    // Stops the row if it is playing and resets its cache priority to 0; for a row
                    // that is not playing only the priority is reset, and only when the cache
                    // service is bound. The list is redrawn only when one of these ran.
                    if(audioService != null && playlist != null)
                    {
                        boolean stopAudio = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean refreshList = false;

                        if(stopAudio && playlist.isCurrentIndex(position))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            audioService.stopPlayback();

                            if(audioCacheService != null)
                            {
                                audioCacheService.setItemPriority(playlist.getUri(position), 0);
                            }

                            refreshList = true;
                        }
                        else if(audioCacheService != null)
                        {
                            audioCacheService.setItemPriority(playlist.getUri(position), 0);
                            refreshList = true;
                        }

                        if(refreshList)
                        {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
            // Deletes the cached file directly when bound, or by starting the cache service with a
            // DELETE intent when not.
            case 19: // delete cached file
                {
                    if(playlist != null)
                    {
                        final AudioItem audioItem = playlist.getItem(position);

                        if(audioItem != null)
                        {
                            if(audioCacheService == null)
                            {
                                final String url = audioItem.uri;
                                final Intent serviceIntent =
                                        new Intent("com.mivorio.dev396765.app388447.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);

                                serviceIntent.putExtra(
                                        "com.mivorio.dev396765.app388447.extra.FROM_URI",
                                        url);
                                startService(serviceIntent);
                            }
                            else
                            {
                                audioCacheService.deleteCached(audioItem.uri);
                            }
                        }
                    }
                }
                break;
            default:
                // Unknown groups go to the superclass; every handled group returns true even when
                // its guard skipped the action.
                return super.onContextItemSelected(item);
            }

            return true;
        }
        else
        {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onTrackClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if(position >= 0)
        {
            playTrack(position);

            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio75964");
        }
    }

    private boolean canWriteSettings()
    {
        // Before API 23 write-settings is granted at install time, so it is reported as available.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    private boolean isGsmPhone()
    {
        // Returns true for any phone type other than PHONE_TYPE_NONE, so CDMA and SIP devices
        // count as well; a missing TelephonyManager also returns true.
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        int phoneType;

        if(tm == null)
        {
            // If status unknown, assume we can change the ringtone
            return true;
        }

        phoneType = tm.getPhoneType();
        return phoneType != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isStorageMounted()
    {
        // Only MEDIA_MOUNTED counts; read-only or removed storage makes ringtone setting fail with
        // a toast.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio75964_activity_title);

        // The stub is replaced by the radio_controls layout; an inflated id of -1 (View.NO_ID)
        // leaves the inflated root with the id from its own layout.
        final ViewStub vs = (ViewStub)findViewById(R.id.music_controls);

        if(vs != null)
        {
            vs.setLayoutResource(R.layout.radio_controls);
            vs.setInflatedId(-1);

            if(vs.inflate() == null)
            {
                vs.setVisibility(View.GONE);
            }
        }

        // The button fields are looked up after the stub is inflated, so views it added can be
        // found.
        if(playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if(playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if(pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if(pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        if(stopButton == null)
        {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }

        if(stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // This local shadows the field: it also becomes true when a track info item is restored,
        // while the field keeps only the saved flag.
        boolean showingTrackInfo = false;

        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        // The list's size is declared fixed, so adapter content changes do not trigger a relayout
        // of the RecyclerView itself.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);
        if(sourceIndex == -1)
        {
            sourceIndex = StationNameResolver.getStationIndex(this);
        }

        // Restores dialog text, the last failed info URL, the title, refresh-animation state and
        // expandability written by onSaveInstanceState.
        if(savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(
                    "ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(
                    "LastBad7Html");

            trackInfoItem = (AudioItem)savedInstanceState.getParcelable(
                    "GettingTrackInfo");

            if(trackInfoItem != null)
            {
                showingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(
                    "TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString(
                    "TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString(
                    "TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString(
                    "TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString(
                    "TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString(
                    "TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt(
                    "TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            if(statusText != null)
            {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();

        if(intent != null)
        {
            // -1 when the extra is absent, which means no auto-play.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingPlayFirst = false;

        // When the manager service is idle, the playlist is obtained now; when it is busy, the
        // result comes later through the PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast.
        if(!Radio75964_PlaylistManager.isLoadingOrExpanding(this))
        {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio75964_track_types,
                    R.array.Radio75964_track_files);

            if(playlistExpandable)
            {
                needRefreshAction = true;

                // The maximum file age is 0 when track info is showing and otherwise
                // DAY_IN_MILLIS, 86,400,000 ms; the manager applies the value when deciding
                // whether the saved file can be used.
                final long ageCutoff = (this.showingTrackInfo || showingTrackInfo) ?
                        0 : (DateUtils.DAY_IN_MILLIS);

                loadPlaylistFile(ageCutoff);
            }
            else
            {
                // A non-expandable playlist is built synchronously from four parallel resource
                // arrays and shown at once, without going through the manager service.
                Playlist.PlaylistExpander loader = new Playlist.PlaylistExpander(this);
                loader.name = "Radio75964/radio_playlist_11";

                Playlist.PlaylistExpander arrayLoader = loader.withResources(this, R.array.Radio75964_track_files,
                        R.array.Radio75964_track_titles,
                        R.array.Radio75964_track_descriptions,
                        R.array.Radio75964_track_types);
                arrayLoader.source = Playlist.PlaylistSource.AUTOMATIC;
                // Shuffle comes from the saved preference, while repeat always starts OFF here.
                arrayLoader.shuffleMode = getShuffleMode();
                arrayLoader.repeatMode = Playlist.RepeatMode.OFF;
                arrayLoader.ownerClassName = this.getClass().getName();

                playlist = arrayLoader.build();

                updateRecyclerAdapter();
            }
        }
        else
        {
            // On a fresh start with the manager busy, expandability is recomputed; after
            // recreation the restored values are kept.
            if(savedInstanceState == null)
            {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio75964_track_types,
                        R.array.Radio75964_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Restores the refresh spinner when the manager is still expanding; before the menu
            // exists this only sets startProgressWhenReady.
            if(Radio75964_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        {
            AdManager.loadBanner(this,
                    (LinearLayout)findViewById(
                            R.id.contentAdLayout));
        }

        final Display display =
                ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE))
                        .getDefaultDisplay();

        if(display != null)
        {
            lastRotation = display.getRotation();
        }

        // -1 tells applyToolbarColors to take the color from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        final MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is pinned to the toolbar with a share icon, or removed when share is
        // disabled.
        if(showShareAction)
        {
            final MenuItem item = menu.findItem(R.id.share);

            if(item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if(item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when the playlist can be re-expanded; a spinner requested
        // before the menu existed starts now that the item can be held.
        if(needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if(startProgressWhenReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Items that leave this true are passed on to the superclass after being handled; the
        // shuffle items do so, and the repeat items do so when there is no playlist.
        boolean propagateItemSelected = true;

        switch(item.getItemId())
        {
        case R.id.refresh:
            {
                // The scroll position is saved before the re-expand so updateRecyclerAdapter can
                // restore it when the new list arrives.
                saveScrollPosition();
                reloadPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio75964");

                Analytics.logEvent("Radio", "Refresh", null);
            }
            propagateItemSelected = false;
            break;
        case R.id.goto_current_track:
            Toast.makeText(Radio75964.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            propagateItemSelected = false;
            break;
        case R.id.shuffle_mode_off:

            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.repeat_mode_off:
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                propagateItemSelected = false;
            }

            break;
        case R.id.repeat_mode_all:
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                propagateItemSelected = false;
            }

            break;
        case R.id.repeat_mode_single:
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                propagateItemSelected = false;
            }

            break;
        case R.id.share:
            {
                // Share text prefers the service's now-playing text unless it is empty or the
                // no_track string, followed by the URI for web links; without a current service
                // track the local current item is used; the station name is the final fallback.
                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                String shareText = "";

                if(audioService != null && audioService.hasCurrentTrack())
                {
                    String stationName = audioService.getNowPlayingText();

                    if(stationName != null && stationName.length() > 0
                            && !stationName.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, stationName);
                    }

                    AudioItem item1 = audioService.getCurrentItem();

                    if(item1 != null && item1.isWebLink())
                    {
                        if(shareText.length() > 0)
                        {
                            shareText += " ";
                        }

                        shareText += item1.uri;
                    }
                }
                else
                {
                    if(playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        AudioItem item1 = playlist.getCurrentItem();

                        shareText = buildNowPlayingText(item1);
                    }
                }

                if(shareText.length() == 0)
                {
                    shareText = getString(R.string.listening_to,
                            StationNameResolver.getStationName(this, sourceIndex));
                }

                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
            }

            propagateItemSelected = false;
            break;

        case R.id.stop:
            // Stops through the service, and is consumed even when no service is bound.
            if(audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }

            propagateItemSelected = false;
            break;
        default:
            break;
        }

        if(propagateItemSelected)
        {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // The player mode preference is re-read on every start.
        streamSource = PodcastPreferences.getPlayerMode(this);

        // Bind to the audio service
        if(!serviceBound && !bindRequested)
        {
            // Both services are bound under one guard so a repeated onStart does not bind twice;
            // the audio bind uses a START intent carrying the player type.
            bindRequested = true;

            final Intent intent = new Intent("com.mivorio.dev396765.app388447.audio.action.START", null,
                    this, AudioService.class);

            intent.putExtra("com.mivorio.dev396765.app388447.extra.PLAYER_TYPE", 3);

            bindService(intent, audioConnection, BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Receivers are registered with LocalBroadcastManager, so only broadcasts sent inside this
        // app reach them; each is created only when onStop has cleared it.
        if(audioReceiver == null)
        {
            final IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev396765.app388447.broadcast.STATE_CHANGED");

            filter.addAction("com.mivorio.dev396765.app388447.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev396765.app388447.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev396765.app388447.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev396765.app388447.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if(audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if(ringtoneReceiver == null)
        {
            final IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev396765.app388447.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.mivorio.dev396765.app388447.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if(ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if(playlistReceiver == null)
        {
            final IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev396765.app388447.Radio75964.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.mivorio.dev396765.app388447.Radio75964.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev396765.app388447.Radio75964.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev396765.app388447.Radio75964.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev396765.app388447.Radio75964.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if(playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver,
                        filter);
            }
        }

        // Until the service connects this does nothing, because audioService is still null;
        // onServiceConnected calls it again.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only an expandable playlist is refreshed on restart: EXPANDED status re-expands from
        // resources, SAVED reloads the file with a one-day cutoff, and other statuses leave the
        // list alone.
        if(playlistExpandable)
        {
            AdManager.resume();

            final PlaylistStatus status = Radio75964_PlaylistManager.getStatus(this);

            if(status == PlaylistStatus.EXPANDED)
            {
                reloadPlaylist();
            }
            else if(status == PlaylistStatus.SAVED)
            {
                final long ageCutoff = DateUtils.DAY_IN_MILLIS;
                loadPlaylistFile(ageCutoff);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The pending info item is saved so that restoring the activity marks the track info as
        // showing.
        if(trackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo",
                    trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is taken from the live dialog only when it is showing; otherwise no
        // offset is written and onCreate restores 0.
        if(showingTrackInfo && trackInfoView != null)
        {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if(scrollView != null)
            {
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
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Persists the first visible row, the playlist state and its current track before the
        // activity can be stopped.
        saveScrollPosition();

        retainingInstance = false;
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Blinking stops first so the timer does not keep running while the activity is invisible.
        if (blinker != null) {
            blinker.stop();
        }

        // An expandable playlist is written out before the activity becomes invisible, unless the
        // manager is saving or expanding it.
        if(playlistExpandable)
        {
            // The save is skipped while the manager is saving or expanding.
            if(!Radio75964_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylistFile();
            }
        }

        if(cacheSyncTask != null)
        {
            // The sync task is cancelled before unbinding; doInBackground checks isCancelled
            // between tracks and stops early.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the service
        if(serviceBound)
        {
            // Both flags are reset so the next onStart binds again.
            unbindService(audioConnection);

            serviceBound = false;
            bindRequested = false;
        }

        if(cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Each receiver is unregistered and nulled, which lets onStart register a fresh one.
        if(audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if(ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if(playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping these references forces setTrackTitle and resetProgress to look the views up
        // again.
        this.trackTitleView = null;
        this.seekBar = null;

        // Collapses the spinner and clears any pending start request.
        stopRefreshAnimation();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onDestroy()
    {
        // A running info fetch is cancelled so it cannot post dialogs to a destroyed activity.
        if(trackInfoLoader != null)
        {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }

        this.trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch(id)
        {
        case 2: // track info
            // Dialog 2 is filled each time it is shown. Each optional field shows its heading,
            // separator line and text together when non-empty, or hides all three.
            if(this.showingTrackInfo && this.trackInfoView != null)
            {
                TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);

                if(title != null)
                {
                    title.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);

                if(trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if(artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if(artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if(artist != null)
                    {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if(artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }

                    if(artist != null)
                    {
                        artist.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);

                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if(albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if(albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if(album != null)
                    {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if(albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }

                    if(album != null)
                    {
                        album.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);

                if(trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if(yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if(yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if(year != null)
                    {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if(yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }

                    if(year != null)
                    {
                        year.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if(shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if(shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if(shoutcast != null)
                    {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if(shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if(shoutcast != null)
                    {
                        shoutcast.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);

                if(trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if(descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if(descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if(description != null)
                    {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                        if(scrollView != null)
                        {
                            // The scroll is posted so it runs after the dialog's layout; it is
                            // applied only when there is a description to show.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if(descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if(descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if(description != null)
                    {
                        description.setVisibility(View.GONE);
                    }
                }
            }
            break;
        case 3: // getting track info
            // Showing dialog 3 starts the fetch. Live streams query remote station info unless the
            // URL last failed, in which case empty info is shown at once; other items read
            // metadata from an asset or fetch the URI.
            if(trackInfoItem != null)
            {
                final AudioItem item1 = trackInfoItem;

                if(item1.type.isLiveStream())
                {
                    if(isNewTrackInfoHtml(item1.uri))
                    {
                        trackInfoItem = item1;

                        // On error the URL is remembered so the next request for it skips the
                        // network; on success the result goes to showTrackInfo.
                        final Downloader.DownloadListener listener =
                                new Downloader.DownloadListener()
                                {
                                    @Override
                                    public void onError(String url, int code)
                                    {
                                        // Remembers the url whose info page gave no result, so
                                        // the next request for it skips the network call. The
                                        // task then reports the empty info.
                                        lastBadHtml = url;
                                    }

                                    @Override
                                    public void onTrackInfo(TrackInfo info)
                                    {
                                        showTrackInfo(item1, info);
                                    }
                                };

                        final RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                        trackInfoLoader = task;
                        task.execute(new String[] {item1.uri});
                    }
                    else
                    {
                        showTrackInfo(item1, TrackInfo.empty());
                    }
                }
                else
                {
                    trackInfoItem = item1;

                    // Asset metadata and fetched metadata both report to a listener built from
                    // this activity and the item.
                    final MetadataCallback listener = new Radio75964$16(this, item1);

                    if(item1.isAsset())
                    {
                        final AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoLoader = task;

                        try
                        {
                            String filePath = item1.uri;
                            // Asset paths are relative to the playlist's folder; for example
                            // folder "radio" and uri "a.mp3" open "radio/a.mp3", while a null or
                            // empty folder uses the uri alone.
                            String folder = playlist != null ? playlist.folder : null;

                            if(folder != null && !"".equals(folder))
                            {
                                filePath = folder + "/" + filePath;
                            }

                            task.execute(new AssetFileDescriptor[] {getAssets().openFd(filePath)});
                        }
                        catch(IOException e)
                        {
                            // If the asset cannot be opened, the fetch state is cleared and a
                            // runnable is posted instead of running the task.
                            e.printStackTrace();

                            trackInfoLoader = null;
                            trackInfoItem = null;

                            if(mainHandler != null)
                            {
                                mainHandler.post(new Radio75964$17(this, item1));
                            }

                            return;
                        }
                    }
                    else
                    {
                        final HtmlFetchTask task = new HtmlFetchTask(listener);
                        trackInfoLoader = task;
                        task.execute(new String[] {item1.uri});
                    }
                }
            }
            else
            {
                // Without an item there is nothing to fetch; a runnable is posted and the failure
                // is logged.
                if(mainHandler != null)
                {
                    mainHandler.post(new Radio75964$18(this));
                }

                Analytics.logEvent("Radio", "Show Track Info",
                        "Error (AudioItem null)");
            }

            break;
        default:
            break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch(id)
        {
        case 2: // track info
            {
                // Managed dialogs are created once per id and reused until removeDialog; the
                // inflated view is kept so onPrepareDialog can fill it on every show.
                this.trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);

                final android.support.v7.app.AlertDialog.Builder builder
                        = new android.support.v7.app.AlertDialog.Builder(this);

                final Dialog dialog = builder
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog1, int which)
                            {
                                // Both OK and cancel clear showingTrackInfo, so the dialog is not
                                // reopened after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog1)
                            {
                                showingTrackInfo = false;
                            }
                        }).create();

                return dialog;
            }

        case 3: // getting track info
            {
                final ProgressDialog dialog =
                        new ProgressDialog(this);

                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling stops the loader and removes the dialog so the next showDialog(3)
                // creates a fresh one and starts a new fetch; with no loader running, cancelling
                // does nothing extra.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if(trackInfoLoader != null)
                        {
                            trackInfoLoader.cancel(true);

                            trackInfoLoader = null;
                            trackInfoItem = null;

                            removeDialog(3);
                        }
                    }
                });

                return dialog;
            }
        default:
            break;
        }

        return super.onCreateDialog(id);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is being retained for a configuration change; onPause clears the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        final Resources resources = getResources();

        // Parent activity class names come from a string array resource.
        return resources.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio75964_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentLookup.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int vibrant, int mutedSwatch)
    {
        // A vibrant value of -1 leaves the control background unchanged; the muted swatch is
        // passed on, and -1 there makes applyToolbarColors use the theme color.
        if(vibrant != -1)
        {
            toolbarColor = vibrant;

            final LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);

            if(musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(mutedSwatch);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    private String buildNowPlayingText(AudioItem item)
    {
        // Builds "title (album, artist, year)" from the non-empty parts: title "Song" with artist
        // "Band" gives "Song (Band)", and with album "Live" added gives "Song (Live, Band)". Web
        // links append the URI after a space; without a title only the URI is used. The result is
        // always wrapped in the listening_to string, even when empty.
        String nowPlayingText = "";

        if(item != null)
        {
            final String title = item.title;

            if(title != null && title.length() > 0)
            {
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;

                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;

                if(hasAlbum || hasArtist || hasYear)
                {
                    nowPlayingText = title + " (";

                    if(hasAlbum)
                    {
                        nowPlayingText += album;

                        if(hasArtist)
                        {
                            nowPlayingText += ", " + artist;
                        }

                        if(hasYear)
                        {
                            nowPlayingText += ", " + year;
                        }
                    }
                    else if(hasArtist)
                    {
                        nowPlayingText += artist;

                        if(hasYear)
                        {
                            nowPlayingText += ", " + year;
                        }
                    }
                    else if(hasYear)
                    {
                        nowPlayingText += year;
                    }

                    nowPlayingText += ")";
                }
                else
                {
                    nowPlayingText = title;
                }

                if(item.isWebLink())
                {
                    if(nowPlayingText.length() > 0)
                    {
                        nowPlayingText += " ";
                    }

                    nowPlayingText += item.uri;
                }
            }
            else
            {
                final String fragment = item.uri;

                if(fragment != null && fragment.length() > 0)
                {
                    nowPlayingText = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    private void applyWithStoragePermission(int requestCode, int position)
    {
        // The request is stored before any prompt so the asynchronous permission callbacks know
        // which action and row to apply.
        this.pendingRequestCode = requestCode;
        this.pendingRequestItem = position;

        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // When the system advises explaining the request, a dialog does so first and requests
            // on OK; otherwise the request is made directly with the group as its request code, so
            // onRequestPermissionsResult can map it back.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch(which)
                                {
                                case Dialog.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Radio75964.this,
                                            new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode);
                                    break;
                                case Dialog.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingRequestItem = -1;
                                    break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingRequestItem = -1;
                            }
                        });
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else
        {
            // With storage permission already granted, the action runs at once and the pending
            // values are cleared.
            switch(requestCode)
            {
            case 1:
                setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }

            pendingRequestCode = -1;
            pendingRequestItem = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes 1 to 3 match the menu groups; the row comes from pendingRequestItem, and a
        // denied or empty result does nothing.
        switch(requestCode)
        {
        case 1:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsRingtone(pendingRequestItem, RingtoneManager.TYPE_RINGTONE);
            }

            break;
        case 2:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsRingtone(pendingRequestItem, RingtoneManager.TYPE_NOTIFICATION);
            }

            break;
        case 3:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsRingtone(pendingRequestItem, RingtoneManager.TYPE_ALARM);
            }

            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Pending values are cleared after every result, including codes handed to the superclass.
        pendingRequestCode = -1;
        pendingRequestItem = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData)
    {
        // 50 is the request code used when showSettingsPermissionDialog opens the write-settings
        // screen. On return the grant is checked again: if present the flow continues to the
        // storage permission step with the stored values, otherwise they are cleared.
        if(requestCode == 50)
        {
            if(canWriteSettings())
            {
                if(pendingRequestCode != -1 && pendingRequestItem != -1)
                {
                    applyWithStoragePermission(pendingRequestCode, pendingRequestItem);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingRequestItem = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, resultData);
    }

    private void showSettingsPermissionDialog(final int requestCode, final int position)
    {
        // Stores the request so onActivityResult can resume it after the settings screen closes;
        // negative or cancel clears it.
        this.pendingRequestCode = requestCode;
        this.pendingRequestItem = position;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch(which)
                        {
                        case Dialog.BUTTON_POSITIVE:
                            {
                                final Intent writeSettingsPermissionIntent
                                        = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                                // The package URI points the settings screen at this app's own
                                // entry.
                                writeSettingsPermissionIntent.setData(Uri.parse("package:"
                                        + "com.mivorio.dev396765.app388447"));
                                startActivityForResult(writeSettingsPermissionIntent,
                                        50);
                            }
                            break;
                        case Dialog.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingRequestItem = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingRequestItem = -1;
                    }
                });
    }

    private void setAsRingtone(int position, int ringtoneType)
    {
        // Checks run in order: mounted storage, a playlist, a valid index, a non-live item, and a
        // phone type for ringtones. Each failure shows a toast and starts nothing.
        if(isStorageMounted())
        {
            if(playlist != null)
            {
                final AudioItem item = playlist.isValidIndex(position)
                        ? playlist.getItem(position)
                        : null;

                if(item != null)
                {
                    if(item.type.isLiveStream())
                    {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    if(!isGsmPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The ringtone service gets the item, the playlist folder and the type; its
                    // result arrives as a broadcast to SetRingtoneReceiver.
                    final Intent intent = new Intent(this, SetRingtoneService.class);

                    intent.putExtra("com.mivorio.dev396765.app388447.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev396765.app388447.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev396765.app388447.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int ringtoneType)
    {
        int nameId;

        switch(ringtoneType)
        {
        case RingtoneManager.TYPE_RINGTONE:
            nameId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            nameId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            nameId = R.string.alarm_sound;
            break;
        default:
            // Only the three RingtoneManager types used in this class are accepted; any other
            // value throws.
            throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }

        return getString(nameId);
    }

    private void setRepeatMode(Playlist.RepeatMode value, String toastMessage)
    {
        // The mode is applied to the service and the local playlist, then persisted as the enum
        // name under REPEAT_MODE, which getSavedRepeatMode reads back with valueOf.
        if(audioService != null)
        {
            audioService.setRepeatMode(value);
        }

        if(playlist != null)
        {
            playlist.repeatMode = value;
        }

        final SharedPreferences pref = getAudioPreferences();

        if(pref != null)
        {
            final SharedPreferences.Editor editor = pref.edit();

            if(editor != null)
            {
                editor.putString("REPEAT_MODE",
                        value.name());
                // commit writes synchronously, so a following read sees the new mode.
                editor.commit();
            }
        }

        if(toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    private void showToast(String message)
    {
        // Null or empty messages are ignored, which lets menu handlers pass null to change a mode
        // silently.
        if(message != null && message.length() > 0)
        {
            if(toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void showPermissionDialog(String message,
                                               DialogInterface.OnClickListener onClickListener,
                                               DialogInterface.OnCancelListener onCancelListener)
    {
        // The same listener handles both buttons and tells them apart by the which argument.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    private void setShuffleMode(Playlist.ShuffleMode value, String toastMessage)
    {
        // The service's playlist can be a different object from the local one, so both are set,
        // and the mode is persisted under PLAYLIST_MODE.
        if(playlist != null)
        {
            playlist.shuffleMode = value;
        }

        Playlist aplaylist = null;

        if(audioService != null)
        {
            aplaylist = audioService.getPlaylist();
        }

        if(aplaylist != null)
        {
            aplaylist.shuffleMode = value;
        }

        final SharedPreferences pref = getAudioPreferences();

        if(pref != null)
        {
            final SharedPreferences.Editor editor = pref.edit();

            if(editor != null)
            {
                editor.putString("PLAYLIST_MODE",
                        value.name());
                editor.commit();
            }
        }

        if(toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    void showTrackInfo(final AudioItem item, final TrackInfo info)
    {
        // Can be called from a loader callback: the fetch state is cleared at once, and the dialog
        // work is posted to the handler's thread, where it removes the progress dialog, fills the
        // fields, resets the scroll and shows dialog 2.
        trackInfoLoader = null;
        trackInfoItem = null;

        if(mainHandler != null)
        {
            mainHandler.post(new Runnable() {
                @Override
                public void run()
                {
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // The logged label records whether the item's URL differs from the one that
                    // last failed.
                    Analytics.logEvent("Radio", "Show Track Info",
                            isNewTrackInfoHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    private void fillTrackInfo(AudioItem item, TrackInfo info)
    {
        String shoutcast;

        // Empty info is detected by identity with TrackInfo.empty(). With real info the title
        // becomes the item title, two line separators and the song title, and the station block
        // has five lines: status, current and unique listeners, peak, max and bitrate.
        if(info != null && info != TrackInfo.empty())
        {
            final String br = System.getProperty("line.separator");

            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + br + br + info.getSongTitle()
                    : item.title;

            final StringBuilder sb = new StringBuilder();

            sb.append(getString((info.status != 0)
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(br);
            sb.append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(br);
            sb.append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(info.peakListeners))).append(br);
            sb.append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(info.maxListeners))).append(br);
            sb.append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(info.bitrate)));

            shoutcast = sb.toString();
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        // Artist, album and year are blanked so onPrepareDialog hides those rows; the description
        // comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private boolean isNewTrackInfoHtml(String url)
    {
        // False for a null URL or the URL that last failed, so that URL is not requested again
        // until another one fails.
        return url != null && !url.equals(lastBadHtml);
    }

    private boolean isCachedFileAvailable(String fileName)
    {
        // True only when bound, the name is non-empty and the file exists at the path the cache
        // service gives for it.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private static boolean isAudioCacheEnabled()
    {
        // Always false, so every setAutoPlay(isAudioCacheEnabled()) call switches autoplay off.
        return false;
    }

    private void loadPlaylistFile(long ageCutoffMSecs)
    {
        // Asks the manager to load the saved JSON playlist with the given maximum age; the answer
        // comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers reloadPlaylist.
        final Intent intent = new Intent("com.mivorio.dev396765.app388447.Radio75964.PlaylistManager.action.LOAD",
                null, this, Radio75964_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.FILENAME",
                "Radio75964_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.MAX_AGE_MILLISECS",
                ageCutoffMSecs);
        startService(intent);
    }

    private void reloadPlaylist()
    {
        final Intent intent = new Intent("com.mivorio.dev396765.app388447.Radio75964.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio75964_PlaylistManager.class);

        // A playlist with this name and modes is built and handed to the manager through a static
        // setter, while the intent carries the resource ids to expand from and asks for a save
        // afterwards.
        Playlist.PlaylistExpander loader = new Playlist.PlaylistExpander(this);
        loader.name = "Radio75964/radio_playlist_11";
        loader.source = Playlist.PlaylistSource.AUTOMATIC;
        loader.shuffleMode = getShuffleMode();
        loader.repeatMode = Playlist.RepeatMode.OFF;
        loader.ownerClassName = this.getClass().getName();

        Radio75964_PlaylistManager.setCurrentPlaylist(loader.build());

        intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio75964_track_files);
        intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio75964_track_titles);
        intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio75964_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio75964_track_types);
        intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.FILENAME",
                "Radio75964_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        startRefreshAnimation();
    }

    private void savePlaylistFile()
    {
        final Intent intent = new Intent("com.mivorio.dev396765.app388447.Radio75964.PlaylistManager.action.SAVE",
                null, this, Radio75964_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.FILENAME",
                "Radio75964_playlist.json");
        // The manager receives the playlist through a static setter; the intent itself carries
        // only the file name.
        Radio75964_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updateRecyclerAdapter()
    {
        if(recyclerView == null)
        {
            return;
        }

        // The adapter is created once and afterwards only given the new playlist, which keeps the
        // row listeners wired to this activity.
        if(recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio75964));
        }
        else
        {
            TrackListAdapter adapter = (TrackListAdapter)
                    recyclerView.getAdapter();

            if(adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        // A pending auto-play starts only when the service is stopped or paused on another
        // playlist, so a list reload never interrupts current playback; the pending request is
        // cleared even when nothing starts.
        if(playlist != null && audioService != null)
        {
            if(autoPlayIndex >= 0)
            {
                final boolean playingPlaylist =
                        playlist.isSamePlaylist((audioService.getPlaylist()));
                if(audioService.isStopped() || (audioService.isPaused() && !playingPlaylist))
                {
                    playTrack(autoPlayIndex);
                }

                autoPlayIndex = -1;
            }
            else if(pendingPlayFirst)
            {
                final boolean playingPlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !playingPlaylist))
                {
                    playTrack(0);
                }
            }
            else
            {
                // With nothing pending, it returns without touching pendingPlayFirst.
                return;
            }

            pendingPlayFirst = false;
        }
    }

    private SharedPreferences getAudioPreferences()
    {
        // Shuffle and repeat share this preference file, separate from the per-activity file that
        // holds scroll position.
        return getSharedPreferences(
                "com.mivorio.dev396765.app388447.AudioActivity",
                Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAudioPreferences();
        // A saved name wins; valueOf throws if the stored name is not a ShuffleMode constant.
        // Without one, the local playlist, then the service, then SEQUENTIAL decide.
        String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null)
        {
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }

        if(shuffleMode == null)
        {
            if(playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else
            {
                if(audioService != null)
                {
                    shuffleMode = audioService.getShuffleMode();
                }
                else
                {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode()
    {
        SharedPreferences prefs = getAudioPreferences();
        String name = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
        // Without a saved name repeat defaults to OFF; an unknown stored name makes valueOf throw.
        return name != null ? Playlist.RepeatMode.valueOf(name) : Playlist.RepeatMode.OFF;
    }

    private void startRefreshAnimation()
    {
        // With the menu item available the spinner shows now; otherwise the request is remembered
        // for onCreateOptionsMenu.
        if(refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation()
    {
        if(refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        // Cleared in both cases so a later menu creation does not restart the spinner.
        startProgressWhenReady = false;
    }

    private void restoreScrollPosition()
    {
        // getPreferences uses a file private to this activity, the same one saveScrollPosition
        // writes.
        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);

        if(pref != null)
        {
            int scrollIndex = pref.getInt(
                    "listIndex", 0);

            if(this.layoutManager != null)
            {
                layoutManager.scrollToPosition(scrollIndex);
            }
        }
    }

    private void saveScrollPosition()
    {
        if(this.layoutManager != null)
        {
            // -1 means no row is completely visible, which is stored as 0.
            int scrollIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if(scrollIndex == -1)
            {
                scrollIndex = 0;
            }

            final SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);

            if(pref != null)
            {
                final SharedPreferences.Editor editor = pref.edit();

                if(editor != null)
                {
                    editor.putInt("listIndex", scrollIndex);

                    // The playlist state name and current index are stored with the scroll row.
                    if(playlist != null)
                    {
                        editor.putString("playerState",
                                playlist.state.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void setTrackTitle(String title)
    {
        // statusText is updated even when the view cannot be found, so the text still survives
        // recreation.
        statusText = title;

        if(trackTitleView == null)
        {
            trackTitleView =
                    (TextView)findViewById(R.id.track_title);
        }

        if(trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    private static String getEventName()
    {
        final String activityType = "Radio";

        return activityType.toLowerCase() + "_event";
    }

    private void playTrack(int position)
    {
        if(playlist != null)
        {
            // The local index moves first, then the item is read through the adapter at the same
            // position; without an adapter or item, or without a service, nothing is played.
            playlist.setCurrentIndex(position);
        }

        final TrackListAdapter adapter = (TrackListAdapter)
                recyclerView.getAdapter();

        final AudioItem item = adapter != null
                ? (AudioItem)adapter.getItem(position)
                : null;

        if(item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("com.mivorio.dev396765.app388447.extra.TRACK_INDEX", position);

            startService(intent);

            // Dropping the title view reference makes the next updatePlaybackUi set the title from
            // the service, because it only sets the title when that reference is null.
            if(trackTitleView != null)
            {
                trackTitleView = null;
            }

            // When not bound, the play intent doubles as the bind intent; otherwise the controls
            // refresh at once.
            if(!serviceBound)
            {
                bindRequested = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackUi();
            }
        }
    }

    private void updatePlaybackUi()
    {
        // Acts only while the service holds this playlist. The elapsed time shows the service
        // position, or "0:00" for -1 or no current track, and the one-second updater starts only
        // while playing and a time view exists.
        if(audioService != null && isPlayingPlaylist())
        {
            if(audioService.hasCurrentTrack())
            {
                if(trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                final int totalTime = audioService.getPosition();

                this.setCurrentTimeText(totalTime != -1 ?
                        TimeFormatter.format(totalTime) : "0:00");

                if(audioService.isPlaying())
                {
                    if(currentTimeView != null)
                    {
                        this.currentTimeView.postDelayed(this.progressUpdater, 1000);
                    }
                }
            }
            else
            {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void setCurrentTimeText(String value)
    {
        // The time view is looked up lazily, and not at all when the layout lacks it.
        if(currentTimeView == null)
        {
            currentTimeView = (TextView)
                    findViewById(R.id.time_current);
        }

        if(currentTimeView != null)
        {
            currentTimeView.setText(value);
        }
    }

    private void resetProgress()
    {
        // The seek bar is looked up here if onStop cleared it.
        if(seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        if(seekBar != null)
        {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    private void startBlinking()
    {
        if(blinker != null)
        {
            blinker.start();
        }
    }

    private void stopBlinking()
    {
        // The time view is forced visible so stopping mid-blink does not leave it hidden; without
        // the view the timer keeps running.
        if(blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void applyToolbarColors(int color)
    {
        // -1 takes the primary color of the toolbar theme; if that attribute does not resolve,
        // controlColor keeps its previous value.
        if(color == -1)
        {
            final int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

            if(themeId != 0)
            {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
                controlColor = color;
            }
        }
        else
        {
            controlColor = color;
        }

        // The secondary color starts as the control color and is derived from the theme when the
        // theme attribute resolves.
        controlSecondaryColor = controlColor;

        final int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

        if(themeId != 0)
        {
            controlSecondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId),
                    controlColor);
        }

        final ImageView play = (ImageView)findViewById(R.id.play);

        if(play != null)
        {
            play.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pause = (ImageView)findViewById(R.id.pause);

        if(pause != null)
        {
            pause.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView trackTitle = (TextView)findViewById(R.id.track_title);

        if(trackTitle != null)
        {
            trackTitle.setTextColor(controlColor);
        }

        final TextView timeCurrent = (TextView)findViewById(R.id.time_current);

        if(timeCurrent != null)
        {
            timeCurrent.setTextColor(controlColor);
        }

        final ImageView stop = (ImageView)findViewById(R.id.stop);

        if(stop != null)
        {
            stop.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // The pause button shows only when playing and the service holds this playlist; in every
        // other case the play button shows, so exactly one of the two is visible whenever both are
        // found.
        boolean show = playing && isPlayingPlaylist();

        if(playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if(playButton != null)
        {
            if(show)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if(pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if(pauseButton != null)
        {
            if(show)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isPlayingPlaylist()
    {
        // True whenever the service holds a matching playlist, whatever its playback state.
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist((audioService.getPlaylist()));
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if(audioService != null && newPlaylist != null)
        {
            final Playlist audioPlaylist = audioService.getPlaylist();

            if(audioPlaylist != null)
            {
                Playlist.prepare();

                // When the service holds another object, the new playlist is only handed over if
                // it matches the service's playlist; otherwise the method returns and the service
                // keeps its own.
                if(!audioPlaylist.isSameObject((Object)playlist))
                {
                    if(!audioPlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    // The service playlist's index is kept when its item matches the service's
                    // current item, which assumes the same ordering; otherwise the current item is
                    // searched in the new playlist, first as an item and then by URI. For example,
                    // if it sits at index 2 in the new list, 2 becomes current.
                    int playingTrackIndex = audioPlaylist.getCurrentIndex();

                    if(playingTrackIndex == -1 || !AudioItem.areSame(audioPlaylist.getItem(playingTrackIndex),
                            audioService.getCurrentItem()))
                    {
                        final AudioItem uiItem = audioService.getCurrentItem();

                        if(uiItem != null)
                        {
                            playingTrackIndex = newPlaylist.indexOf(uiItem);

                            if(playingTrackIndex == -1)
                            {
                                playingTrackIndex = newPlaylist.indexOfUri(uiItem.uri);
                            }
                        }
                        else
                        {
                            playingTrackIndex = -1;
                        }
                    }

                    if(newPlaylist.isValidIndex(playingTrackIndex))
                    {
                        newPlaylist.setCurrentIndex(playingTrackIndex);
                    }
                }

                // The new playlist takes the service's playback state before it is handed over.
                newPlaylist.state = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            // Broadcasts are ignored unless the service holds this playlist, so another activity's
            // playback does not change this screen.
            if(!isPlayingPlaylist())
            {
                return;
            }
            else if("com.mivorio.dev396765.app388447.broadcast.STATE_CHANGED".equals(action))
            {
                final String stateStr = intent.getStringExtra("com.mivorio.dev396765.app388447.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app388447.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or not a PlaybackState name.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);

                switch(state)
                {
                // Preparing shows the pause button and a zeroed time; Stopped resets progress and
                // blanks the title unless it is the no_track text; Playing refreshes and starts
                // the time updates; Paused shows play and starts blinking.
                case Preparing:
                    if(audioService != null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    updatePlayPauseButtons(true);
                    stopBlinking();

                    if(seekBar != null)
                    {
                        seekBar.setProgress(0);
                    }

                    setCurrentTimeText("0:00");
                    break;
                case Stopped:
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlinking();

                    if(statusText != null && !statusText.equals(
                            getString(R.string.no_track)))
                    {
                        setTrackTitle("");
                    }

                    break;
                case Playing:
                    updatePlaybackUi();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;
                case Paused:
                    updatePlayPauseButtons(false);
                    startBlinking();
                    break;
                default:
                    break;
                }

                // Rows are redrawn after every state change so the current row's indicator follows
                // playback.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }

                return;
            }
            else if("com.mivorio.dev396765.app388447.broadcast.POSITION_CHANGED".equals(
                    action))
            {
                // Seek position extras default to 0; the seek bar moves only when it is still
                // held.
                if(seekBar != null)
                {
                    final int position = intent.getIntExtra("com.mivorio.dev396765.app388447.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    final int position = intent.getIntExtra("com.mivorio.dev396765.app388447.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if("com.mivorio.dev396765.app388447.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // An empty text shows no_track. When the service is stopped and the title is not
                // already no_track, the title is blanked instead of showing the text.
                String nowPlaying = intent.getStringExtra("com.mivorio.dev396765.app388447.extra.NOW_PLAYING_TEXT");

                if(nowPlaying == null || nowPlaying.length() == 0)
                {
                    nowPlaying = getString(R.string.no_track);
                }
                else
                {
                    if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                    {
                        if(statusText != null && !statusText.equals(
                                getString(R.string.no_track)))
                        {
                            nowPlaying = "";
                        }
                    }
                }

                setTrackTitle(nowPlaying);
            }
            else if("com.mivorio.dev396765.app388447.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if("com.mivorio.dev396765.app388447.broadcast.ERROR".equals(action))
            {
                // A missing error message leaves the title unchanged.
                final String errorString = intent.getStringExtra(
                        "com.mivorio.dev396765.app388447.extra.ERROR_MESSAGE");

                if(errorString != null)
                {
                    setTrackTitle(errorString);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts; both actions are matched
     * here without any UI change.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if("com.mivorio.dev396765.app388447.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if("com.mivorio.dev396765.app388447.SetRingtoneService.ERROR".equals(
                    action))
            {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            // Loaded and expanded playlists replace the local one, take the saved repeat and
            // shuffle modes, are synced into the service and shown; a loaded one is also saved
            // back to the file.
            if("com.mivorio.dev396765.app388447.Radio75964.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(
                    action))
            {
                // Computed before the playlist is replaced. No service gives false; a service with
                // no playlist gives true; a service holding a matching playlist gives true; a
                // service holding a different one gives false.
                boolean updateService = !(audioService == null ||
                        (audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSamePlaylist(playlist)));

                final Playlist.RepeatMode
                        repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode
                        shuffleMode = getShuffleMode();

                Playlist loaded =
                        Radio75964_PlaylistManager.getCurrentPlaylist();

                if(loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    updateRecyclerAdapter();
                    // Saving right after loading writes the restored repeat and shuffle modes back
                    // to the file.
                    savePlaylistFile();

                    if(updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // Resumes blinking when the new list is the one the service has paused on.
                    if(audioService != null && isPlayingPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
            }
            else if("com.mivorio.dev396765.app388447.Radio75964.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(
                    action))
            {
                // A playlist that cannot be loaded from the file is rebuilt from resources.
                reloadPlaylist();
            }
            else if("com.mivorio.dev396765.app388447.Radio75964.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(
                    action))
            {
                // The expanded playlist goes through the same steps as a loaded one but is not
                // saved here, since the expand request already asked for a save; the spinner stops
                // at the end whether or not a playlist arrived.
                boolean updateService = !(audioService == null ||
                        (audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSamePlaylist(playlist)));

                final Playlist.RepeatMode
                        repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode
                        shuffleMode = getShuffleMode();

                Playlist loaded =
                        Radio75964_PlaylistManager.getCurrentPlaylist();

                if(loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    updateRecyclerAdapter();

                    if(updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
            }
            else if("com.mivorio.dev396765.app388447.Radio75964.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(
                    action))
            {
            }
            else if("com.mivorio.dev396765.app388447.Radio75964.PlaylistManager.broadcast.ERROR".equals(
                    action))
            {
                // Only the ERROR_EXPANDING status stops the spinner; valueOf throws on an unknown
                // status string.
                String playlistStatusString =
                        intent.getStringExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.STATUS");

                if(playlistStatusString != null)
                {
                    final PlaylistStatus playlistStatus =
                            PlaylistStatus.valueOf(playlistStatusString);

                    switch(playlistStatus)
                    {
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
     * Runs on a background thread and reads the owner's fields directly. It reconciles cache
     * records with the files on disk and with what the service is playing, and returns whether any
     * record changed so onPostExecute can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio75964 owner;

        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean changed = false;

            if(owner.playlist != null && owner.audioCacheService != null)
            {
                // Queued downloads are started only when NetworkState reports a connection.
                final boolean preload = NetworkState.isConnected();

                if(owner.audioService != null)
                {
                    final boolean matchingPlaylist =
                            owner.playlist.isSamePlaylist((owner.audioService.getPlaylist()));
                    // When the service plays another playlist, items are compared with
                    // AudioItem.empty(), so no row counts as the current track.
                    final AudioItem audioServiceItem = matchingPlaylist
                            ? (owner.audioService.getCurrentItem())
                            : (AudioItem.empty());
                    final int trackCount = owner.playlist.size();

                    for(int trackIndex = 0; trackIndex < trackCount; ++trackIndex)
                    {
                        if(isCancelled())
                        {
                            break;
                        }

                        final AudioItem audioItem = owner.playlist.getItem(trackIndex);

                        if(audioItem == null)
                        {
                            continue;
                        }

                        final String fromUri = audioItem.uri;
                        final boolean audioServiceCurrentTrack = audioItem.isSameItem(audioServiceItem);

                        // Only URIs the cache service reports as complete are reconciled against
                        // files.
                        if(owner.audioCacheService.isComplete(fromUri))
                        {
                            final CacheItem cacheItem = owner.audioCacheService.getCacheItem(fromUri);

                            // A pinned item whose file is gone loses its flag; an unpinned
                            // DOWNLOADED item gains the flag if its file exists, otherwise its
                            // status falls back to NONE.
                            if(cacheItem.pinned)
                            {
                                if(!owner.isCachedFileAvailable(cacheItem.fileName))
                                {
                                    owner.audioCacheService.setItemFlag(
                                            fromUri, false);
                                    changed = true;
                                }
                            }
                            else if(cacheItem.state ==
                                    CacheItem.CacheState.DOWNLOADED)
                            {
                                if(owner.isCachedFileAvailable(cacheItem.fileName))
                                {
                                    owner.audioCacheService.setItemFlag(fromUri,
                                            true);
                                }
                                else
                                {
                                    owner.audioCacheService.setItemStatus(fromUri,
                                            CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }

                            final CacheItem.CacheState cacheState =
                                    cacheItem.state;

                            // A queued, downloadable, non-live item is downloaded when online; a
                            // PLAYING or STREAMING record that is not the service's current track
                            // becomes STOPPED.
                            if(preload &&
                                    cacheState == CacheItem.CacheState.QUEUED)
                            {
                                if(audioItem.isDownloadable() &&
                                        !audioItem.type.isLiveStream())
                                {
                                    owner.audioCacheService.download(audioItem.uri);
                                }
                            }
                            else if((cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) &&
                                    (!matchingPlaylist || !audioServiceCurrentTrack))
                            {
                                owner.audioCacheService.setItemStatus(fromUri,
                                        CacheItem.CacheState.STOPPED);

                                changed = true;
                            }
                        }

                        // The current track's status mirrors the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused, and unchanged when stopped.
                        if(matchingPlaylist && audioServiceCurrentTrack)
                        {
                            if(owner.audioService.isPlaying())
                            {
                                if(owner.audioService.isStreaming())
                                {
                                    owner.audioCacheService.setItemStatus(
                                            fromUri,
                                            CacheItem.CacheState.STREAMING);
                                }
                                else
                                {
                                    owner.audioCacheService.setItemStatus(
                                            fromUri,
                                            CacheItem.CacheState.PLAYING);
                                }

                                changed = true;
                            }
                            else if(owner.audioService.isPaused())
                            {
                                owner.audioCacheService.setItemStatus(
                                        fromUri,
                                        CacheItem.CacheState.PAUSED);

                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound audio service, only the file and flag reconciliation runs,
                    // and no playback status is touched.
                    final int trackCount = owner.playlist.size();

                    for(int trackIndex = 0; trackIndex < trackCount; ++trackIndex)
                    {
                        if(isCancelled())
                        {
                            break;
                        }

                        final AudioItem audioItem = owner.playlist.getItem(trackIndex);

                        if(audioItem == null)
                        {
                            continue;
                        }

                        final String fromUri = audioItem.uri;

                        if(owner.audioCacheService.isComplete(fromUri))
                        {
                            final CacheItem cacheItem = owner.audioCacheService.getCacheItem(fromUri);

                            if(cacheItem.pinned)
                            {
                                if(!owner.isCachedFileAvailable(cacheItem.fileName))
                                {
                                    owner.audioCacheService.setItemFlag(
                                            fromUri, false);
                                    changed = true;
                                }
                            }
                            else if(cacheItem.state ==
                                    CacheItem.CacheState.DOWNLOADED)
                            {
                                if(owner.isCachedFileAvailable(cacheItem.fileName))
                                {
                                    owner.audioCacheService.setItemFlag(fromUri,
                                            true);
                                }
                                else
                                {
                                    owner.audioCacheService.setItemStatus(fromUri,
                                            CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }
            else
            {
                if(owner.playlist != null)
                {
                    if(owner.audioCacheService != null)
                    {
                    }
                }
            }

            return changed;
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Object result)
        {
            // A cancelled task changes nothing; otherwise the list is redrawn only when a record
            // changed and the owner's list still exists.
            final boolean changed = (Boolean)result;

            if(isCancelled())
            {
            }
            else if(changed)
            {
                if(owner.recyclerView != null)
                {
                    final RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
