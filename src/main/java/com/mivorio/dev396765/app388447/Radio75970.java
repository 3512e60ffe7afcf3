/*
 * Shows a radio playlist in a RecyclerView and drives two bound services: AudioService for
 * playback, through intents for play, pause, stop, previous and next, and AudioCacheService for
 * downloading and cache state. The playlist is either built at once from resource arrays or loaded
 * or expanded by the Radio75970_PlaylistManager service, which answers through local broadcasts
 * that PlaylistManagerReceiver turns into a new list and a synced service playlist. onStart binds
 * both services and registers three local receivers, and onStop undoes all of it; in between,
 * AudioServiceReceiver keeps the title, time text, play/pause buttons and paused-time blinking in
 * step with the service. A track's context menu leads to the track info dialogs (a loading dialog,
 * then the info dialog), sharing, caching actions and ringtone setting, the last gated first by
 * write-settings access and then by storage permission.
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
 * The activity is its own click listener for the transport buttons, and it receives row clicks and
 * row context-menu creation from TrackListAdapter, so one class handles every user action on the
 * list and the controls.
 */
public class Radio75970 extends MivorioActivity
        implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.ContextMenuListener {
    /**
     * While this playlist is paused in the service, each tick flips the current-time view between
     * visible and invisible, and blinkState carries the phase from one tick to the next. It is
     * started on a Paused broadcast or when binding or a reload finds the service paused; every
     * other state, and onStop, stops it, and those callers set the view back to VISIBLE.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        public void run() {
            // currentTimeView is looked up lazily by setTimeText, so a tick can come before any
            // time text has been set and the view is still null.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Set only from the binder in onServiceConnected and cleared in onDestroy, so nearly every
     * method checks it for null: buttons and menu items can be used before the binding finishes.
     */
    private AudioService audioService;
    /**
     * Stays null until the cache service binding completes; the caching actions fall back to
     * starting AudioCacheService with an intent while it is null.
     */
    private AudioCacheService cacheService;
    /**
     * autoPlayTrack comes from the launch intent extra "AutoPlayTrack", and -1 means none. It is
     * used once, by onServiceConnected or refreshList, and reset to -1 there, so a rebind does not
     * restart the track; autoPlayPending asks for track 0 in the same one-shot way.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    private boolean blinkState = false;
    /**
     * Stays -1 until onCreate resolves the station index; it is used only to fetch the station
     * name for share text when no track text is available.
     */
    int themeIndex = -1;
    /**
     * Made once and reused by showToast, so quick repeated mode changes replace the text of one
     * toast instead of queuing several.
     */
    private Toast toast = null;
    /**
     * These feature flags are set only here; they decide which context-menu entries
     * onCreateTrackContextMenu adds, and onContextItemSelected checks them again before acting.
     * With these values only the track info and share entries appear.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareOption = true;
    private static final String EXTRA_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Contents of the track info dialog: showTrackInfo fills them, onPrepareDialog shows them, and
     * onSaveInstanceState and onCreate carry them across recreation so the dialog can be rebuilt
     * unchanged, including the description's scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private static final String EXTRA_SHOWING_INFO = "ShowingTrackInfo";
    private static final String EXTRA_LAST_BAD_HTML = "LastBad7Html";
    private static final String EXTRA_GETTING_INFO = "GettingTrackInfo";

    /**
     * Item whose info is being fetched; it is non-null while the loading dialog is up and is saved
     * as a parcelable, so after recreation onCreate can tell that a fetch was under way.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch; it is cancelled when the loading dialog is cancelled or the activity
     * is destroyed, and showTrackInfo clears it when a result arrives.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * Uri of the last stream whose info lookup failed. It is volatile because fetch callbacks may
     * touch it off the main thread, and isNewTrackInfoHtml compares against it so the same failed
     * stream is not queried again.
     */
    volatile String lastBadHtml;
    boolean trackInfoShowing;
    /**
     * Ids for the managed showDialog/onCreateDialog/onPrepareDialog mechanism; the loading dialog
     * is removed, not just dismissed, so the next showDialog builds it anew.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_LOADING_TRACK_INFO = 3;
    private View trackInfoView;
    /**
     * A pending ringtone-type action and its track index, kept while the user is away on the
     * write-settings screen or answering the runtime permission prompt. Every way of finishing or
     * abandoning that flow resets them to REQUEST_PERMISSION_NO_ACTION and -1.
     */
    private int permissionRequestType = REQUEST_PERMISSION_NO_ACTION;
    private int permissionTrackIndex = -1;
    private static final int REQUEST_PERMISSION_NO_ACTION = -1;
    /**
     * The three action codes also serve as the requestCode of requestPermissions, so
     * onRequestPermissionsResult can tell which sound type to set;
     * REQUEST_PERMISSION_WRITE_SETTINGS is the startActivityForResult code for the system
     * write-settings screen.
     */
    private static final int REQUEST_PERMISSION_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_PERMISSION_ALARM_SOUND = 3;
    private static final int REQUEST_PERMISSION_WRITE_SETTINGS = 50;
    /**
     * Type codes sent to SetRingtoneService; getRingtoneTypeName throws IllegalArgumentException
     * for any other value.
     */
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 4;
    /**
     * Each context-menu entry is added with its group set to one of these action ids and its item
     * id set to the track position, so onContextItemSelected gets both the action and the row from
     * the MenuItem.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_QUEUE_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_PLAY_OR_STREAM = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET = 18;
    private static final int MENU_GROUP_DELETE = 19;
    /**
     * The list on screen. It is replaced by the service's own object when both are the same
     * playlist, or by the manager's loaded or expanded playlist, so code must not keep its own
     * reference to an older object.
     */
    private Playlist playlist;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The binder carries a reference to the service; what it yields can be null, which is
            // why everything after this checks audioService before use.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            hasTimeDisplay();
            // refreshPlaybackUi reads audioService, so it has to come after the assignment above.
            refreshPlaybackUi();
            if (audioService != null) {
                // Resumes blinking when the activity comes back while the service is still paused
                // on this playlist.
                if (isPlayingThisPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            }

            // Initialize, retrieve, or update playlist
            if (playlist != null && audioService != null) {
                // The service may already hold a playlist from an earlier session or another
                // screen; only a matching one is adopted, a different one is left alone, and an
                // empty one counts as none.
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist != null && audioPlaylist.size() != 0) {
                    // Another playlist is loaded in the service
                    // If it matches our playlist, use the service's copy
                    if (playlist.isSamePlaylist(audioPlaylist)) {
                        // Adopting the service's object means the list and the service share one
                        // instance, so index changes made by the service show up on the next
                        // adapter redraw.
                        playlist = audioPlaylist;
                        // The same player type value is sent as the PLAYER_TYPE extra in every
                        // intent this activity builds.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(isAudioCacheEnabled());
                        isAudioCacheEnabled();

                        TrackListAdapter listAdapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (listAdapter != null) {
                            listAdapter.setPlaylist(audioPlaylist);
                        }
                    }
                } else {
                    // No playlist in the service yet, provide one
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isAudioCacheEnabled());
                }
                isAudioCacheEnabled();

                // A track index from the launch intent takes precedence over the pending start at
                // track 0, and both are cleared so a rebind does not start playback again; for
                // example, AutoPlayTrack=4 calls playTrack(4) and leaves autoPlayTrack at -1.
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

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private MenuItem refreshMenuItem;
    private boolean refreshAnimating;
    private boolean refreshNeeded;
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // A cache file is selected and a second one preloaded before the sync task starts,
            // because the task reads cache records from the service.
            cacheService.selectFile("audio_cache.dat");

            cacheService.preloadFile("Radio75970_cache.dat");
            cacheTask = new CacheSyncTask();
            // owner must be set before execute, since doInBackground reads the activity's fields
            // through it.
            cacheTask.owner = Radio75970.this;
            cacheTask.execute();
            isAudioCacheEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // A lost cache binding also drops any pending loader so it cannot reach the dead
            // service.
            pendingLoader = null;
            isAudioCacheEnabled();
        }
    };
    /**
     * cacheBound decides whether onStop unbinds the cache service; cacheTask is kept so onStop can
     * cancel a running sync.
     */
    private boolean cacheBound;
    private CacheSyncTask cacheTask;
    /**
     * True when the playlist comes through Radio75970_PlaylistManager instead of straight from
     * resources; it decides saving on stop, reloading on restart and whether the refresh menu item
     * is kept, and it survives recreation through the instance state.
     */
    private boolean playlistExpandable;
    private TrackInfoTask pendingLoader;
    /**
     * Static, so every instance shares one checker for whether the parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean configRetained;
    /**
     * Last text passed to setTrackTitle, saved and restored with the instance; the Stopped and
     * now-playing handlers compare it with the no_track string to decide whether to blank the
     * title.
     */
    private String statusText;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Read again from preferences on each onStart.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;
    /**
     * Placeholder colors until applyThemeColors, called at the end of onCreate and again when the
     * toolbar swatch is ready.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    private int toolbarColor;
    /**
     * serviceBound becomes true only when the connection arrives, while bindRequested is set as
     * soon as bindService is called, so onStart does not bind twice while a connection is pending;
     * onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private static boolean firstRun = true;
    /**
     * Made while the activity is constructed on the main thread, so runnables posted to it run
     * there and may touch views and dialogs.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Runs in the background and walks the playlist, bringing each item's cache record in line
     * with the files on disk and with what the audio service is playing. It returns true when any
     * record changed, and onPostExecute then redraws the list; the activity's fields are read from
     * the worker thread through owner.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio75970 owner;

        @Override
        protected Boolean doInBackground(Void... nothing) {
            boolean changed = false;
            if (owner.playlist != null && owner.cacheService != null) {
                // Connectivity is read once, so every item in one pass sees the same answer.
                final boolean DOWNLOAD_ALLOWED = NetworkState.isConnected();
                if (owner.audioService != null) {
                    // When the service plays another playlist, currentItem is AudioItem.empty(),
                    // so isSameItem is false for every item and none is marked as playing.
                    boolean playingCurrentPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem currentItem = playingCurrentPlaylist ? owner.audioService.getCurrentItem() :
                            AudioItem.empty();

                    int count = owner.playlist.size();
                    // Checking isCancelled on each pass lets onStop's cancel(true) end a long walk
                    // early.
                    for (int i = 0; i < count && isCancelled() == false; ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean isCurrentTrack = item.isSameItem(currentItem);

                            // Only items the cache service reports as complete are reconciled; the
                            // others are left as they are.
                            if (owner.cacheService.isComplete(fromUri)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(fromUri);
                                // A pinned item whose file has vanished loses its flag. A
                                // downloaded, unpinned item gets the flag if its file exists and
                                // falls back to NONE if not; both outcomes count as a change.
                                if (cacheItem.pinned) {
                                    if (!owner.isCachedFileValid(cacheItem.fileName)) {
                                        owner.cacheService.setItemFlag(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (owner.isCachedFileValid(cacheItem.fileName)) {
                                        owner.cacheService.setItemFlag(fromUri, true);
                                    } else {
                                        owner.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // The state tested below comes from the cacheItem object fetched
                                // for this item at the top of the block.
                                CacheItem.CacheState state = cacheItem.state;
                                // A queued item is downloaded only while connected, and only if it
                                // is downloadable and not a live stream.
                                if (DOWNLOAD_ALLOWED && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.cacheService.download(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (playingCurrentPlaylist == false || isCurrentTrack == false) {
                                        owner.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The service's current track gets STREAMING, PLAYING or PAUSED from
                            // the live player state; a stopped service changes nothing here.
                            if (playingCurrentPlaylist && isCurrentTrack) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming())
                                        owner.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    else
                                        owner.cacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file-validity checks run, and no
                    // playing marks are touched.
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && isCancelled() == false; ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (owner.cacheService.isComplete(fromUri)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(fromUri);
                                if (cacheItem.pinned) {
                                    if (!owner.isCachedFileValid(cacheItem.fileName)) {
                                        owner.cacheService.setItemFlag(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (owner.isCachedFileValid(cacheItem.fileName)) {
                                        owner.cacheService.setItemFlag(fromUri, true);
                                    } else {
                                        owner.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                // With no cache service bound nothing is checked, so changed stays false and the
                // list is not redrawn.
                AudioCacheService source = owner.cacheService;
            }
            return changed;
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A cancelled task skips the redraw; otherwise the list is redrawn only when at least
            // one record changed.
            if (isCancelled() == false) {
                if (result && owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onTrackClick(int position) {
        // Negative positions such as RecyclerView.NO_POSITION come from rows that are no longer
        // bound and are ignored.
        if (position < 0)
            return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
        // Each play path logs the same fixed Play event.
        Analytics.logEvent("Radio", "Play", "Radio75970");
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Each entry's item id is the row position, and entries appear only for an index the
        // playlist accepts; the ringtone entry also needs a phone radio, since hasTelephony is
        // false on devices of PHONE_TYPE_NONE.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                // A missing item gets the generic header and no track info entry, but the
                // flag-gated entries are still added.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(MENU_GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(MENU_GROUP_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio75970_activity_title);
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
        // The shared static checker decides reachability from this activity and the "material"
        // key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Called on return from the system write-settings screen: if access is now granted and an
        // action is pending, the flow moves on to the storage permission, otherwise the pending
        // action is dropped; every request code still reaches super afterwards.
        switch (requestCode) {
            case REQUEST_PERMISSION_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    if (permissionRequestType != REQUEST_PERMISSION_NO_ACTION && permissionTrackIndex != -1) {
                        requestStoragePermission(permissionRequestType, permissionTrackIndex);
                    }
                } else {
                    permissionRequestType = REQUEST_PERMISSION_NO_ACTION;
                    permissionTrackIndex = -1;
                }
            }
            break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null)
            return;
        int id = v.getId();
        if (id == R.id.play) {
            // Play hands the playlist to the service and sends the play action with the playlist's
            // current index, or 0 without a playlist, so playback starts from the highlighted row;
            // before binding, the button does nothing.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.mivorio.dev396765.app388447.extra.TRACK_INDEX", playlist != null ?
                        playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev396765.app388447.extra.PLAYER_TYPE", 3);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio75970");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // If the service is playing this playlist it moves to the previous track itself;
            // otherwise only the local cursor moves and the list is redrawn, without starting
            // playback.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            // Same choice as previous: the service advances when it owns this playlist, otherwise
            // the local cursor advances manually and only the highlight changes.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between the two shuffle modes based on the saved preference, or the playlist
            // or service mode when none is saved, and shows the new state as a toast.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist the mode
            // is taken as OFF, so the first press chooses ONE_TRACK.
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
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set in onCreateTrackContextMenu; NO_POSITION marks items
        // not built by that menu, and those go to the superclass.
        int position = item.getItemId();
        if (position == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }

        int group = item.getGroupId();
        // Track info is handled by the final else branch, every other group by the switch.
        if (group != MENU_GROUP_TRACK_INFO) {
            switch (group) {
                case MENU_GROUP_RINGTONE: {
                    if (ringtoneEnabled) {
                        // Setting a system sound needs write-settings access first, then the
                        // storage permission; each step either acts now or starts the request that
                        // continues in onActivityResult or onRequestPermissionsResult.
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_PERMISSION_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_PERMISSION_RINGTONE, position);
                        }
                    }
                }
                break;
                case MENU_GROUP_NOTIFICATION_SOUND: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_PERMISSION_NOTIFICATION_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_PERMISSION_NOTIFICATION_SOUND, position);
                        }
                    }
                }
                break;
                case MENU_GROUP_ALARM_SOUND: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_PERMISSION_ALARM_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_PERMISSION_ALARM_SOUND, position);
                        }
                    }
                }
                break;
                // Shares a text/plain description of the selected row through the system chooser;
                // a missing playlist or item shows an error toast and sends nothing.
                case MENU_GROUP_SHARE: {
                    if (shareEnabled) {
                        int message = 0;
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem sel = playlist.getItem(position);
                            if (sel != null) {
                                String text = describeTrack(sel);
                                // An empty description falls back to the listening_to text built
                                // around the station name.
                                if (text.length() == 0)
                                    text = getString(R.string.listening_to, StationNameResolver.getStationName(Radio75970.this, themeIndex));
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                message = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            message = R.string.error_no_playlist;
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null)
                            startActivity(intent);
                    }
                }
                break;
                default: {
                    switch (group) {
                        // Queue-and-play caches the track and lets the cache service start
                        // playback when the download finishes: the play intent carries the row,
                        // the player type, the playlist id, the manager's action prefix, the title
                        // and a PendingIntent for the manager's load of the playlist file. Only
                        // downloadable, non-live items take this path; others are ignored.
                        case MENU_GROUP_QUEUE_PLAY: {
                            if (this.playlist != null) {
                                AudioItem sel = this.playlist.getItem(position);
                                if (sel != null) {
                                    boolean cacheableItem = sel.isDownloadable() && !sel.type.isLiveStream();
                                    if (cacheableItem) {
                                        // Each PendingIntent gets its own request code; with flags
                                        // 0 a matching existing PendingIntent would be returned
                                        // with its old extras, so distinct codes keep each play
                                        // intent separate.
                                        int playPendingIntentRequestCode = RequestCodeGenerator.next();
                                        Playlist selectedItem = this.playlist;
                                        String title = sel.title;
                                        Intent intent = new Intent("com.mivorio.dev396765.app388447.audio.action.PLAY", null, this, AudioService.class);
                                        intent.putExtra("com.mivorio.dev396765.app388447.extra.TRACK_INDEX", position);
                                        intent.putExtra("com.mivorio.dev396765.app388447.extra.PLAYER_TYPE", 3);
                                        if (selectedItem != null)
                                            intent.putExtra("com.mivorio.dev396765.app388447.extra.PLAYLIST_ID", selectedItem.id);
                                        intent.putExtra("com.mivorio.dev396765.app388447.extra.PLAYLIST_MANAGER_PREFIX", Radio75970_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            intent.putExtra("com.mivorio.dev396765.app388447.extra.TITLE", title);
                                        }
                                        Intent loadIntent = Radio75970_PlaylistManager.createLoadIntent(this,
                                                "Radio75970_playlist.json");
                                        intent.putExtra("com.mivorio.dev396765.app388447.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this,
                                                RequestCodeGenerator.next(), loadIntent, 0));

                                        PendingIntent playPendingIntent = PendingIntent.getService(this, playPendingIntentRequestCode, intent,
                                                0);
                                        if (playPendingIntent != null) {
                                            // A bound cache service is called directly; otherwise
                                            // AudioCacheService is started with a DOWNLOAD intent
                                            // carrying the uri, autoplay true and the play
                                            // PendingIntent.
                                            if (cacheService != null) {
                                                cacheService.startDownload(sel.uri, false, true, playPendingIntent);
                                            } else {
                                                Intent cacheIntent = new Intent("com.mivorio.dev396765.app388447.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                                        AudioCacheService.class);
                                                cacheIntent.putExtra("com.mivorio.dev396765.app388447.extra.FROM_URI", sel.uri);
                                                cacheIntent.putExtra("com.mivorio.dev396765.app388447.extra.AUTOPLAY", true);
                                                cacheIntent.putExtra("com.mivorio.dev396765.app388447.extra.AUTOPLAY_INTENT", playPendingIntent);
                                                startService(cacheIntent);
                                            }

                                            getEventName();
                                            getActivityTitleForAnalytics();
                                            Analytics.logEvent("Radio", "Play", "Radio75970");
                                        } else {
                                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }
                        }
                        break;
                        // Download-only uses the same two paths as queue-and-play but with
                        // autoplay false and no play intent.
                        case MENU_GROUP_DOWNLOAD: {
                            if (this.playlist != null) {
                                AudioItem sel = this.playlist.getItem(position);
                                if (sel != null) {
                                    boolean cacheableItem = sel.isDownloadable() && !sel.type.isLiveStream();
                                    if (cacheableItem) {
                                        if (cacheService == null) {
                                            Intent cacheIntent = new Intent("com.mivorio.dev396765.app388447.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                                    AudioCacheService.class);
                                            cacheIntent.putExtra("com.mivorio.dev396765.app388447.extra.FROM_URI", sel.uri);
                                            cacheIntent.putExtra("com.mivorio.dev396765.app388447.extra.AUTOPLAY", false);
                                            startService(cacheIntent);
                                        } else {
                                            cacheService.download(sel.uri);
                                        }
                                    }
                                }
                            }
                        }
                        break;
                        // Cancelling a download needs the bound cache service; without it nothing
                        // happens.
                        case MENU_GROUP_CANCEL_DOWNLOAD: {
                            if (this.playlist != null && cacheService != null) {
                                AudioItem sel = this.playlist.getItem(position);
                                if (sel != null) {
                                    cacheService.cancelDownload(sel.uri);
                                }
                            }
                        }
                        break;
                        case MENU_GROUP_PLAY:
                        case MENU_GROUP_PLAY_OR_STREAM:
                            playTrack(position);

                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio75970");
                            break;
                        // Pause and stop act only when the row is the current track of the
                        // playlist the service holds; autoplay is switched off before the intent
                        // is sent.
                        case MENU_GROUP_PAUSE: {
                            if (audioService != null && this.playlist != null) {
                                boolean playingFromHere = this.playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                        this.playlist.isCurrentIndex(position);
                                if (playingFromHere) {
                                    audioService.playerType = 3;
                                    audioService.setAutoPlay(false);
                                    Intent i;
                                    i = new Intent(audioService.getPauseAction(), null,
                                            this, audioService.getClass());
                                    startService(i);
                                }
                            }
                        }
                        break;
                        case MENU_GROUP_STOP: {
                            if (audioService != null && this.playlist != null) {
                                boolean playingFromHere = this.playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                        this.playlist.isCurrentIndex(position);
                                if (playingFromHere) {
                                    audioService.playerType = 3;
                                    audioService.setAutoPlay(false);
                                    Intent i;
                                    i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                    startService(i);
                                }
                            }
                        }
                        break;
                        // Reset stops playback when the row is the service's current track of this
                        // playlist, and sets the row's cache priority to 0 when the cache service
                        // is bound; the list is redrawn only if one of these happened.
                        case MENU_GROUP_RESET: {
                            if (audioService != null && this.playlist != null) {
                                boolean reset = false;
                                boolean playingThisPlaylist = this.playlist.isSamePlaylist(audioService.getPlaylist());
                                if (playingThisPlaylist && this.playlist.isCurrentIndex(position)) {
                                    audioService.playerType = 3;
                                    audioService.setAutoPlay(false);
                                    audioService.stopPlayback();
                                    if (cacheService != null)
                                        cacheService.setItemPriority(this.playlist.getUri(position), 0);
                                    reset = true;
                                } else {
                                    if (cacheService != null) {
                                        cacheService.setItemPriority(this.playlist.getUri(position), 0);
                                        reset = true;
                                    }
                                }

                                if (reset) {
                                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                    if (adapter != null)
                                        adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                        case MENU_GROUP_DELETE:
                            if (this.playlist != null) {
                                AudioItem sel = this.playlist.getItem(position);
                                if (sel != null) {
                                    // Without a bound cache service the deletion goes through a
                                    // DELETE intent to AudioCacheService; otherwise the service
                                    // deletes at once.
                                    if (cacheService == null) {
                                        Intent cacheIntent = new Intent("com.mivorio.dev396765.app388447.AudioCache.action.DELETE", null, getApplicationContext(),
                                                AudioCacheService.class);
                                        cacheIntent.putExtra("com.mivorio.dev396765.app388447.extra.FROM_URI", sel.uri);
                                        startService(cacheIntent);
                                    } else {
                                        cacheService.deleteCached(sel.uri);
                                    }
                                }
                            }
                            break;
                        default:
                            return super.onContextItemSelected(item);
                    }
                }
                break;
            }
        } else if (this.playlist != null) {
            // Track info only stores the item and shows the loading dialog; onPrepareDialog for
            // that dialog starts the fetch.
            AudioItem sel = this.playlist.getItem(position);
            if (sel != null) {
                pendingTrackItem = sel;
                showDialog(DIALOG_LOADING_TRACK_INFO);
            }
        }
        // Every handled group reports true, even when its checks meant nothing was done.
        return true;
    }

    @SuppressWarnings("ResourceType")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio75970_activity_title);

        // Music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The controls stub is inflated with the radio_controls layout; setInflatedId(-1) equals
        // View.NO_ID, so the inflated root keeps its own layout id, and a null inflate hides the
        // stub.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The buttons are looked up only if not already held, and a missing button is skipped.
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
        // The recycler's size does not depend on its contents, so adapter changes skip a full
        // relayout.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1)
            themeIndex = StationNameResolver.getStationIndex(this);
        boolean startProgress = false;
        // Restore the dialog and playlist state; startProgress is true when an info fetch was
        // under way, which later keeps the playlist load's maxAge at 0.
        if (savedInstanceState != null) {
            trackInfoShowing = savedInstanceState.getBoolean(EXTRA_SHOWING_INFO);
            lastBadHtml = savedInstanceState.getString(EXTRA_LAST_BAD_HTML);
            pendingTrackItem = savedInstanceState.getParcelable(EXTRA_GETTING_INFO);
            startProgress = pendingTrackItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored status text goes straight back into the title line, before the service
            // reconnects.
            if (statusText != null)
                setTrackTitle(statusText);
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean(EXTRA_PLAYLIST_EXPANDABLE);
        }
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack defaults to -1, meaning no automatic start.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is not already loading, an expandable playlist is loaded from its json
        // file with a maximum age of 24*60*60*1000 = 86,400,000 ms; if an info dialog or fetch was
        // restored, maxAge stays 0. A non-expandable playlist is built right here from the
        // resource arrays.
        if (!Radio75970_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio75970_track_types, R.array.Radio75970_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                long maxAge = 0;
                if (trackInfoShowing == false && startProgress == false)
                    maxAge = 24 * 60 * 60 * 1000;
                loadPlaylist(maxAge);
            } else {
                // Not expandable: build the playlist directly from the resources
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Radio75970/radio_playlist_15";
                Playlist.PlaylistExpander expander = builder.withResources(this, R.array.Radio75970_track_files, R.array.Radio75970_track_titles,
                        R.array.Radio75970_track_descriptions, R.array.Radio75970_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                // The shuffle mode comes from the saved preference; repeat always starts OFF here.
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                refreshList();
            }
        } else {
            // Playlist manager has already expanded/loaded a playlist
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio75970_track_types, R.array.Radio75970_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Radio75970_PlaylistManager.isExpanding(this)) {
                startRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this activity is in front, even when nothing
        // is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The rotation at creation time is kept for later comparisons.
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take its colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Builds "title (artist, album, year)" with only the non-empty parts, adds the uri for web
     * links, and wraps the result in listening_to. For example, title "Song", artist "A", year
     * "1999" and no album give "Song (A, 1999)". With no title the uri alone is used, and with
     * neither the format gets an empty argument.
     */
    private String describeTrack(AudioItem item) {
        String text = "";

        if (item != null && item.title != null && item.title.length() > 0) {
            String title = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;

            boolean displayArtist = artist != null && artist.length() > 0;
            boolean displayAlbum = album != null && album.length() > 0;
            boolean displayYear = year != null && year.length() > 0;
            text = title;
            if (displayArtist || displayAlbum || displayYear) {
                text = title + " (";
                if (displayArtist) {
                    text += artist;
                    if (displayAlbum) {
                        text += ", " + album;
                    }
                    if (displayYear) {
                        text += ", " + year;
                    }
                } else {
                    if (displayAlbum) {
                        text += album;
                        if (displayYear) {
                            text += ", " + year;
                        }
                    } else {
                        if (displayYear) {
                            text += year;
                        }
                    }
                }
                text += ")";
            }

            if (item.isWebLink()) {
                if (text.length() > 0)
                    text += " ";
                text += item.uri;
            }
        } else if (item != null && item.uri != null && item.uri.length() > 0) {
            text = item.uri;
        }

        text = getString(R.string.listening_to, text);
        return text;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The info view is inflated once per dialog creation; its text is filled in
                // onPrepareDialog on every showDialog, so recreation only needs the saved
                // trackInfo fields.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // OK and cancel both clear trackInfoShowing, so a later save does
                                // not restore a closed dialog.
                                trackInfoShowing = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                trackInfoShowing = false;
                            }
                        }).create();
                break;

            case DIALOG_LOADING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the loading dialog cancels the fetch and removes the dialog, so the
                // next showDialog builds it anew; nothing is done when no task is running.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel the loading task if necessary
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_LOADING_TRACK_INFO);
                        }
                    }
                });
            }
            break;

            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Share is forced into the toolbar when enabled and removed when not.
        if (showShareOption) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for manager-backed playlists; if a refresh started before
        // the menu existed, refreshAnimating makes it show now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAction();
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

    @Override
    public void onDestroy() {
        // Cancels any info fetch so its callback cannot show dialogs on a destroyed activity, and
        // drops the service reference.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean result = false;

        if (id == R.id.goto_current_track) {
            // The goto-current-track item always shows the no_current_track toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            result = true;
        } else if (id == R.id.repeat_mode_off) {
            // The repeat items do nothing, and fall through to the superclass, when there is no
            // playlist.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                result = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                result = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                result = true;
            }
        } else if (id == R.id.shuffle_mode_on) {
            // The shuffle items leave result false, so the item is also passed to
            // super.onOptionsItemSelected.
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass()));
            }
            result = true;
        } else if (id == R.id.share) {
            String text = "";
            // The share text prefers the service's now-playing text unless it is empty or the
            // no_track placeholder, and adds the uri for web links; without a current service
            // track, the playlist's current item is described instead, and the station name is the
            // last fallback.
            if (audioService != null && audioService.hasCurrentTrack()) {
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && !(trackTitle.length() == 0) &&
                        !(trackTitle.equals(getString(R.string.no_track) ))) {
                    text = Radio75970.this.getString(R.string.listening_to, trackTitle);
                }

                AudioItem item2 = audioService.getCurrentItem();
                if (item2 != null && item2.isWebLink())
                {
                    if (text.length() > 0)
                        text += " ";
                    text += item2.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                AudioItem item2 = playlist.getCurrentItem();
                text = describeTrack(item2);
            }
            if (text.length() == 0)
                text = getString(R.string.listening_to, StationNameResolver.getStationName(Radio75970.this, themeIndex));

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);

            result = true;
        } else if (id == R.id.refresh) {
            // Saves list and playlist position before expansion swaps in a new playlist.
            savePlaybackState();

            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Refresh", "Radio75970");
            Analytics.logEvent("Radio", "Refresh", null);
            result = true;
        }

        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Scroll position and playlist state are written on every pause, so restoreScrollPosition
        // and later sessions see the latest values.
        savePlaybackState();

        configRetained = false;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each section shows its heading, divider and text only when its value is
                // non-empty, and hides all three otherwise; the title always shows, with a
                // placeholder when empty.
                if (trackInfoShowing && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog has laid out
                                // its text and knows its height.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_LOADING_TRACK_INFO:
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    // For a live stream the remote info is fetched unless this uri failed last
                    // time, in which case the dialog opens at once with the item's own title and
                    // description.
                    if (item.type.isLiveStream()) {
                        // Stream track: query its metadata unless that failed before
                        if (isNewTrackInfoHtml(item.uri)) {
                            pendingTrackItem = item;
                            // A failed lookup records the uri in lastBadHtml, so the next info
                            // request for the same stream skips the network.
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(new Radio75970$15(this, item));
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackInfo.empty());
                        }
                    } else {
                        // Local track
                        pendingTrackItem = item;
                        MetadataCallback callback = new Radio75970$16(this, item);

                        // Asset tracks are opened from the assets, with the playlist folder
                        // prefixed when set; for example folder "radio" and uri "a.mp3" open
                        // "radio/a.mp3". Other local items are fetched as HTML.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;

                            try {
                                String fromUri = item.uri;
                                String path = playlist != null ? playlist.folder : null;
                                if (path != null && !"".equals(path)) {
                                    fromUri = path + "/" + fromUri;
                                }
                                task.execute(new AssetFileDescriptor[]{Radio75970.this.getAssets().openFd(fromUri)});
                            }
                            catch (IOException ioe) {
                                ioe.printStackTrace();

                                // On open failure the progress dialog is replaced by the item's
                                // own info through the handler rather than directly, because this
                                // runs inside onPrepareDialog for that same dialog.
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Radio75970$17(this, item));
                                }
                            }
                        }
                        else {
                            HtmlFetchTask task = new HtmlFetchTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // A null pending item, for example after a restore without one, dismisses the
                    // progress dialog with a message.
                    if (handler != null) {
                        handler.post(new Radio75970$18(this));
                    }
                    // Logged when the loading dialog had no item to look up.
                    Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults array, as when the request is interrupted, counts as denial; the
        // sound is set for the track index stored when the request began.
        switch (requestCode) {
            case REQUEST_PERMISSION_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionTrackIndex, RINGTONE_TYPE_RINGTONE);
                }
            }
            break;
            case REQUEST_PERMISSION_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionTrackIndex, RINGTONE_TYPE_NOTIFICATION);
                }
            }
            break;
            case REQUEST_PERMISSION_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionTrackIndex, RINGTONE_TYPE_ALARM);
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Whatever the outcome, the pending permission action is forgotten.
        permissionRequestType = REQUEST_PERMISSION_NO_ACTION;
        permissionTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only manager-backed playlists are refreshed on restart: an EXPANDED status expands
        // again, a SAVED status reloads with the 24-hour maximum age, and any other status changes
        // nothing.
        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Radio75970_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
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
        // Marks that the activity is going through a configuration change; onPause clears it.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is saved only while a fetch is pending, so restore uses its presence to tell
        // whether loading was under way.
        if (pendingTrackItem != null) {
            outState.putParcelable(EXTRA_GETTING_INFO, pendingTrackItem);
        }
        outState.putString(EXTRA_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(EXTRA_SHOWING_INFO, trackInfoShowing);
        // The scroll offset is read only while the info dialog is up; otherwise the key is not
        // written and restore uses 0.
        if (trackInfoShowing && trackInfoView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean(EXTRA_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player mode preference can change while stopped, so it is read on each start.
        playerMode = PodcastPreferences.getPlayerMode(this);
        // Both services are bound once per start; the START intent carries the player type, and
        // BIND_AUTO_CREATE creates each service if it is not running.
        if (serviceBound == false && bindRequested == false) {
            bindRequested = true;
            Intent i = new Intent("com.mivorio.dev396765.app388447.audio.action.START", null, this,
                    AudioService.class);
            i.putExtra("com.mivorio.dev396765.app388447.extra.PLAYER_TYPE", 3);
            bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when null, and onStop unregisters and nulls it, so one
        // start never registers twice.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app388447.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev396765.app388447.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev396765.app388447.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev396765.app388447.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev396765.app388447.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app388447.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev396765.app388447.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app388447.Radio75970.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev396765.app388447.Radio75970.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev396765.app388447.Radio75970.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev396765.app388447.Radio75970.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev396765.app388447.Radio75970.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Brings the controls up to date at once, even if the binding is still pending.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (blinker != null) {
            blinker.stop();
        }

        // A manager-backed playlist is saved on stop unless the manager is already saving.
        if (playlistExpandable && Radio75970_PlaylistManager.isSaving(this) == false) {
            savePlaylist();
        }

        // The sync task is cancelled before the cache service is unbound, since it reads that
        // service.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping the cached views makes the next refresh look them up again, and a null
        // trackTitleView lets refreshPlaybackUi set the title from the service.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAction();
    }

    private SharedPreferences getAudioPreferences() {
        // Mode preferences live in a private file under this fixed name, keyed "PLAYLIST_MODE" and
        // "REPEAT_MODE".
        return getSharedPreferences("com.mivorio.dev396765.app388447.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the saved shuffle mode, then the playlist's, then the service's, then SEQUENTIAL;
     * valueOf throws IllegalArgumentException if the saved name matches no constant.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAudioPreferences();
        String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Returns the saved repeat mode, or OFF when none is saved; an unknown saved name makes
     * valueOf throw.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getAudioPreferences();
        String name = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
        return name != null ? Playlist.RepeatMode.valueOf(name) : Playlist.RepeatMode.OFF;
    }

    private static String getEventName() {
        // Returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private static boolean hasSeekBar() {
        return false;
    }

    private static boolean hasTimeDisplay() {
        return true;
    }

    private static boolean hasNowPlayingText() {
        return true;
    }

    private static boolean isAudioCacheEnabled() {
        return false;
    }

    /**
     * True only with a bound cache service, a non-empty file name and an existing file at the
     * service's path for it; CacheSyncTask calls it from its worker thread.
     */
    private boolean isCachedFileValid(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Scrolls to the row that savePlaybackState stored under "listIndex", or to row 0 when none
     * was stored.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences == null)
            return;

        int listIndex = preferences.getInt("listIndex", 0);
        if (layoutManager != null) {
            layoutManager.scrollToPosition(listIndex);
        }
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // The first fully visible row is stored; NO_POSITION, as with an empty list, becomes
            // 0.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION)
                firstVisible = 0;
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        boolean allowed = true;
        // Before Android M, apps can always write system settings, so the check applies only from
        // M on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allowed = Settings.System.canWrite(this);
        }

        return allowed;
    }

    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE gives false.
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasTelephony = false;
        }
        return hasTelephony;
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void applyThemeColors(int textColor) {
        // -1 takes the primary color from the toolbar theme and keeps the old value if that theme
        // is missing; any other value is used as given. The color then tints the play, pause and
        // stop icons and the title and time text.
        if (textColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                Context toolbarTheme = ThemeUtils.getThemedContext(this, toolbarThemeId);
                primaryColor = ThemeUtils.getPrimaryColor(toolbarTheme);
            }
        } else {
            primaryColor = textColor;
        }
        secondaryColor = primaryColor;
        int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            Context toolbarTheme = ThemeUtils.getThemedContext(this, toolbarThemeId);
            secondaryColor = ThemeUtils.getSecondaryColor(toolbarTheme, primaryColor);
        }

        ImageView imageView;

        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(primaryColor);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(primaryColor);

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    protected void onToolbarSwatchReady(int color, int bodyTextColor) {
        // A swatch color of -1 leaves the controls' background alone; the body text color is
        // passed on, where -1 again means the theme color.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(bodyTextColor);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    private void loadPlaylist(long maxAgeInMillisecs) {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, handled by
        // PlaylistManagerReceiver.
        Intent intent = new Intent("com.mivorio.dev396765.app388447.Radio75970.PlaylistManager.action.LOAD",
                null, this, Radio75970_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.FILENAME", "Radio75970_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillisecs);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app388447.Radio75970.PlaylistManager.action.SAVE",
                null, this, Radio75970_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.FILENAME", "Radio75970_playlist.json");
        // The playlist is handed to the manager through its static setter before the SAVE intent
        // starts, so the service can read it when it runs.
        Radio75970_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Seeds the manager with an empty playlist carrying name, source, modes and owner class, then
     * asks it to fill it from the four resource arrays and save it afterwards; the result comes
     * back as PLAYLIST_EXPANDED or ERROR, and the refresh indicator runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app388447.Radio75970.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio75970_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio75970/radio_playlist_15";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio75970_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.FILES_RES_ID", R.array.Radio75970_track_files);
        intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio75970_track_titles);
        intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio75970_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio75970_track_types);
        intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.FILENAME", "Radio75970_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAction();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @SuppressWarnings("ResourceType")
    private void startRefreshAction() {
        // With the menu item present the indicator is shown now; otherwise refreshAnimating asks
        // onCreateOptionsMenu to start it, and the flag also survives recreation through the
        // instance state.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        } else
            refreshAnimating = true;

    }

    private void stopRefreshAction() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        // Clearing the flag also stops a deferred start from firing when the menu is created
        // later.
        refreshAnimating = false;
    }

    private void refreshPlaybackUi() {
        // Nothing is updated unless the service is playing this playlist. The title is taken from
        // the service only when no title view is held, and a position of -1 shows "0:00".
        if (audioService != null &&
                isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int newProgress = audioService.getPosition();
                if (newProgress != -1) {
                    setTimeText(TimeFormatter.format(newProgress));
                } else {
                    setTimeText("0:00");
                }

                boolean isPlaying = audioService.isPlaying();
                // While playing, progressRunnable is scheduled one second later on the time view
                // and keeps rescheduling itself from there.
                if (isPlaying) {
                    if (currentTimeView != null)
                        currentTimeView.postDelayed(progressRunnable,
                                1000);
                }
            } else {
                setTimeText("0:00");
            }

            boolean isPlaying = audioService.isPlaying();
            updatePlayPauseButtons(isPlaying);
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        int typeName;
        switch (ringtoneType) {
            case RINGTONE_TYPE_RINGTONE:
                typeName = R.string.ringtone;
                break;
            case RINGTONE_TYPE_NOTIFICATION:
                typeName = R.string.notification_sound;
                break;
            case RINGTONE_TYPE_ALARM:
                typeName = R.string.alarm_sound;
                break;
            default:
                // Only the three RINGTONE_TYPE values have names.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(typeName);
    }

    private void refreshList() {
        if (recyclerView == null)
            return;

        // The adapter is created once; later calls only swap its playlist, which keeps scroll
        // state and avoids rebinding.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_radio75970));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreScrollPosition();

        // Auto-play needs both a playlist and the service, so without them the pending request
        // stays for onServiceConnected.
        if (playlist == null || audioService == null) {
            return;
        }

        if (autoPlayTrack >= 0) {
            boolean playlistSame = playlist.isSamePlaylist(audioService.getPlaylist());
            // A requested track is played only if the service is stopped, or paused on another
            // playlist; if it is paused on this one, the request is dropped so the user's pause
            // stays.
            if (audioService.isStopped() || (audioService.isPaused() && !playlistSame)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else {
            if (autoPlayPending == false)
                return;

            // Start auto play
            boolean playlistSame = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playlistSame)) {
                playTrack(0);
            }
        }
        autoPlayPending = false;
    }

    private void showToast(String message) {
        // Null or empty messages, as the options-menu mode items pass, show nothing.
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Sets the mode on the service and on the local playlist, saves it for the next session, then
     * shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        showToast(toastMessage);
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        // The local playlist and the service's copy may be different objects, so both get the new
        // mode before it is saved.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        showToast(toastMessage);
    }

    /**
     * Updates the seek bar when one was found, else only the time text, and reschedules itself
     * every 1000 ms while the service is playing; once playback stops, the chain ends.
     */
    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                int newProgress = -1;
                if (seekBar != null) {
                    newProgress = audioService.getPosition();
                    int length = newProgress;
                    if (newProgress != -1) {
                        seekBar.setProgress(newProgress);
                        setTimeText(TimeFormatter.format(newProgress));
                    } else {
                        seekBar.setProgress(length);
                        setTimeText("0:00");
                    }

                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    hasTimeDisplay();
                    newProgress = audioService.getPosition();
                    if (newProgress != -1) {
                        setTimeText(TimeFormatter.format(newProgress));
                    } else {
                        setTimeText("0:00");
                    }

                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying) {
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Moves the cursor, then reads the item through the adapter; playback starts only when that
     * item exists and the service is bound. Clearing trackTitleView lets refreshPlaybackUi take
     * the new title from the service.
     */
    private void playTrack(int newTrackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(newTrackIndex);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem sel = null;
        if (adapter != null)
            sel = (AudioItem) ((TrackListAdapter) adapter).getItem(newTrackIndex);

        if (sel != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent i;
            i = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            i.putExtra("com.mivorio.dev396765.app388447.extra.TRACK_INDEX", newTrackIndex);
            startService(i);
            trackTitleView = null;

            if (serviceBound) {
                refreshPlaybackUi();
            } else {
                bindRequested = true;
                // Without a binding, the play intent itself is bound with flag value 1, the value
                // of Context.BIND_AUTO_CREATE.
                bindService(i, audioServiceConnection, 1);
            }
        }
    }

    private void setTimeText(String text) {
        // The time view is looked up on first use and kept; onStop does not clear it.
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void updatePlayPauseButtons(boolean startAnimation) {
        // Pause shows only when playing and the service holds this playlist; play shows otherwise.
        // For example, a Playing broadcast calls this with true, while the service on another
        // playlist still shows play.
        boolean playPauseButtonMode = startAnimation && isPlayingThisPlaylist() ? true : false;

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setVisibility(playPauseButtonMode ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setVisibility(playPauseButtonMode ? View.VISIBLE : View.GONE);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is recorded even without a title view, so it can be saved and restored.
        statusText = text;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    private void setAsRingtone(int index, int ringtoneType) {
        // Checks in order: external storage mounted, a playlist, a valid item, not a live stream,
        // and for the ringtone type a phone radio; each failure shows its own toast and stops.
        // Only then does SetRingtoneService get the item, the playlist folder and the type.
        if (isStorageMounted()) {
            AudioItem selectedItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index))
                    selectedItem = playlist.getItem(index);
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    boolean hasTelephony = hasTelephony();
                    if (!hasTelephony && ringtoneType == RINGTONE_TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev396765.app388447.SetRingtoneService.AUDIO_ITEM", selectedItem);
                    intent.putExtra("com.mivorio.dev396765.app388447.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev396765.app388447.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Fetch callbacks may call this from any thread, so the task state is cleared at once and all
     * dialog and view work is posted to the main-thread handler.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo data) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_LOADING_TRACK_INFO);

                    String description;
                    // TrackInfo.empty() is compared by identity as the no-data marker. With data,
                    // the title becomes the item title, two line breaks and the song title when
                    // one exists, and the description lists status, listeners, peak, maximum and
                    // bitrate on separate lines.
                    if (data != null && data != TrackInfo.empty()) {
                        String newLine = System.getProperty("line.separator");

                        trackInfoTitle = data.getSongTitle().length() > 0 ?
                                item.title + newLine + newLine + data.getSongTitle() : item.title;
                        // A non-zero status reads as online, zero as offline.
                        description = getString(data.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) + newLine +
                                getString(R.string.metadata_current_listeners, data.currentListeners,
                                        data.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners, data.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners, data.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, data.bitrate);
                    } else {
                        trackInfoTitle = item.title;

                        description = "";
                    }

                    trackInfoShoutcast = description;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // The item's own description always fills the description section, whichever
                    // path produced the dialog.
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;

                    trackInfoShowing = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // The analytics label depends on whether the uri still differs from
                    // lastBadHtml when the dialog opens.
                    Analytics.logEvent("Radio", "Show Track Info", isNewTrackInfoHtml(item.uri) ? "Valid 7.html" :
                            "Invalid 7.html");
                }
            });
        }
    }

    private boolean isNewTrackInfoHtml(String infoUrl) {
        // False for a null uri or one equal to lastBadHtml; for example, with lastBadHtml "u1",
        // "u1" gives false and "u2" gives true.
        return infoUrl != null && (lastBadHtml == null || !lastBadHtml.equals(infoUrl));
    }

    /**
     * Installs a newly loaded playlist in the service, carrying over the current track. If the
     * service holds a different object from the activity's playlist, a logically different list
     * stops the method without touching the service, while a matching one keeps the service's
     * index if it still points at the playing item, or else searches by item and then by uri. For
     * example, index 3 pointing elsewhere while the item sits at 5 in the new list yields 5.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isSameObject(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    if (currentTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            currentTrack = newPlaylist.indexOf(serviceItem);
                            if (currentTrack == -1)
                                currentTrack = newPlaylist.indexOfUri(serviceItem.uri);
                        } else {
                            currentTrack = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The new playlist takes the service's playback state, so rows show the right
                // indicators.
                newPlaylist.state = audioService.getState();
            }
            // A service with no playlist gets the new one directly, without any index matching.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Records the pending action, then asks for confirmation; OK opens the system write-settings
     * screen for this package, and the answer comes back in onActivityResult under
     * REQUEST_PERMISSION_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(final int requestCode, int trackIndex) {
        permissionRequestType = requestCode;
        permissionTrackIndex = trackIndex;

        final DialogInterface.OnClickListener continueListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    default:
                    case DialogInterface.BUTTON_NEUTRAL:
                        permissionRequestType = REQUEST_PERMISSION_NO_ACTION;
                        permissionTrackIndex = -1;
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestType = REQUEST_PERMISSION_NO_ACTION;
                        permissionTrackIndex = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev396765.app388447"));
                        Radio75970.this.startActivityForResult(intent, REQUEST_PERMISSION_WRITE_SETTINGS);
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestType = REQUEST_PERMISSION_NO_ACTION;
                permissionTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), continueListener, cancelListener);
    }

    /**
     * With the storage permission already granted the sound is set at once and the pending state
     * cleared. Otherwise a rationale dialog is shown first when the system asks for one, or the
     * permission is requested directly; either way the result lands in onRequestPermissionsResult
     * under the same code.
     */
    private void requestStoragePermission(final int requestCode, int trackIndex) {
        permissionRequestType = requestCode;
        permissionTrackIndex = trackIndex;

        boolean allowed = android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

        if (allowed) {
            switch (requestCode) {
                case REQUEST_PERMISSION_RINGTONE:
                    setAsRingtone(trackIndex, RINGTONE_TYPE_RINGTONE);
                    break;

                case REQUEST_PERMISSION_NOTIFICATION_SOUND:
                    setAsRingtone(trackIndex, RINGTONE_TYPE_NOTIFICATION);
                    break;

                case REQUEST_PERMISSION_ALARM_SOUND:
                    setAsRingtone(trackIndex, RINGTONE_TYPE_ALARM);
                    break;
            }

            permissionRequestType = REQUEST_PERMISSION_NO_ACTION;
            permissionTrackIndex = -1;
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final DialogInterface.OnClickListener continueListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            default:
                            case DialogInterface.BUTTON_NEUTRAL:
                                permissionRequestType = REQUEST_PERMISSION_NO_ACTION;
                                permissionTrackIndex = -1;
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestType = REQUEST_PERMISSION_NO_ACTION;
                                permissionTrackIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code comes from the field, which still holds the
                                // action recorded when this method started.
                                ActivityCompat.requestPermissions(Radio75970.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestType);
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestType = REQUEST_PERMISSION_NO_ACTION;
                        permissionTrackIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), continueListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener positiveButtonListener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the which argument; a negative
        // press clears the pending action.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, positiveButtonListener).setNegativeButton(android.R.string.cancel, positiveButtonListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isAudioCacheEnabled();
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this playlist, so updates from
            // another screen's playback never change these controls.
            if (isPlayingThisPlaylist()) {
                // Broadcast state change
                if ("com.mivorio.dev396765.app388447.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev396765.app388447.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev396765.app388447.extra.PLAYER_TYPE", 0);
                    // The state extra must name a PlaybackState constant, since valueOf throws
                    // otherwise.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Preparing shows the service's now-playing text and the pause button,
                        // stops blinking and resets the time to "0:00".
                        case Preparing:
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());

                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setTimeText("0:00");
                            break;

                        case Playing:
                            hasSeekBar();
                            hasTimeDisplay();
                            refreshPlaybackUi();
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        // Paused shows the play button and starts the time blinking.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;

                        case Stopped:
                            // The seek bar is looked up here if not held, reset to 0, and the
                            // title is blanked unless it already shows no_track.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                                setTrackTitle("");
                            }
                            break;
                    }

                    // The list is redrawn after any state change so the rows show the new playing
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();

                    // Broadcast position change
                } else if ("com.mivorio.dev396765.app388447.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing seek position extra reads as 0 and shows as the start time.
                        int seekPosition = intent.getIntExtra("com.mivorio.dev396765.app388447.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        hasTimeDisplay();
                        int seekPosition = intent.getIntExtra("com.mivorio.dev396765.app388447.extra.SEEK_POSITION",
                                0);
                        setTimeText(TimeFormatter.format(seekPosition));
                    }

                    // Broadcast now playing text change
                } else if ("com.mivorio.dev396765.app388447.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    hasNowPlayingText();
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev396765.app388447.extra.NOW_PLAYING_TEXT");
                    // An empty now-playing text shows no_track; while stopped, any other text
                    // blanks the title unless it already reads no_track.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getState() ==
                                AudioService.PlaybackState.Stopped) {
                            if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                                nowPlayingText = "";
                            }
                        }
                    }
                    setTrackTitle(nowPlayingText);

                    // Broadcast track change
                } else if ("com.mivorio.dev396765.app388447.broadcast.TRACK_CHANGED".equals(action)) {

                    // Broadcast error encountered by service
                } else if ("com.mivorio.dev396765.app388447.broadcast.ERROR".equals(action)) {
                    // Service errors replace the title line; an error broadcast without a message
                    // changes nothing.
                    String error = intent.getStringExtra("com.mivorio.dev396765.app388447.extra.ERROR_MESSAGE");
                    if (error != null)
                        setTrackTitle(error);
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A loaded playlist replaces the local one, takes the saved repeat and current shuffle
            // modes, is synced into the service, shown and saved back; newTrackExists is true when
            // the service had no playlist or the same one, and then the service gets it again with
            // the player type.
            if ("com.mivorio.dev396765.app388447.Radio75970.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean newTrackExists = false;
                if (audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    if (audioPlaylist == null || audioPlaylist.isSamePlaylist(playlist)) {
                        newTrackExists = true;
                    }
                }
                // The reloaded list takes the saved repeat mode and the current shuffle mode, not
                // the values stored in the file.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio75970_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();

                    if (newTrackExists) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    hasSeekBar();
                    hasTimeDisplay();
                    // Brings the controls and blinking up to date with the new playlist object.
                    refreshPlaybackUi();

                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null)
                                    blinker.start();
                            }
                        }
                    }
                    isAudioCacheEnabled();
                }
            } else if ("com.mivorio.dev396765.app388447.Radio75970.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Playlist didn't load--begin expanding
                expandPlaylist();
            } else if ("com.mivorio.dev396765.app388447.Radio75970.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // An expanded playlist is adopted like a loaded one but not saved here, since the
                // expand request asked the manager to save it; the refresh indicator stops even
                // when no playlist came back.
                boolean newTrackExists = false;
                if (audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    if (audioPlaylist == null || audioPlaylist.isSamePlaylist(playlist)) {
                        newTrackExists = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio75970_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();

                    if (newTrackExists) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isAudioCacheEnabled();
                }

                stopRefreshAction();
            } else if ("com.mivorio.dev396765.app388447.Radio75970.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev396765.app388447.Radio75970.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING has a
                // handler, and it stops the refresh indicator.
                String status = intent.getStringExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAction();
                            break;
                    }
                }
            }
        }
    }
}
