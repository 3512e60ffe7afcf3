/*
 * Runs a radio track list screen. onCreate builds the playlist from resources or asks
 * Radio72204_PlaylistManager to load it; onStart binds AudioService and AudioCacheService and
 * registers two local broadcast receivers, and onStop undoes all of that. The playlist object is
 * passed through the manager's shared current-playlist slot: savePlaylist and expandPlaylist put a
 * playlist there before starting the manager, and PlaylistManagerReceiver takes the result back,
 * applies the saved modes and hands it to AudioService. Playback commands go to AudioService as
 * started-service intents, and its state, position and title come back as broadcasts. Track info
 * follows pendingTrackItem from the context menu, through the progress dialog's onPrepareDialog,
 * into showTrackInfo.
 */
package com.mivorio.dev396765.app388447;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Radio playlist screen. It binds to AudioService for playback, keeps the track list in step with
 * the shared playlist from Radio72204_PlaylistManager, and shows the info and share actions for
 * each track. Track info goes through Radio72204TrackInfoListener, Radio72204MetadataCallback,
 * Radio72204ErrorRunnable and Radio72204ToastRunnable.
 */
public class Radio72204 extends MivorioActivity implements View.OnClickListener,
        TrackListAdapter.TrackClickListener, TrackListAdapter.ContextMenuListener {

    /**
     * Dialog ids for showDialog. onCreateDialog and onPrepareDialog both switch on these two
     * values: the progress dialog starts a track-info load, and the info dialog shows the result.
     */
    private static final int DIALOG_PROGRESS_ID = 3;
    private static final int DIALOG_TRACK_INFO_ID = 2;
    /**
     * savePlaylist, expandPlaylist and loadPlaylist all pass this same name, so the manager saves,
     * expands into and loads one file for this screen.
     */
    private static final String PLAYLIST_FILE = "Radio72204_playlist.json";
    // Checks the manifest's parent activities once for all instances.
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Read by CacheSyncTask.onPostExecute, which redraws the list through this view's adapter.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Resolved in onCreate. share uses it for the station name when there is nothing else to
     * share.
     */
    int stationIndex = -1;
    /**
     * Null until the resources are built or the manager delivers a result. It may be replaced by
     * the manager's shared object or by the service's own playlist, so several holders can point
     * at one instance.
     */
    private Playlist playlist;
    /**
     * Set by audioServiceConnection and cleared only in onDestroy. It is null until the binding
     * first connects, so every use checks it.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * The running cache reconciliation pass, if any. It is started on each cache-service
     * connection and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * bindRequested is set when binding starts and serviceBound when the connection arrives.
     * onStart binds only when both are false, so a bind that has not yet connected is not
     * repeated.
     */
    private boolean serviceBound;
    private boolean bindRequested;
    private boolean cacheServiceBound;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver is non-null only while it is registered: onStart creates and registers it, and
     * onStop unregisters it and sets the field back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Created in a field initializer on the main thread, so the runnables posted to it run on the
     * UI thread. It carries the one-second progress loop and the track-info results.
     */
    private final Handler mainHandler = new Handler();
    /**
     * A single Toast that showToast creates lazily and then reuses.
     */
    private Toast toast;
    /**
     * Mirrors the title text and is set only through setTrackTitle. It is saved across recreation
     * and compared with the no_track string to decide whether a stop clears the title.
     */
    private String statusText;
    /**
     * Flipped on every blinker tick, so the visibility applied on a tick is the value from before
     * the flip.
     */
    private boolean titleVisible;
    /**
     * While paused, the blinker toggles the elapsed time between visible and invisible on each
     * tick. Play, stop and prepare stop it and show the time.
     */
    private final BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            TextView timeView = (TextView) findViewById(R.id.time_current);
            if (timeView != null) {
                // Example: on one tick the time is shown and titleVisible becomes false; on the
                // next tick it is hidden and titleVisible becomes true again.
                timeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });
    /**
     * Vertical scroll of the info dialog's text. onSaveInstanceState reads it from the view,
     * onPrepareDialog restores it, and refreshTrackInfoViews resets it to 0 for new info.
     */
    int trackInfoScrollY;
    /**
     * The values the info dialog shows. showTrackInfo fills them and the saved state restores
     * them, so the dialog can be rebuilt after recreation without a new lookup.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The item whose info is being fetched. It is set before the progress dialog shows, and it is
     * cleared when a result arrives, when the dialog is cancelled, or in onDestroy.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info loader, kept so that cancelling the progress dialog and onDestroy can stop
     * it.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * The URL of the last stream whose info lookup failed; it is not asked again. Volatile because
     * the failure callback may come from another thread.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog should be open. It is saved with the instance, and when restored
     * as true, onCreate forces a fresh playlist load with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Inflated once in onCreateDialog and reused by onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Track index from the launching intent, or -1. playAutoPlayTrack resets it to -1 after its
     * first chance to run.
     */
    private int autoPlayTrack = -1;
    /**
     * Whether the track resources need the manager's expansion. It decides whether the refresh
     * item exists and whether onStop and onRestart save or reload the playlist.
     */
    private boolean playlistExpandable;
    /**
     * Null until onCreateOptionsMenu keeps the refresh item, and null again when that item is
     * removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a spinner was asked for before the menu item existed. onCreateOptionsMenu starts
     * the spinner at that point, and it is also saved across recreation.
     */
    private boolean refreshAnimating;
    /**
     * Whether the refresh item stays in the menu. It is set in onCreate and restored from the
     * saved state.
     */
    private boolean needRefreshAction;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched before onStart registers any receiver with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio72204_activity_title);

        // Set up the control buttons.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID, the inflated layout keeps the id its own root carries instead of taking
            // the stub's inflated id.
            viewStub.setInflatedId(View.NO_ID);
            viewStub.inflate();
        }
        // These buttons come from the inflated controls layout, so these lookups must run after
        // inflate.
        findViewById(R.id.play).setOnClickListener(this);
        findViewById(R.id.pause).setOnClickListener(this);
        findViewById(R.id.stop).setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The index is kept for the share fallback text.
        stationIndex = StationNameResolver.getStationIndex(this);

        // Shown or pending track info is restored, and then asked for again, after recreation.
        boolean retainedRequestPending = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a lookup was still running when the activity went away;
            // it changes the max age chosen below.
            retainedRequestPending = pendingTrackItem != null;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Puts the old title back at once, so the title is not blank until the service
                // broadcasts again.
                setTrackTitle(statusText);
            }
            // Stored under this key by onSaveInstanceState; a spinner asked for before the menu
            // existed is started again in onCreateOptionsMenu.
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // -1 means no track starts by itself; otherwise it plays once both the playlist and the
        // service are there.
        autoPlayTrack = getIntent().getIntExtra("AutoPlayTrack", -1);

        // While the manager is busy, this screen does not start a second load: it picks up the
        // result from the PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcasts.
        if (!Radio72204_PlaylistManager.isLoadingOrExpanding(this)) {
            // The result is kept in playlistExpandable, so later lifecycle steps know whether the
            // manager owns this playlist.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio72204_track_types, R.array.Radio72204_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Force a fresh load while track info is shown or pending; otherwise accept a
                // playlist up to a day old.
                loadPlaylist(showingTrackInfo || retainedRequestPending ? 0L : DateUtils.DAY_IN_MILLIS);
            } else {
                // Build the playlist directly from the resources.
                playlist = newPlaylistExpander().withResources(this, R.array.Radio72204_track_files,
                        R.array.Radio72204_track_titles, R.array.Radio72204_track_descriptions,
                        R.array.Radio72204_track_types).build();
                // This also tries the auto-play track. If the service is not bound yet, that does
                // nothing, and onServiceConnected tries again.
                refreshPlaylistAdapter();
            }
        } else {
            // On a fresh start while the manager is busy, the flags are worked out here; after
            // recreation they were already read from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio72204_track_types, R.array.Radio72204_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Only an expansion gets a spinner, not a plain load. refreshMenuItem is still null
            // this early, so this only sets refreshAnimating for onCreateOptionsMenu.
            if (Radio72204_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // The volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 leaves the controls' background as it is and takes the icon colour from the toolbar
        // theme.
        if (swatchColor != -1) {
            // -1 for either argument means no value was given, and each case is handled on its
            // own.
            findViewById(R.id.music_controls).setBackgroundColor(swatchColor);
        }
        if (textColor == -1) {
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            // The fallback is the toolbar theme's primary colour, or a fixed colour when the theme
            // attribute resolves to 0.
            textColor = themeId != 0 ? ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId)) : 0xDFFFFFFF;
        }
        // Tints the three control icons, the title and the time with the same colour so they match
        // the toolbar.
        for (int id : new int[]{R.id.play, R.id.pause, R.id.stop}) {
            ((ImageView) findViewById(id)).setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ((TextView) findViewById(R.id.track_title)).setTextColor(textColor);
        ((TextView) findViewById(R.id.time_current)).setTextColor(textColor);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.radio_list_options_menu, menu);
        // Always show the Share item as an icon in the action bar.
        MenuItem shareItem = menu.findItem(R.id.share);
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareItem.setIcon(R.drawable.ic_share_black_24dp);
        if (needRefreshAction) {
            // Kept so the spinner can run on it while the manager expands the playlist; the
            // expansion may have started before the menu existed.
            refreshMenuItem = menu.findItem(R.id.refresh);
            // The expansion may have begun in onCreate or before recreation, when refreshAnimating
            // was recorded instead of a spinner.
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            // A playlist that can't be expanded has nothing to refresh.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(getMenuInflater(), menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Defaults to handled. Branches that must also reach the base activity set it to false.
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.repeat_mode_all:
                // setRepeatMode returns false while there is no playlist, and the item then falls
                // through to the base activity.
                result = setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                break;
            case R.id.repeat_mode_off:
                result = setRepeatMode(Playlist.RepeatMode.OFF, null);
                break;
            case R.id.repeat_mode_single:
                result = setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                break;
            case R.id.refresh:
                // The list position is saved first, so that refreshPlaylistAdapter can scroll back
                // to it when PLAYLIST_EXPANDED arrives.
                saveScrollPosition();
                // Run the PlaylistManager with the shared playlist.
                expandPlaylist();
                Analytics.logEvent("Radio", "Refresh", "Radio72204");
                break;
            case R.id.goto_current_track:
                // This item only ever shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                // Goes through the same code path as the on-screen Stop button.
                onClick(findViewById(R.id.stop));
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                // The shuffle items go on to the base activity as well.
                result = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            case R.id.share: {
                String shareInfo = "";
                // The service's live title and web URL come first. The local playlist's current
                // item is used only when the service has no current track.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareInfo = getString(R.string.listening_to, title);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isWebLink()) {
                        // Example: now-playing text "X" and a web link give the listening_to text
                        // for "X", then a space, then the URI. With no usable title, only the URI
                        // is used, with no leading space.
                        shareInfo += (shareInfo.length() > 0 ? " " : "") + current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // buildNowPlayingText already wraps its text in listening_to.
                    shareInfo = buildNowPlayingText(playlist.getCurrentItem());
                }
                // An empty string here makes share fall back to the station name.
                share(shareInfo);
                break;
            }
            default:
                result = false;
                break;
        }
        // Handled items short-circuit, and unhandled ones go to the base activity.
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Example: title "Song", artist "A", year "1999" and a URL give "Song (A, 1999) <url>". With
     * no title, only the URL is used. The result is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String s = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String details = "";
                // Parts are joined in the order artist, album, year. Empty parts are skipped, so
                // no stray commas or empty brackets appear.
                for (String part : new String[]{item.artist, item.album, item.year}) {
                    if (part != null && part.length() > 0) {
                        details += (details.length() > 0 ? ", " : "") + part;
                    }
                }
                s = item.title + (details.length() > 0 ? " (" + details + ")" : "");
                if (item.isWebLink()) {
                    s += " " + item.uri;
                }
            } else if (item.uri != null) {
                // With no title, the URI stands alone. A null item or a null URI leaves s empty,
                // and the empty text is still wrapped in listening_to.
                s = item.uri;
            }
        }
        return getString(R.string.listening_to, s);
    }

    /** Falls back to the station name, so the shared text is never empty. */
    private void share(String shareInfo) {
        if (shareInfo.length() == 0) {
            shareInfo = getString(R.string.listening_to, StationNameResolver.getStationName(this, stationIndex));
        }
        // The text goes out as plain text in EXTRA_TEXT of an ACTION_SEND intent.
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareInfo);
        startActivity(shareIntent);
    }

    /**
     * This is the background pass that reconciles cache entries with the files on disk and with
     * the service's playback state. It reports whether the track list needs redrawing.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        /**
         * Set right after construction in cacheServiceConnection and before execute. The pass
         * reads and writes the activity's playlist and services through it.
         */
        Radio72204 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean updateNeeded = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Read once per pass, so a connectivity change during the pass is not seen.
                boolean isAutoDownloadOn = NetworkState.isConnected();
                AudioItem currentItem;
                if (activity.audioService != null) {
                    // Track states reflect the service only when it is playing this same playlist.
                    // If it is not, the current item is an empty placeholder, and it matches no
                    // track.
                    boolean onCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    currentItem = onCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    // The size is read once. The loop then fetches items by index and skips null
                    // ones.
                    int trackCount = activity.playlist.size();
                    // The loop checks isCancelled() on each track, so onStop can end a long pass
                    // early.
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        String url = item.uri;
                        // Example: with the service on another playlist, currentItem is
                        // AudioItem.empty(), so this is false for every track, and any PLAYING or
                        // STREAMING entry is set to STOPPED below.
                        boolean currentItemIsThis = item.isSameItem(currentItem);
                        // Only entries the cache service reports as complete are reconciled.
                        // Unknown or partial entries are skipped without changes.
                        if (activity.audioCacheService.isComplete(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                            // A pinned entry needs no change while its file exists.
                            if (cacheItem.pinned) {
                                // Flagged entries whose file is missing on disk are
                                // unflagged.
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
                            // The state comes from the cacheItem fetched at the top of this
                            // track's checks.
                            CacheItem.CacheState state = cacheItem.state;
                            // A queued entry resumes downloading only when auto-download is on,
                            // and only for downloadable, non-stream items.
                            if (isAutoDownloadOn && state == CacheItem.CacheState.QUEUED) {
                                // Resume this download since the option to automatically download has been enabled.
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    // Only the download is started. This branch does not mark the
                                    // list for a redraw.
                                    activity.audioCacheService.download(item.uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                // Example: the entry says PLAYING, but the service now plays
                                // another track of this playlist, so the entry becomes STOPPED and
                                // the list redraws.
                                if (!onCurrentPlaylist || !currentItemIsThis) {
                                    updateNeeded = true;
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                }
                            }
                        }
                        // This runs after the cache checks so that the live service state
                        // overwrites any status set above. The order matters: a paused track ends
                        // up PAUSED even if it was just marked STOPPED.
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
                    // Without the audio service, only pinned and DOWNLOADED entries are checked.
                    // Nothing is resumed, stopped or marked playing.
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
            // Autoboxed to a Boolean, which onPostExecute unboxes.
            return updateNeeded;
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onPostExecute(Object result) {
            // The result is always a Boolean from doInBackground, so this unboxing is never of
            // null.
            boolean updateNeeded = (Boolean)result;
            // A cancelled task never touches the adapter, because the activity may already be
            // stopped.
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

    /**
     * Turns AudioService broadcasts into title, position, button and list updates. It exists only
     * between onStart and onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            // Exit if our current playlist isn't the one loaded in AudioService.
            if (!isCurrentPlaylistLoaded()) {
                return;
            }
            if ("com.mivorio.dev396765.app388447.broadcast.STATE_CHANGED".equals(intentAction)) {
                // valueOf throws if the STATE extra is missing or names no PlaybackState constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(
                        intent.getStringExtra("com.mivorio.dev396765.app388447.extra.STATE"));
                // Only a paused player blinks the elapsed time.
                if (state == AudioService.PlaybackState.Paused) {
                    titleBlinker.start();
                } else {
                    titleBlinker.stop();
                    findViewById(R.id.time_current).setVisibility(View.VISIBLE);
                }
                switch (state) {
                    case Preparing:
                        // Preparing already shows Pause, because updateControlButtons(true) passes
                        // its loaded-playlist check.
                        setTrackTitle(audioService.getNowPlayingText());
                        showPosition(0);
                        updateControlButtons(true);
                        break;
                    case Playing:
                        // updatePlaybackUi reads the live service for the title, position and
                        // buttons, and it restarts the progress loop.
                        updatePlaybackUi();
                        break;
                    case Stopped:
                        showPosition(0);
                        updateControlButtons(false);
                        // A stopped player clears the title, unless it shows the "no track" text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        // Any other state shows the Play button.
                        updateControlButtons(false);
                        break;
                }
                // Update the current track in the list.
                recyclerView.getAdapter().notifyDataSetChanged();
            } else if ("com.mivorio.dev396765.app388447.broadcast.POSITION_CHANGED".equals(intentAction)) {
                // The position defaults to 0 when the extra is absent.
                showPosition(intent.getIntExtra("com.mivorio.dev396765.app388447.extra.SEEK_POSITION", 0));
            } else if ("com.mivorio.dev396765.app388447.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                String title = intent.getStringExtra("com.mivorio.dev396765.app388447.extra.NOW_PLAYING_TEXT");
                // An empty title shows the no_track text. A non-empty one that arrives while the
                // service is stopped is blanked, unless the current title is already the no_track
                // text, in which case it is shown.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService.isStopped() && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    title = "";
                }
                setTrackTitle(title);
            } else if ("com.mivorio.dev396765.app388447.broadcast.ERROR".equals(intentAction)) {
                String message = intent.getStringExtra("com.mivorio.dev396765.app388447.extra.ERROR_MESSAGE");
                // A null message leaves the title as it is.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Handles the manager's results. LOADED and EXPANDED both install the shared playlist, but
     * only LOADED saves it back and refreshes playback, and only EXPANDED stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            // The actions are built from the manager's prefix, matching the filter that onStart
            // registers.
            String prefix = Radio72204_PlaylistManager.getPrefix();
            if ((prefix + "broadcast.PLAYLIST_LOADED").equals(intentAction)
                    || (prefix + "broadcast.PLAYLIST_EXPANDED").equals(intentAction)) {
                // Update AudioService's playlist only if it has none or it's the same playlist.
                boolean updateServicePlaylist = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                // Remember: this is a shared object! The modes written below affect every holder
                // of it; saved modes in the loaded file are not kept.
                Playlist newPlaylist = Radio72204_PlaylistManager.getCurrentPlaylist();
                // updateServicePlaylist was decided against the old playlist, before the next line
                // replaces it.
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = getSavedRepeatMode();
                    playlist.shuffleMode = getSavedShuffleMode();
                    // Called after playlist has been replaced, so its isSameObject check compares
                    // the service's playlist with the new one.
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        // The same player type is set every time this screen hands the service a
                        // playlist.
                        audioService.playerType = 3;
                    }
                    if (intentAction.endsWith("LOADED")) {
                        // A loaded playlist is handed back to the manager and saved again.
                        savePlaylist();
                        updatePlaybackUi();
                    }
                }
                if (intentAction.endsWith("EXPANDED")) {
                    // The spinner stops even when no shared playlist was produced.
                    stopRefreshAnimation();
                }
            } else if ((prefix + "broadcast.PLAYLIST_NOT_LOADED").equals(intentAction)) {
                // Expand the playlist to make sure we have the newest data on the shared Playlist object.
                expandPlaylist();
            } else if ((prefix + "broadcast.ERROR").equals(intentAction)) {
                // The status extra holds a PlaylistStatus name. Only an expansion error stops the
                // spinner; other errors change nothing here.
                String status = intent.getStringExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.STATUS");
                if (PlaylistStatus.ERROR_EXPANDING.name().equals(status)) {
                    stopRefreshAnimation();
                }
            }
        }
    }

    @Override
    public void onTrackClick(int position) {
        // Negative positions, such as a recycled row with no adapter position, are ignored.
        if (position >= 0) {
            // playTrack sets the playlist's current index even when the service is not bound yet.
            playTrack(position);
            Analytics.logEvent("Radio", "Play", "Radio72204");
        }
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Nothing is added for a missing playlist or an out-of-range position.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            // The group id is the action and the item id the track position; onContextItemSelected
            // reads them back the same way.
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Share is offered even when the item is null; onContextItemSelected then shows an
            // error toast.
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track position, as onCreateTrackContextMenu set it.
        int position = item.getItemId();
        AudioItem audioItem = playlist != null ? playlist.getItem(position) : null;
        switch (item.getGroupId()) {
            case 6: // Track info
                // A null item is passed over silently but still reported as handled.
                if (audioItem != null) {
                    // Loading starts in onPrepareDialog for the progress dialog, which reads
                    // pendingTrackItem, so it is set before showDialog.
                    pendingTrackItem = audioItem;
                    showDialog(DIALOG_PROGRESS_ID);
                }
                return true;
            case 4: // Share
                if (audioItem != null) {
                    share(buildNowPlayingText(audioItem));
                } else {
                    Toast.makeText(this, playlist != null ? R.string.error_could_not_get_selected_item
                            : R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    // Play hands this screen's playlist to the service, replacing whatever it held
                    // before.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
                    // With a playlist, the index may be -1 if no track is current.
                    intent.putExtra("com.mivorio.dev396765.app388447.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    // The player type is sent both on the service object and in the intent.
                    intent.putExtra("com.mivorio.dev396765.app388447.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    Analytics.logEvent("Radio", "Play", "Radio72204");
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    // Pause and Stop send only an action; the service keeps its playlist.
                    startService(new Intent(audioService.getPauseAction(), null, this, AudioService.class));
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, AudioService.class));
                }
                break;
            case R.id.prev:
            case R.id.next:
                // When the service holds this playlist, it moves the track. Otherwise only the
                // local current index moves and the list redraws.
                boolean next = view.getId() == R.id.next;
                if (isCurrentPlaylistLoaded()) {
                    startService(new Intent(next ? audioService.getNextAction() : audioService.getPreviousAction(),
                            null, this, AudioService.class));
                } else if (playlist != null) {
                    if (next) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                    } else {
                        playlist.previous();
                    }
                    recyclerView.getAdapter().notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                // A missing playlist counts as SEQUENTIAL, so the first tap turns shuffle on.
                if (playlist == null || playlist.shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // Cycle around the repeat modes.
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    // Example: OFF goes to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and anything else
                    // to OFF. With no playlist, setRepeatMode changes nothing and shows no toast.
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    default:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // onCreateDialog runs once per id until removeDialog drops the dialog. onPrepareDialog
        // runs on every showDialog.
        if (id == DIALOG_PROGRESS_ID) {
            // Shown while we wait for the track info.
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling stops the fetch and drops the pending item; removeDialog makes
                    // the next showDialog run onPrepareDialog again.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        removeDialog(DIALOG_PROGRESS_ID);
                    }
                }
            });
            return progressDialog;
        }
        if (id == DIALOG_TRACK_INFO_ID) {
            // The view is kept so onPrepareDialog and onSaveInstanceState reach its fields and
            // scroll position.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            // Both dismiss paths clear showingTrackInfo, so a restored screen does not reopen it.
            DialogInterface.OnClickListener dismissed = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showingTrackInfo = false;
                }
            };
            // The positive button and cancelling both end with showingTrackInfo set to false.
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, dismissed)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO_ID) {
            // The fields are filled only while showingTrackInfo is true, from the values that
            // showTrackInfo or the saved state put there.
            if (showingTrackInfo && trackInfoView != null) {
                ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(
                        trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
                showTrackInfoField(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackArtist);
                showTrackInfoField(R.id.album_heading, R.id.album_line, R.id.album_text, trackAlbum);
                showTrackInfoField(R.id.year_heading, R.id.year_line, R.id.year_text, trackYear);
                showTrackInfoField(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackShoutcast);
                if (showTrackInfoField(R.id.description_heading, R.id.description_line, R.id.description_text, trackDescription)) {
                    // Restore the previous scroll position once layout has sized the text; an
                    // immediate scrollTo could be clamped to 0.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
            }
        } else if (id == DIALOG_PROGRESS_ID) {
            // Every branch below either starts a task or ends in dialog 2 or a toast, so the
            // progress dialog never stays up.
            final AudioItem audioItem = pendingTrackItem;
            if (audioItem == null) {
                // With no pending item there is nothing to look up. The runnable is posted, so it
                // runs after this preparation returns.
                mainHandler.post(new Radio72204ToastRunnable(this));
                Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
            } else if (audioItem.type.isLiveStream()) {
                // Ask the stream's server for its info unless it failed before.
                if (isDifferentFromLastBad(audioItem.uri)) {
                    // Kept in trackInfoTask, so cancelling the progress dialog can stop the
                    // request.
                    RemoteTrackInfoTask task = new RemoteTrackInfoTask(new Radio72204TrackInfoListener(this, audioItem));
                    trackInfoTask = task;
                    task.execute(audioItem.uri);
                } else {
                    // A URL that failed before skips the network and shows only the item's own
                    // info straight away.
                    showTrackInfo(this, audioItem, TrackInfo.empty());
                }
            } else if (audioItem.isAsset()) {
                // Read the info from the bundled asset; its path is relative to the playlist folder.
                AssetInfoTask task = new AssetInfoTask(new Radio72204MetadataCallback(this, audioItem));
                trackInfoTask = task;
                String folder = playlist != null ? playlist.folder : null;
                try {
                    // Example: folder "music" and uri "a.mp3" open "music/a.mp3", and a null or
                    // empty folder opens "a.mp3". openFd throws IOException when the asset cannot
                    // be opened.
                    task.execute(getAssets().openFd(folder != null && !"".equals(folder) ? folder + "/" + audioItem.uri : audioItem.uri));
                } catch (IOException e) {
                    e.printStackTrace();
                    trackInfoTask = null;
                    pendingTrackItem = null;
                    // Posted, because this runs inside onPrepareDialog of the dialog it removes.
                    mainHandler.post(new Radio72204ErrorRunnable(this, audioItem));
                }
            } else {
                // Any item that is neither a live stream nor an asset is fetched by its URL with
                // HtmlFetchTask.
                HtmlFetchTask task = new HtmlFetchTask(new Radio72204MetadataCallback(this, audioItem));
                trackInfoTask = task;
                task.execute(audioItem.uri);
            }
        }
    }

    /** Shows a field's heading, line and value together when it has a value; true if shown. */
    private boolean showTrackInfoField(int headingId, int lineId, int textId, String value) {
        // Example: a null or empty value hides all three views and returns false; the text view
        // still gets that null or empty value.
        boolean shown = value != null && value.length() > 0;
        trackInfoView.findViewById(headingId).setVisibility(shown ? View.VISIBLE : View.GONE);
        trackInfoView.findViewById(lineId).setVisibility(shown ? View.VISIBLE : View.GONE);
        TextView valueText = (TextView) trackInfoView.findViewById(textId);
        valueText.setText(value);
        valueText.setVisibility(shown ? View.VISIBLE : View.GONE);
        return shown;
    }

    private boolean isDifferentFromLastBad(String url) {
        // A null URL counts as not different, so an item without a URL never triggers a lookup.
        return url != null && !url.equals(lastBadHtml);
    }

    /** The request is over: no item waits for its info any more (the satellites call this). */
    static void clearTrackInfo(Radio72204 radio) {
        // Static and package-visible, so the listener and callback classes can call it with the
        // activity they hold.
        radio.pendingTrackItem = null;
    }

    /** New info opens at its top. */
    static void refreshTrackInfoViews(Radio72204 radio) {
        // Read by onPrepareDialog's post to scrollTo, so new info opens at its top.
        radio.trackInfoScrollY = 0;
    }

    /** The task that fetched the info is done with. */
    static void updateTrackInfoVisibility(Radio72204 radio) {
        // Cancelling the progress dialog checks this field, so once it is cleared, a late cancel
        // no longer cancels a finished task.
        radio.trackInfoTask = null;
    }

    /** Shows a stream's 7.html figures, or only the item's own info for TrackInfo.empty(). */
    static void showTrackInfo(final Radio72204 radio, final AudioItem sourceItem, final TrackInfo trackInfo) {
        // Cleared first, so a late second callback finds no pending request.
        updateTrackInfoVisibility(radio);
        clearTrackInfo(radio);
        // Loaders may call back off the main thread, so the dialog and fields are updated there.
        radio.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // removeDialog both closes the progress dialog and drops it, so the next request
                // recreates it and runs onPrepareDialog again.
                radio.removeDialog(DIALOG_PROGRESS_ID);
                radio.trackTitle = sourceItem.title;
                radio.trackShoutcast = "";
                // An identity comparison: only the TrackInfo.empty() object itself counts as
                // having no server info.
                if (trackInfo != null && trackInfo != TrackInfo.empty()) {
                    String eol = System.getProperty("line.separator");
                    if (trackInfo.getSongTitle().length() > 0) {
                        // Example: item title "Station" and song "Tune" give "Station", an empty
                        // line, then "Tune". An empty song title keeps just the item title.
                        radio.trackTitle = sourceItem.title + eol + eol + trackInfo.getSongTitle();
                    }
                    // A non-zero status counts as online.
                    radio.trackShoutcast = radio.getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol
                            + radio.getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + eol
                            + radio.getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + eol
                            + radio.getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + eol
                            + radio.getString(R.string.metadata_bitrate, trackInfo.bitrate);
                }
                // These are blanked, so values from an earlier item do not show, and
                // showTrackInfoField then hides their rows.
                radio.trackArtist = "";
                radio.trackAlbum = "";
                radio.trackYear = "";
                radio.trackDescription = sourceItem.description;
                refreshTrackInfoViews(radio);
                // Set before showDialog, because onPrepareDialog fills the fields only while this
                // is true.
                radio.showingTrackInfo = true;
                radio.showDialog(DIALOG_TRACK_INFO_ID);
                // The label reflects whether this URL matches the last bad one, not whether server
                // info arrived.
                Analytics.logEvent("Radio", "Show Track Info", radio.isDifferentFromLastBad(sourceItem.uri) ? "Valid 7.html" : "Invalid 7.html");
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Connect to AudioService so we can use it to play things.
        if (!serviceBound && !bindRequested) {
            // Set before binding, so a second onStart before the connection arrives does not bind
            // again.
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev396765.app388447.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev396765.app388447.extra.PLAYER_TYPE", 3);
            // Both bindings start together but connect independently, so either connection
            // callback may run first.
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The receivers registered here are unregistered in onStop, keeping registration paired
        // with the visible lifetime.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app388447.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev396765.app388447.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev396765.app388447.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev396765.app388447.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            String prefix = Radio72204_PlaylistManager.getPrefix();
            IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
            filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
            filter.addAction(prefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        // Uses whatever audioService holds at this point. onServiceConnected runs the same update
        // once the binding connects.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only a manager-owned playlist needs reloading; one built from resources stays as it is.
        if (playlistExpandable) {
            AdManager.resume();
            // An expanded playlist is expanded again for fresh data; a saved one is reloaded
            // only if older than a day.
            PlaylistStatus status = Radio72204_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saved on every pause, so refreshPlaylistAdapter finds the position even if onStop never
        // runs.
        saveScrollPosition();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Save the current playlist if needed.
        if (playlistExpandable && !Radio72204_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Stop the cache sync task.
        if (cacheSyncTask != null) {
            // The loop stops at its next isCancelled check, and AsyncTask then runs onCancelled
            // instead of onPostExecute.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding clears both flags, so onStart binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            // The cache binding has no request flag, because onStart starts it together with the
            // audio binding.
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The blinker may have left the time hidden mid-blink, so it is stopped and the time is
        // forced back to visible.
        titleBlinker.stop();
        findViewById(R.id.time_current).setVisibility(View.VISIBLE);
        // This also clears refreshAnimating, so onCreateOptionsMenu does not start the spinner
        // again by itself.
        stopRefreshAnimation();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The item whose track info is being loaded, and the info shown to the user.
        if (pendingTrackItem != null) {
            // Only a pending item is stored. onCreate treats its presence as a lookup to repeat.
            bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            // The scroll is read from the live view at save time, so the restored dialog opens
            // where the user left it.
            trackInfoScrollY = trackInfoView.findViewById(R.id.scrollview).getScrollY();
            bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
        }
        bundle.putString("TrackInfoTitle", trackTitle);
        bundle.putString("TrackInfoAlbum", trackAlbum);
        bundle.putString("TrackInfoArtist", trackArtist);
        bundle.putString("TrackInfoYear", trackYear);
        bundle.putString("TrackInfoShoutcast", trackShoutcast);
        bundle.putString("TrackInfoDescription", trackDescription);
        // Stored under the key onCreate reads back into refreshAnimating.
        bundle.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // Restored first in onCreate, so the title shows before the service reports.
        bundle.putString("StatusText", statusText);
    }

    @Override
    public void onDestroy() {
        // Cancel the AsyncTask so we can move on.
        if (trackInfoTask != null) {
            // cancel(true) also interrupts the loader's worker thread. The loader's own callbacks
            // are not shown here.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        // Cleared, so later null checks treat the service as gone.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The banner goes into the contentAdLayout container of the main layout.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio72204_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Uses the shared static checker with the "material" argument exactly as given.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private void saveScrollPosition() {
        // NO_POSITION (-1), an empty list, is stored as 0.
        int position = Math.max(layoutManager.findFirstCompletelyVisibleItemPosition(), 0);
        // getPreferences is this activity's own file, separate from getAppPrefs;
        // refreshPlaylistAdapter reads listIndex back from it.
        SharedPreferences.Editor edit = getPreferences(Context.MODE_PRIVATE).edit();
        edit.putInt("listIndex", position);
        if (playlist != null) {
            // The playlist's state and current index are saved along with the position, but only
            // when a playlist exists.
            edit.putString("playerState", playlist.state.name());
            edit.putInt("currentTrack", playlist.getCurrentIndex());
        }
        // commit writes synchronously, so the values are stored before onPause returns.
        edit.commit();
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            // Applied to both the local playlist and the service's playlist, which may be one
            // object or two.
            playlist.shuffleMode = shuffleMode;
        }
        if (audioService != null && audioService.getPlaylist() != null) {
            audioService.getPlaylist().shuffleMode = shuffleMode;
        }
        // Remember the mode for later, by its enum name.
        getAppPrefs().edit().putString("PLAYLIST_MODE", shuffleMode.name()).commit();
        // A null message, as from the options menu, shows no toast.
        showToast(toastMessage);
    }

    /** False, and nothing changes, while there is no playlist. */
    private boolean setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (playlist == null) {
            return false;
        }
        playlist.repeatMode = repeatMode;
        if (audioService != null) {
            // The service takes the repeat mode through its own method, while shuffle is written
            // straight onto its playlist.
            audioService.setRepeatMode(repeatMode);
        }
        // The saved name is read back by getSavedRepeatMode whenever a playlist is loaded or
        // expanded.
        getAppPrefs().edit().putString("REPEAT_MODE", repeatMode.name()).commit();
        showToast(toastMessage);
        return true;
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Reuse a single Toast so messages replace each other.
            if (toast == null) {
                // Created with empty text and then filled in, so the same object can show any
                // later message.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            toast.setText(message);
            toast.show();
        }
    }

    /** A playlist expander for this screen's playlist, its folder and owner set. */
    private Playlist.PlaylistExpander newPlaylistExpander() {
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        // The name and owner class identify this screen's playlist to the builder and the manager.
        playlistExpander.name = "Radio72204/radio_playlist_7";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        // Shuffle follows the saved mode, but repeat starts OFF. PlaylistManagerReceiver later
        // overwrites both with the saved modes.
        playlistExpander.shuffleMode = getSavedShuffleMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.ownerClassName = getClass().getName();
        return playlistExpander;
    }

    private void savePlaylist() {
        Intent intent = new Intent(Radio72204_PlaylistManager.getPrefix() + "action.SAVE", null, this, Radio72204_PlaylistManager.class);
        // The manager is told which file to write; it reads the playlist itself from the shared
        // slot.
        intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        // The manager reads the playlist from the shared slot, so it is set before the service
        // starts.
        Radio72204_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void expandPlaylist() {
        // Built on the application context, so the request does not hold this activity.
        Intent intent = new Intent(Radio72204_PlaylistManager.getPrefix() + "action.EXPAND", null,
                getApplicationContext(), Radio72204_PlaylistManager.class);
        // The manager fills in this fresh playlist from the resource ids below; PLAYLIST_EXPANDED
        // hands it back.
        Radio72204_PlaylistManager.setCurrentPlaylist(newPlaylistExpander().build());
        intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.FILES_RES_ID", R.array.Radio72204_track_files);
        intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio72204_track_titles);
        intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio72204_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio72204_track_types);
        intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        // Because the manager also saves after expanding, onStop skips its own save while an
        // expansion runs.
        intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Starts the spinner now or records it for later. PLAYLIST_EXPANDED, or an ERROR with
        // status ERROR_EXPANDING, stops it.
        startRefreshAnimation();
    }

    private void loadPlaylist(long maxAgeMillis) {
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which triggers an
        // expansion.
        Intent intent = Radio72204_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
        // 0 forces a reload; more lets the manager reuse a saved file younger than that.
        intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void refreshPlaylistAdapter() {
        if (recyclerView.getAdapter() == null) {
            // The adapter is created on first use, and later playlists are swapped into the same
            // adapter.
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio72204));
        } else {
            ((TrackListAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
        }
        // The list position is restored after every adapter swap, so reloads keep the user's place.
        layoutManager.scrollToPosition(getPreferences(Context.MODE_PRIVATE).getInt("listIndex", 0));
        // Every new playlist gets a chance to start the requested track.
        playAutoPlayTrack();
    }

    /**
     * Plays the track the intent asked for, once, when both the playlist and the service are
     * there, unless the player is busy with this playlist.
     */
    private void playAutoPlayTrack() {
        if (autoPlayTrack >= 0 && playlist != null && audioService != null) {
            // Example: a stopped service plays the track, and a service paused on another playlist
            // plays it too. A service that is playing anything, or paused on this playlist, is
            // left alone.
            if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                playTrack(autoPlayTrack);
            }
            // The request is dropped whether or not it played, so it runs at most once.
            autoPlayTrack = -1;
        }
    }

    private void playTrack(int position) {
        if (playlist != null) {
            // The current index is set even when nothing is sent, so the list marks the chosen
            // row.
            playlist.setCurrentIndex(position);
        }
        // The item comes from the adapter, which holds the same playlist. A missing adapter or
        // item means nothing is sent to the service.
        AudioItem audioItem = recyclerView.getAdapter() != null ? ((TrackListAdapter) recyclerView.getAdapter()).getItem(position) : null;
        if (audioItem != null && audioService != null) {
            // Tell AudioService to play the selected track.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev396765.app388447.extra.TRACK_INDEX", position);
            startService(intent);
            // Refreshes the title and buttons from the service straight away, without waiting for
            // its broadcast.
            updatePlaybackUi();
        }
    }

    /**
     * Hands the new playlist to AudioService. When the service plays another object of the same
     * playlist, the new one takes over its current track, found first by item and then by URL.
     * A foreign playlist in the service is left alone.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service already holds the very same object, no index search is needed.
                if (!servicePlaylist.isSameObject(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service playlist's index is trusted only while it still points at the
                    // item the service is playing.
                    int index = servicePlaylist.getCurrentIndex();
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), currentItem)) {
                        // Example: the service's index 2 points at a different item than the one
                        // playing, so the new list is searched for that item, then for its URI. If
                        // neither matches, the index stays -1 and the new list's index is not
                        // changed.
                        index = currentItem == null ? -1 : newPlaylist.indexOf(currentItem);
                        if (index == -1 && currentItem != null) {
                            index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Reached only for the same object or the same playlist, because a foreign one
                // returned above.
                newPlaylist.state = audioService.getState();
            }
            // When the service holds no playlist, the new one is installed without touching its
            // index or state.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void updatePlaybackUi() {
        if (isCurrentPlaylistLoaded()) {
            // Without a current track, only the position resets to 0; the title keeps its last
            // text.
            if (audioService.hasCurrentTrack()) {
                setTrackTitle(audioService.getNowPlayingText());
                int position = audioService.getPosition();
                // -1 means the position is unknown and is shown as 0.
                showPosition(position != -1 ? position : 0);
                if (audioService.isPlaying()) {
                    // Starts the one-second progress loop; it goes on only while playing.
                    mainHandler.removeCallbacks(progressUpdater);
                    mainHandler.postDelayed(progressUpdater, 1000L);
                }
            } else {
                showPosition(0);
            }
            // A paused service starts the blinker here, because no STATE_CHANGED broadcast may
            // follow after a rebind.
            if (audioService.isPaused()) {
                titleBlinker.start();
            }
            // Runs only for this playlist. For another one, the controls keep whatever they last
            // showed.
            updateControlButtons(audioService.isPlaying());
        }
    }

    private void setTrackTitle(String text) {
        // Every title change goes through here, so statusText matches the view for saving and for
        // the stop checks.
        statusText = text;
        ((TextView) findViewById(R.id.track_title)).setText(text);
    }

    /**
     * The same number sets the seekbar progress and the formatted time, so both use its unit.
     */
    private void showPosition(int position) {
        ((SeekBar) findViewById(R.id.seekbar)).setProgress(position);
        ((TextView) findViewById(R.id.time_current)).setText(TimeFormatter.format(position));
    }

    private void updateControlButtons(boolean playing) {
        // Show the Pause button instead of Play only while our playlist is loaded and playing.
        boolean canPause = playing && isCurrentPlaylistLoaded();
        findViewById(R.id.play).setVisibility(canPause ? View.GONE : View.VISIBLE);
        findViewById(R.id.pause).setVisibility(canPause ? View.VISIBLE : View.GONE);
    }

    private SharedPreferences getAppPrefs() {
        // The same file that PodcastPreferences reads PLAYER_MODE from.
        return getSharedPreferences("com.mivorio.dev396765.app388447.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        String name = getAppPrefs().getString("PLAYLIST_MODE", null);
        // No saved name means SEQUENTIAL. valueOf throws if the stored text is not a ShuffleMode
        // constant.
        return name != null ? Playlist.ShuffleMode.valueOf(name) : Playlist.ShuffleMode.SEQUENTIAL;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        String name = getAppPrefs().getString("REPEAT_MODE", null);
        // No saved name means OFF. valueOf throws if the stored text is not a RepeatMode constant.
        return name != null ? Playlist.RepeatMode.valueOf(name) : Playlist.RepeatMode.OFF;
    }

    private boolean isCurrentPlaylistLoaded() {
        // Our playlist is loaded if the audio service is bound and is using the same playlist.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void startRefreshAnimation() {
        // Start the progress on the Refresh button, or remember to do it once the button exists.
        if (refreshMenuItem != null) {
            // Shows the item's action view as the spinner. refreshAnimating is cleared because the
            // spinner is running now.
            refreshMenuItem.expandActionView();
            refreshAnimating = false;
        } else {
            // onCreateOptionsMenu will start the spinner when the menu item exists.
            refreshAnimating = true;
        }
    }

    private void stopRefreshAnimation() {
        // Collapsing is skipped when there is no menu item, but the flag is still cleared.
        if (refreshMenuItem != null) {
            refreshMenuItem.collapseActionView();
        }
        refreshAnimating = false;
    }

    private final ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder's reference may no longer point at the service, so audioService can be
            // null here.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            // Set even when the reference is gone, so onStop still unbinds.
            serviceBound = true;
            if (audioService == null) {
                return;
            }
            // Refreshes the controls first, from whatever playlist the service already holds.
            updatePlaybackUi();
            if (playlist != null) {
                // Take over the service's playlist if it's ours, so we share its state; a
                // different playlist in the service is left alone.
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service playlist counts as none, so this screen's playlist replaces it.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Adopting the service's object means later changes on either side are
                        // seen by both.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        ((TrackListAdapter) recyclerView.getAdapter()).setPlaylist(servicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // A second chance for the auto-play request, since the playlist may have been
                // ready before the service was.
                playAutoPlayTrack();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // bindRequested stays true, so onStart does not bind again while the binding still
            // exists.
            serviceBound = false;
        }
    };

    private final ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            // The cache service is pointed at its data file first, then this screen's file is
            // preloaded.
            audioCacheService.selectFile("audio_cache.dat");
            // The sync pass below starts only after both files are set.
            audioCacheService.preloadFile("Radio72204_cache.dat");
            // A new pass starts on every connection and holds the activity through its activity
            // field until it ends.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio72204.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
        }
    };

    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // -1 means the position is unknown; the time then shows 0:00.
            if (audioService != null && audioService.isPlaying()) {
                int position = audioService.getPosition();
                showPosition(position != -1 ? position : 0);
                // Reposts itself every second only while playing. Once playback stops, the loop
                // ends, and updatePlaybackUi restarts it.
                mainHandler.postDelayed(progressUpdater, 1000);
            }
        }
    };
}
