/*
 * An Android screen that lists a radio playlist, drives a bound playback service and a bound
 * download-cache service, and shows per-track info dialogs. The shared `playlist` field is the
 * hub: a playlist-manager service loads, expands and saves it through intents, and reports back
 * with local broadcasts. The handlers then install the list, reapply the saved shuffle and repeat
 * modes, and hand it to the playback service. onStart binds both services and registers three
 * local receivers, and onStop undoes each step, so playback and cache state reach the UI only
 * between those two calls. Track info is fetched by an async loader chosen by item kind and shown
 * through two managed dialogs. Ringtone, notification and alarm sounds go through a write-settings
 * check, then a storage permission request, and then a ringtone service.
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
 * A single activity instance handles its own button clicks and the adapter's row-click and
 * row-context-menu callbacks, so each path reaches the same `playlist`, `audioService` and
 * `audioCacheService` fields.
 */
public class Radio72201 extends MivorioActivity implements View.OnClickListener,
        TrackListAdapter.TrackClickListener,
        TrackListAdapter.ContextMenuListener {
    private static boolean enabledFlag = true;

    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it about
     * the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Managed-dialog ids. TrackInfoErrorRunnable passes the literals 2 and 3 to showDialog and
     * removeDialog, so those literals must stay equal to these two constants.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * One Toast is kept and reused by showToast, so a new message replaces the one on screen
     * instead of queueing behind it.
     */
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Initial tint values; applyThemeColor overwrites both in onCreate before the controls are
     * seen.
     */
    private int accentColor = 0xdfffffff, accentColorVariant = 0xdfffffff;

    /**
     * Last text passed to setTrackTitle. It is saved and restored across recreation, and it is
     * compared with the no_track string to decide whether a stop should blank the title.
     */
    private String statusText;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerMode streamMode = PlayerMode.STREAM;
    /**
     * Gates for the context-menu and options-menu entries. The three sound flags start false, so
     * those entries appear only if something sets the flags to true.
     */
    private boolean ringtoneAllowed = false, notificationAllowed = false,
        alarmAllowed = false, shareAllowed = true, shareInMenu = true;
    /**
     * The list this screen shows. It may be replaced by the service's own instance when both
     * describe the same playlist, so that cursor changes are shared.
     */
    private Playlist playlist;

    /**
     * Protected so subclasses can reach the list and its layout manager. saveListScroll and
     * restoreListScroll use the manager to persist the first visible row.
     */
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton, pauseButton, stopButton;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so it can still be
     * non-null after the connection drops.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * serviceBound is true while the player connection is live. bindPending stops onStart from
     * binding a second time while a bind started by onStart or playTrack is still in flight.
     */
    private boolean serviceBound = false, bindPending = false;
    /**
     * Display rotation captured in onCreate.
     */
    private int displayRotation = -1;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The async track-info fetch in flight, if any. The progress dialog's cancel listener and
     * onDestroy abort it, and every completion path clears it so a stale loader is never cancelled
     * later.
     */
    TrackInfoLoader trackInfoLoader;
    /**
     * Started when the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Created in onCreateDialog for the info dialog. It is read by onPrepareDialog to fill fields
     * and by onSaveInstanceState to capture the scroll offset.
     */
    private View trackInfoView;
    /**
     * True while the info dialog is up. The dialog's OK and cancel handlers clear it, and it
     * survives recreation through the saved-state bundle.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    /**
     * Text for the five info sections. An empty or null value hides that section's heading,
     * divider and text when the dialog is prepared.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist,
        trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before DIALOG_GETTING_TRACK_INFO is shown,
     * because onPrepareDialog reads it to choose and start a loader. It is parcelled into saved
     * state so a fetch cut off by recreation can be retried.
     */
    AudioItem pendingTrack;
    /**
     * Volatile because TrackInfoDownloadListener.onError writes it from the download callback
     * while UI code reads it in isNewBadHtml.
     */
    volatile String lastBadHtml;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is
     * consumed once, either when the player connects or when the list is refreshed.
     */
    private int autoPlayTrack = -1;
    /**
     * autoPlayOnLoad asks for track 0 to start once the list is ready. retainingConfig is true
     * from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean autoPlayOnLoad, retainingConfig;
    /**
     * True when the resource arrays describe a playlist that the manager can expand. It selects
     * between the load/expand/save path and the static list built in onCreate.
     */
    private boolean playlistExpandable;

    private TextView trackTitleView;
    private TextView currentTimeView;
    private boolean blinkVisible;
    private SeekBar seekBar;
    /**
     * needsRefresh keeps the refresh action in the options menu. progressRunning records that a
     * refresh began before that menu item existed, so onCreateOptionsMenu can show the spinner
     * once it does.
     */
    private boolean needsRefresh;
    private boolean progressRunning;
    /**
     * Null until the options menu has been created, and null again when the menu drops the refresh
     * item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Ringtone request code and track index carried across the settings screen and the permission
     * dialog. -1 means nothing is pending, and every finishing path resets both.
     */
    private int pendingRingtoneType = -1, pendingTrackIndex = -1;


    /** Click handler for the Play/Pause/Stop and playlist control buttons */
    @Override
    public void onClick(View view) {
        // A null view carries no id to dispatch on.
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play gives the service this screen's list before starting it, so the service plays these
        // tracks. It starts at the list's current index, or 0 when there is no list.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                // The same player-type value is written at every point where this screen hands a
                // playlist to the service, and it is also sent as the intent extra below.
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.mivorio.dev396765.app388447.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev396765.app388447.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventPrefix();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio72201");
            }
        } else if (id == R.id.pause) {
            // Pause and Stop send intents to the service's own action strings. Nothing happens
            // before the service is bound.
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
            // While the service plays this list, it owns the cursor and is asked to step back.
            // Otherwise only the local cursor moves, and the rows are redrawn to show the new
            // current track.
            if (isPlayingOurPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            // Same split as the Previous button. Locally the cursor advances in MANUAL mode, which
            // the playlist may treat differently from an automatic advance at the end of a track.
            if (isPlayingOurPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggle: SEQUENTIAL becomes SHUFFLE, and any other mode returned by getShuffleMode
            // becomes SEQUENTIAL. Each change is persisted and announced by toast.
            Playlist.ShuffleMode sm = getShuffleMode();
            if (sm == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. With no list the current mode
            // counts as OFF, so the first tap selects ONE_TRACK.
            Playlist.RepeatMode rm = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (rm) {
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

    /**
     * Sets the current playback repeat mode.
     * @param mode The Playlist.RepeatMode
     * @param toast Text to show in a toast, or null for none
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        // The new mode goes to three places: the service, the local list, and the "REPEAT_MODE"
        // preference. The preference is what getSavedRepeatMode reads back when a loaded or
        // expanded playlist arrives.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so a playlist broadcast handled right after this
                // sees the new mode.
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs every time a managed dialog is shown, not only on creation. This refills the cached
        // info dialog from the current field values and starts a new fetch each time the progress
        // dialog appears.
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // trackInfoView is set only once onCreateDialog has built the info dialog. If the flag
            // was cleared, the dialog keeps whatever text it held before.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // A missing or empty title shows the track_has_no_title string instead of a
                    // blank line.
                    String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle :
                            getString(R.string.track_has_no_title);
                    titleView.setText(title);
                }
                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each of the five sections uses the same rule: a non-empty value makes its
                // heading, divider and text visible, and an empty one hides all three with GONE so
                // no space is left.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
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
                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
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
                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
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
                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                // The listener-statistics block built by applyTrackInfo goes here. It is empty for
                // items without stream info, which hides the section.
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
                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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
                        // The scroll offset is restored in a posted runnable so it runs after the
                        // view is laid out with the new text. trackInfoScrollY holds the value
                        // saved before recreation, or 0 for a freshly fetched track.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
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
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Reads the item chosen from the context menu, or restored from saved state, and
            // starts the loader that fits its kind.
            final AudioItem item = pendingTrack;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Live items fetch remote stream info only when their URL differs from
                    // lastBadHtml. A URL equal to that value, or a null URL, goes straight to the
                    // dialog with TrackInfo.empty().
                    if (isNewBadHtml(item.uri)) {
                        pendingTrack = item;
                        // The listener calls back into showTrackInfo on success, or records the
                        // page in lastBadHtml on certain errors. The task is kept in
                        // trackInfoLoader so a cancel can abort it.
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(new TrackInfoDownloadListener(this, item));
                        trackInfoLoader = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackInfo.empty());
                    }
                } else {
                    pendingTrack = item;
                    // Asset and downloadable items share one metadata callback; only the loader
                    // that feeds it differs.
                    TrackInfoMetadataCallback trackInfoListener = new TrackInfoMetadataCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(trackInfoListener);
                        trackInfoLoader = assetTask;
                        try {
                            String fileName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // A non-empty playlist folder is prefixed to the asset name. For
                            // example, folder "music" and uri "a.mp3" open "music/a.mp3", and a
                            // null or empty folder opens "a.mp3" unchanged.
                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }
                            // openFd throws IOException when the asset cannot be opened, for
                            // example when it is missing or stored compressed. That leads into the
                            // error path below.
                            AssetFileDescriptor afd = getAssets().openFd(fileName);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // On a failed open, the loader and pending track are cleared so a
                            // retry starts clean. The item's basic info is posted through the
                            // handler rather than shown inline.
                            e.printStackTrace();
                            trackInfoLoader = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new TrackInfoErrorRunnable(this, item));
                            }
                        }
                    } else {
                        // Any other non-live item has its URL fetched by an HTML task that reports
                        // through the same metadata callback.
                        HtmlFetchTask htmlTask = new HtmlFetchTask(trackInfoListener);
                        trackInfoLoader = htmlTask;
                        htmlTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no item to describe, the error runnable is posted rather than run inline,
                // because this is still inside dialog preparation. The failure is also logged.
                if (handler != null) {
                    handler.post(new UnableToGetInfoRunnable(this));
                }
                Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /** Shows the track info dialog for the item once its info has been fetched. */
    void showTrackInfo(final AudioItem item, final TrackInfo info) {
        // Loader and pending item are cleared before anything is posted, so a dialog cancel or a
        // saved-state write made in between does not act on a finished fetch.
        trackInfoLoader = null;
        pendingTrack = null;
        if (handler != null) {
            // Posted to the UI-thread handler because callers may be download callbacks. The
            // progress dialog is removed so the next request builds a fresh one, and then the info
            // dialog is shown.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    applyTrackInfo(Radio72201.this, item, info);
                    // A newly fetched track always starts at the top. Only a restored dialog keeps
                    // its saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // The log label is taken after the fetch, so a URL stored in lastBadHtml by an
                    // earlier error is reported as "Invalid".
                    Analytics.logEvent("Radio", "Show Track Info",
                            isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /** Fills the track info fields shown by the track info dialog. */
    static void applyTrackInfo(Radio72201 activity, AudioItem item, TrackInfo info) {
        // Static and writes straight into the activity's fields. Those fields then drive
        // onPrepareDialog and are saved across recreation.
        StringBuilder sb = new StringBuilder();
        // A null info or the shared empty instance leaves only the item title, and the statistics
        // section ends up as an empty string.
        if (info == null || info == TrackInfo.empty()) {
            activity.trackInfoTitle = item.title;
        } else {
            String newline = System.getProperty("line.separator");
            String title;
            if (info.getSongTitle().length() > 0) {
                // The song name is added two line breaks under the station title. For example,
                // item title "Station" and song "Song" give "Station", a blank line, then "Song".
                // An empty song title leaves just "Station".
                title = item.title + newline + newline + info.getSongTitle();
            } else {
                title = item.title;
            }
            activity.trackInfoTitle = title;
            // Five lines: online or offline from a non-zero status, current and unique listeners,
            // peak, maximum, and bitrate, each formatted by its string resource.
            sb.append(activity.getString(info.status != 0 ? R.string.metadata_status_online :
                    R.string.metadata_status_offline))
                    .append(newline)
                    .append(activity.getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners))
                    .append(newline)
                    .append(activity.getString(R.string.metadata_peak_listeners, info.peakListeners))
                    .append(newline)
                    .append(activity.getString(R.string.metadata_max_listeners, info.maxListeners))
                    .append(newline)
                    .append(activity.getString(R.string.metadata_bitrate, info.bitrate));
        }
        activity.trackInfoShoutcast = sb.toString();
        // Artist, album and year are set to empty strings so onPrepareDialog hides those sections.
        // The description comes from the playlist item itself.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoDescription = item.description;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Called once per id until removeDialog discards the cached instance. The progress dialog
        // is removed after each fetch and so is rebuilt each time, while the info dialog is
        // reused.
        Dialog dialog;
        android.support.v7.app.AlertDialog.Builder builder;
        ProgressDialog progressDialog;
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner aborts the fetch and forgets the item, so a later
                // recreation does not restart it. Removing the dialog forces a fresh one on the
                // next request.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoLoader != null) {
                            // Force cancel (abort)
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position. Both run long after creation.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so a closed dialog is not
                                // reopened after recreation.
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
            default:
                // Ids other than these two fall back to the base activity.
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * @return true if the URL is set and differs from the last bad one.
     */
    private boolean isNewBadHtml(String url) {
        // True only for a non-null URL that differs from lastBadHtml. For example, with
        // lastBadHtml "u1", "u2" gives true, "u1" gives false and null gives false. A null
        // lastBadHtml makes every non-null URL true.
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Turns playback-service broadcasts into UI updates. It is registered in onStart and
     * unregistered in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent broadcast) {
            String action = broadcast.getAction();
            // Broadcasts about another list are ignored entirely, so this screen's controls
            // reflect only its own playlist.
            if (!isPlayingOurPlaylist()) {
                return;
            }
            if ("com.mivorio.dev396765.app388447.broadcast.STATE_CHANGED".equals(action)) {
                String state = broadcast.getStringExtra("com.mivorio.dev396765.app388447.extra.STATE");
                broadcast.getIntExtra("com.mivorio.dev396765.app388447.extra.PLAYER_TYPE", 0);
                // valueOf needs the state extra to name an existing PlaybackState constant. Each
                // case resets the time display, buttons and blinker to suit that state.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // A new track is starting: show its now-playing text, show Pause, stop any
                    // pause blink, and reset progress to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // The seek bar reference is cleared in onStop, so it is looked up again
                        // here before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked on stop unless it already shows the no_track
                        // string, which is left in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // updatePlaybackUi restarts the once-a-second progress updater, which then
                        // runs while the service reports playing.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // While paused, the time text blinks through the blinker runnable, which
                        // toggles its visibility on each tick.
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                }
                // Every state change redraws the rows so each row's play-state indicator follows
                // the service.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev396765.app388447.broadcast.POSITION_CHANGED".equals(action)) {
                // The time text is updated even when no seek bar is present.
                if (seekBar != null) {
                    int position = broadcast.getIntExtra("com.mivorio.dev396765.app388447.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = broadcast.getIntExtra("com.mivorio.dev396765.app388447.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev396765.app388447.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text shows no_track. A real title that arrives while the
                // service is stopped blanks the display instead, unless the current status is null
                // or already no_track. For example, with the service stopped and statusText "Old",
                // title "X" gives "".
                String title = broadcast.getStringExtra("com.mivorio.dev396765.app388447.extra.NOW_PLAYING_TEXT");
                String newTitle = "";
                if (title == null || title.length() == 0) {
                    newTitle = getString(R.string.no_track);
                } else {
                    newTitle = title;
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (!(statusText == null ||
                                statusText.equals(getString(R.string.no_track)))) {
                            newTitle = "";
                        }
                    }
                }
                setTrackTitle(newTitle);
            } else if (!"com.mivorio.dev396765.app388447.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev396765.app388447.broadcast.ERROR".equals(action)) {
                String message = broadcast.getStringExtra("com.mivorio.dev396765.app388447.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent broadcast) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent broadcast) {
            String action = broadcast.getAction();
            if (!"com.mivorio.dev396765.app388447.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev396765.app388447.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /** Broadcasts from Playlist Manager */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent broadcast) {
            String action = broadcast.getAction();
            if ("com.mivorio.dev396765.app388447.Radio72201.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before `playlist` is replaced. It is true when the service exists and
                // either has no list or holds the same playlist as the one shown until now; only
                // then is the new list pushed to the service.
                boolean track = !(audioService == null ||
                        audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().isSamePlaylist(playlist));
                // A loaded list does not keep its own modes. The persisted repeat preference and
                // the current shuffle choice are applied to it.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio72201_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Copies the service's current index and state onto the new list when it
                    // matches the service's playlist, and hands it to the service.
                    setTrackTitleIfPlaylist(playlist);
                    refreshTrackList();
                    // The loaded list is written back through the manager right away.
                    savePlaylist();
                    if (track) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // If the service was paused on this list before the reload, the blinking time
                    // display is resumed.
                    if (audioService != null && isPlayingOurPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev396765.app388447.Radio72201.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so one is built by expansion. The EXPANDED
                // broadcast arrives later.
                expandPlaylist();
            } else if ("com.mivorio.dev396765.app388447.Radio72201.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same installation as LOADED, but without savePlaylist here, because
                // expandPlaylist asks the manager to save after expanding. The spinner is hidden
                // even when no list came back.
                boolean track = !(audioService == null ||
                        audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio72201_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setTrackTitleIfPlaylist(playlist);
                    refreshTrackList();
                    if (track) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshing();
            } else if (!"com.mivorio.dev396765.app388447.Radio72201.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev396765.app388447.Radio72201.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant for valueOf. Only
                // ERROR_EXPANDING has an effect.
                String status = broadcast.getStringExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus st = PlaylistStatus.valueOf(status);
                    switch (st) {
                    case ERROR_EXPANDING:
                        hideRefreshing();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Brings a freshly loaded list in line with the service before handing it over. When the
     * service holds another instance of the same playlist, its current track and playback state
     * are copied onto `picked`.
     */
    private void setTrackTitleIfPlaylist(Playlist picked) {
        if (audioService == null || picked == null) {
            return;
        }
        Playlist picked2 = audioService.getPlaylist();
        if (picked2 != null) {
            Playlist.prepare();
            // When the service already holds the very object shown here, no index copying is
            // needed. When it holds a different playlist altogether, the method returns and the
            // service keeps it.
            if (!picked2.isSameObject((Object) playlist)) {
                if (!picked2.isSamePlaylist(picked)) {
                    return;
                }
                int current = picked2.getCurrentIndex();
                // The service list's index is trusted only if it still points at the item the
                // service reports as current. Otherwise the new list is searched for that item,
                // first by item and then by URI, and -1 results when nothing matches.
                if (current != -1 &&
                        AudioItem.areSame(picked2.getItem(current),
                                audioService.getCurrentItem())) {
                } else {
                    // Current index not set
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null) {
                        current = picked.indexOf(item);
                        if (current == -1) {
                            current = picked.indexOfUri(item.uri);
                        }
                    } else {
                        current = -1;
                    }
                }
                // An index of -1 or out of range leaves the new list's current index as it was.
                if (picked.isValidIndex(current)) {
                    picked.setCurrentIndex(current);
                }
            }
            picked.state = audioService.getState();
        }
        // Reached also when the service had no list, so the new list becomes the service's list in
        // that case too.
        audioService.setPlaylist(picked);
        audioService.playerType = 3;
    }

    /**
     * Bound with BIND_AUTO_CREATE in onStart and playTrack. The binder carries a reference to the
     * service instance, which the activity then calls directly.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Refreshes title, time and buttons straight away, and resumes blinking if the service
            // is paused on this list.
            updatePlaybackUi();
            if (audioService != null) {
                if (isPlayingOurPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            // If the service has no list or an empty one, it adopts ours. If it already plays the
            // same playlist, ours is replaced by its instance and the adapter rebinds to it, so
            // the screen and service share one cursor. Auto-advance is turned off in both cases.
            if (playlist != null && audioService != null) {
                Playlist picked = audioService.getPlaylist();
                if (picked == null || picked.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSamePlaylist(picked)) {
                        playlist = picked;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        TrackListAdapter adapter = (TrackListAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(picked);
                        }
                    }
                }
                // A track index from the launching intent wins and is played once. Otherwise a
                // pending autoPlayOnLoad starts track 0. Both requests are cleared so a rebind
                // does not replay.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnLoad = false;
                } else {
                    if (autoPlayOnLoad) {
                        playTrack(0);
                        autoPlayOnLoad = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. The service reference stays until onDestroy, so later
            // calls may still use it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Once connected, the cache service is pointed at its data files and a sync task
            // starts to reconcile the visible list with the cache records.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.preloadFile("Radio72201_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio72201.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Dropping the connection also forgets cacheWatcher.
            cacheWatcher = null;
        }
    };

    private boolean cacheBound;
    private TrackInfoTask cacheWatcher;

    /** @return true if the cached file with the given name exists on storage. */
    static boolean cachedFileExists(Radio72201 activity, String fileName) {
        // False when the cache service is not bound or the name is null or empty. Otherwise the
        // name is resolved to a path by the cache service and checked on storage. For example, an
        // empty fileName gives false without touching the disk.
        return activity.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(activity.audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Runs off the UI thread to bring cache records in line with files on storage and with the
     * player's state. It returns whether any record changed, so onPostExecute redraws the list
     * only when needed. `activity` must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio72201 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            // Without a list or a bound cache service there is nothing to reconcile, and the task
            // returns false.
            if (currentPlaylist == null || activity.audioCacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
            } else {
                // Connectivity is sampled once per run and decides whether queued items start
                // downloading.
                boolean online = NetworkState.isConnected();

                // Without a player, only download records are reconciled. A kept item stays kept
                // only while its file is present. A downloaded item becomes kept in
                // that case, or is reset to NONE otherwise.
                if (activity.audioService == null) {
                    int size = activity.playlist.size();
                    for (int pos = 0; pos < size; pos++) {
                        // Checked on every row so that cancel(true) from onStop ends the loop
                        // early.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(pos);
                        if (item != null) {
                            String url = item.uri;
                            // Only entries the cache service reports complete are examined.
                            if (activity.audioCacheService.isComplete(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.pinned) {
                                    if (cachedFileExists(activity, cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachedFileExists(activity, cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Set for every complete entry that reached this point, whether or
                                // not a value actually changed.
                                changed = true;
                            }
                        }
                    }
                } else {
                    // With a player bound, playback state is folded in as well. When the player
                    // holds another list, an empty item is compared against instead, so no row
                    // matches.
                    boolean ours = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem current = ours ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int pos = 0; pos < size; pos++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(pos);
                        if (item != null) {
                            String url = item.uri;
                            boolean match = item.isSameItem(current);
                            if (activity.audioCacheService.isComplete(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // Unlike the no-player branch, a pinned entry counts as changed
                                // only when its missing file causes it to be unpinned.
                                if (cacheItem.pinned) {
                                    if (!cachedFileExists(activity, cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachedFileExists(activity, cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state read here comes from the record fetched before the
                                // flag and status updates above.
                                CacheItem.CacheState state = cacheItem.state;
                                // While online, a queued entry starts downloading if its item is
                                // downloadable and not a live stream.
                                if (online && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) && (!ours || !match)) {
                                    // Stale value cleanup
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row of the list being played gets its status from the
                            // player: STREAMING or PLAYING while playing, depending on
                            // isStreaming, and PAUSED while paused. Otherwise it is left alone.
                            if (ours && match) {
                                if (activity.audioService.isPlaying()) {
                                    activity.audioCacheService.setItemStatus(url, activity.audioService.isStreaming() ?
                                        CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            // Boxed to Boolean for the untyped AsyncTask, and unboxed in onPostExecute.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object value) {
            // A cancelled or no-change run skips the redraw, and so does a run that finishes after
            // the list view is gone.
            if (!isCancelled() && ((Boolean) value).booleanValue() && activity.trackList != null) {
                RecyclerView.Adapter adapter;
                adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Created on the thread that builds the activity, so runnables posted to it run on the UI
     * thread. This is why showTrackInfo and the error paths post through it.
     */
    private final Handler handler = new Handler();
    /**
     * Each tick flips the time text between visible and invisible. The paused state starts it, and
     * stop() calls in other states and in onStop end it with the text left visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ?
                    View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /** Task to update SeekBar and time TextView */
    private Runnable progressUpdater  = new Runnable() {
        @Override
        public void run() {
            // Before the service is bound the runnable does nothing and does not reschedule.
            if (audioService == null) {
            } else if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    String time = TimeFormatter.format(position);
                    setCurrentTimeText(time);
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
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

    /**
     * Scrolls to the first fully visible row saved by saveListScroll, or to row 0 when none was
     * saved.
     */
    private void restoreListScroll() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Remembers the first fully visible row, or 0 when no row is fully visible. It also stores the
     * list's playback state name and current index in the same private preferences.
     */
    private void saveListScroll() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            // Save if Preferences is available, do nothing otherwise.
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /** Report whether audio service is bound and this UI playlist is playing. */
    private boolean isPlayingOurPlaylist() {
        // Only true when the service is bound, a list is shown, and both hold the same playlist.
        // Most broadcast handling and button logic branch on this.
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Activity class names read from a string-array resource for the base class.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the shared static checker for the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio72201_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        // The base activity calls this hook to install the screen's main layout.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleColor) {
        // -1 means the swatch supplied no background. The controls keep their colour, but the
        // title colour is still applied.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Applies the Activity's custom theme colors. Also updates the media button icons.
     * @param color The theme color, or -1 to take it from the toolbar theme.
     */
    private void applyThemeColor(int color) {
        // With -1, the accent is the primary colour of the resolved toolbar theme. If that
        // attribute does not resolve, the accent keeps its earlier value.
        if (color == -1) {
            int attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (attr != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, attr));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }
        // The variant starts equal to the accent and becomes the theme's secondary colour when the
        // toolbar theme attribute resolves.
        accentColorVariant = accentColor;
        int attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (attr != 0) {
            accentColorVariant = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, attr), accentColor);
        }
        // The accent tints the play, pause and stop icons and colours the title and time text;
        // views absent from the layout are skipped.
        ImageView ivPlay = (ImageView) findViewById(R.id.play);
        if (ivPlay != null) {
            ivPlay.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView ivPause = (ImageView) findViewById(R.id.pause);
        if (ivPause != null) {
            ivPause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null){
            trackTitle.setTextColor(accentColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null){
            currentTime.setTextColor(accentColor);
        }

        ImageView ivStop = (ImageView) findViewById(R.id.stop);
        if (ivStop != null) {
            ivStop.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        // After the base class's delayed-ad work, a banner is loaded into the content ad
        // container.
        super.onDelayedAdLoad();
        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentLayout);
    }

    /**
     * The time view is looked up lazily and cached.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Sets the track title
     * @param text The title
     */
    private void setTrackTitle(String text) {
        // The text is recorded even when the view is not found yet, so it is still saved and
        // restored with the instance state.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers all three receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio72201_activity_title);

        // Hide the controls if they could not be inflated
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The controls stub is inflated with the radio controls layout. NO_ID lets the inflated
        // root keep its own id, and the stub is hidden if nothing came back.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The three transport buttons route their clicks to onClick. Buttons missing from the
        // layout are skipped.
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

        trackList = (RecyclerView) findViewById(R.id.recycler);

        // Fixed size lets the RecyclerView skip re-measuring itself when the adapter's contents
        // change.
        trackList.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        // The station index is resolved only once. It is used to name the station in share text.
        if (stationId == -1) {
            stationId = StationNameResolver.getStationIndex(this);
        }

        boolean restoredShowingTrackInfo = false;
        Intent intent = null;
        // Restores the info-dialog fields and flags. A restored pending item means a fetch was
        // interrupted, so it counts as showing info when choosing the playlist's maximum age
        // below.
        if (savedInstanceState != null) {
            restoredShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoredShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                restoredShowingTrackInfo = true;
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
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        intent = getIntent();
        if (intent != null) {
            // -1 when the launching intent asks for no particular track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayOnLoad = false;
        // If the manager is not already loading or expanding, this screen starts the work itself.
        // Otherwise it waits for the manager's broadcasts.
        if (!Radio72201_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Radio72201_track_types, R.array.Radio72201_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                // Maximum age for the saved list: a day on a plain start, or 0 when the info
                // dialog was open or being fetched before recreation.
                long maxAgeMillis = !showingTrackInfo &&
                        !restoredShowingTrackInfo ?
                        DateUtils.DAY_IN_MILLIS : 0;
                loadPlaylist(maxAgeMillis);
            } else {
                // Load static playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio72201/radio_playlist_5";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                            R.array.Radio72201_track_files,
                            R.array.Radio72201_track_titles,
                            R.array.Radio72201_track_descriptions,
                            R.array.Radio72201_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshTrackList();
            }
        } else {
            // On a fresh start the expandable flag is recomputed; after recreation the saved value
            // stands. A running expansion shows the spinner straight away.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio72201_track_types, R.array.Radio72201_track_files);
                needsRefresh = playlistExpandable;
            }
            if (Radio72201_PlaylistManager.isExpanding(this)) {
                showRefreshing();
            }
        }

        // Enable volume button control of streaming volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load banner ad
        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentLayout);

        // The current rotation is recorded in displayRotation.
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Set icons colors
        applyThemeColor(-1);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position and player state are written on every pause, so a restart returns to
        // the same rows.
        saveListScroll();
        retainingConfig = false;
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        // No menu for an invalid index. Track info is offered only when the item exists, and each
        // sound or share entry only when its flag allows; the ringtone entry also requires a phone
        // radio.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Each entry uses the track index as its item id and the action as its group id,
                // which is how onContextItemSelected decodes the choice.
                menu.add(CONTEXT_MENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && isCellPhone()) {
                menu.add(CONTEXT_MENU_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(CONTEXT_MENU_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(CONTEXT_MENU_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private boolean isCellPhone() {
        // A missing telephony service counts as a phone. Only PHONE_TYPE_NONE makes this false.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Implements TrackClickListener
    @Override
    public void onTrackClick(int pos) {
        // Negative positions, such as a row no longer bound to the adapter, are ignored.
        if (pos < 0) {
            return;
        }
        playTrack(pos);
        getEventPrefix();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio72201");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index and the group id the action, as set when the menu was
        // built. An id of -1 belongs to some other menu and goes to the base class.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int type = item.getGroupId();
        switch (type) {
        // Records the item and shows the progress dialog; onPrepareDialog then picks and starts
        // the loader.
        case CONTEXT_MENU_TRACK_INFO:
            if (playlist != null) {
                final AudioItem selected = playlist.getItem(index);
                if (selected != null) {
                    pendingTrack = selected;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            break;
        // The share text comes from buildNowPlayingText, with the station name as a fallback.
        case CONTEXT_MENU_SHARE:
            if (shareAllowed) {
                Intent share = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        String nowPlaying = buildNowPlayingText(audioItem);
                        if (nowPlaying.length() == 0) {
                            nowPlaying = getString(R.string.listening_to,
                                    StationNameResolver.getStationName(this, stationId));
                        }
                        share = new Intent(Intent.ACTION_SEND);
                        share.setType("text/plain");
                        share.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (share != null) {
                    startActivity(share);
                }
            }
            break;
        // The three sound actions first need permission to write system settings. When it is
        // missing, the user is sent to grant it and the request resumes in onActivityResult; after
        // that, the storage permission step follows.
        case CONTEXT_MENU_RINGTONE:
            if (ringtoneAllowed) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_RINGTONE, index);
                } else {
                    requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_RINGTONE, index);
                }
            }
            break;
        case CONTEXT_MENU_NOTIFICATION_SOUND:
            if (notificationAllowed) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_NOTIFICATION_SOUND, index);
                } else {
                    requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_NOTIFICATION_SOUND, index);
                }
            }
            break;
        case CONTEXT_MENU_ALARM_SOUND:
            if (alarmAllowed) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_ALARM_SOUND, index);
                } else {
                    requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_ALARM_SOUND, index);
                }
            }
            break;
        case CONTEXT_MENU_PLAY_NOW:
        case CONTEXT_MENU_PLAY:
            playTrack(index);
            getEventPrefix();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio72201");
            break;
        // Pause and stop act only when the service is playing this list and the chosen row is the
        // current track. Auto-advance is turned off first so the service does not move on by
        // itself.
        case CONTEXT_MENU_PAUSE:
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                if (playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    // Disable auto-advance
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            break;
        case CONTEXT_MENU_STOP:
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                if (playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    // Disable auto-advance
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            break;
        // On the current track of the playing list, playback stops and the item's cache priority
        // drops to 0. On any other row, only the priority is cleared, and only when the cache
        // service is bound.
        case CONTEXT_MENU_CLEAR_QUEUE:
            if (audioService != null && playlist != null) {
                boolean refresh = false;
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    // Disable auto-advance
                    audioService.setAutoPlay(false);
                    audioService.stopPlayback();
                    if (audioCacheService != null) {
                        String guid = playlist.getUri(index);
                        audioCacheService.setItemPriority(guid, 0);
                    }
                    refresh = true;
                } else if (audioCacheService != null) {
                    String guid = playlist.getUri(index);
                    audioCacheService.setItemPriority(guid, 0);
                    refresh = true;
                }
                if (refresh) {
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        // Starts a download whose completion fires a pending PLAY intent for this track. The
        // intent carries the playlist id, the manager prefix, the title, and a pending intent to
        // reload the saved list.
        case CONTEXT_MENU_DOWNLOAD:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    // Each PendingIntent gets a new request code. The play and load intents are
                    // therefore kept as separate entries rather than replacing earlier ones that
                    // compare equal.
                    int queueNow = RequestCodeGenerator.next();
                    Playlist currentPlaylist = playlist;
                    String trackTitle = audioItem.title;
                    // Play once the download is ready
                    Intent play = new Intent("com.mivorio.dev396765.app388447.audio.action.PLAY", null, this, AudioService.class)
                        .putExtra("com.mivorio.dev396765.app388447.extra.TRACK_INDEX", index)
                        .putExtra("com.mivorio.dev396765.app388447.extra.PLAYER_TYPE", 3);
                    if (currentPlaylist != null) {
                        play.putExtra("com.mivorio.dev396765.app388447.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    play.putExtra("com.mivorio.dev396765.app388447.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio72201_PlaylistManager.getPrefix());
                    if (trackTitle != null && !trackTitle.isEmpty()) {
                        play.putExtra("com.mivorio.dev396765.app388447.extra.TITLE", trackTitle);
                    }
                    Intent load = Radio72201_PlaylistManager
                            .createLoadIntent(this, "Radio72201_playlist.json");
                    play.putExtra("com.mivorio.dev396765.app388447.extra.PLAYLIST_LOAD_INTENT",
                    PendingIntent.getService(this,
                            RequestCodeGenerator.next(),
                            load,
                            0));
                    PendingIntent playCallback = PendingIntent.getService(this,
                            queueNow,
                            play, 0);
                    if (playCallback != null) {
                        // The bound cache service is used directly when available. Otherwise a
                        // DOWNLOAD intent starts it with the autoplay flag and the callback.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.uri, false, true, playCallback);
                        } else {
                            Intent download = new Intent("com.mivorio.dev396765.app388447.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                            download.putExtra("com.mivorio.dev396765.app388447.extra.FROM_URI", audioItem.uri);
                            download.putExtra("com.mivorio.dev396765.app388447.extra.AUTOPLAY", true);
                            download.putExtra("com.mivorio.dev396765.app388447.extra.AUTOPLAY_INTENT", playCallback);
                            startService(download);
                        }
                        getEventPrefix();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio72201");
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        // Queues the download without autoplay, by the same two routes as the immediate download.
        case CONTEXT_MENU_DOWNLOAD_LATER:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    // Queue download (no autoplay)
                    if (audioCacheService != null) {
                        audioCacheService.download(audioItem.uri);
                    } else {
                        Intent download = new Intent("com.mivorio.dev396765.app388447.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        download.putExtra("com.mivorio.dev396765.app388447.extra.FROM_URI", audioItem.uri);
                        download.putExtra("com.mivorio.dev396765.app388447.extra.AUTOPLAY", false);
                        startService(download);
                    }
                }
            }
            break;
        // Cancelling needs the bound cache service, while deleting falls back to a DELETE intent
        // when it is not bound.
        case CONTEXT_MENU_CANCEL:
            if (playlist != null && audioCacheService != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    audioCacheService.cancelDownload(audioItem.uri);
                }
            }
            break;
        case CONTEXT_MENU_DELETE:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteCached(audioItem.uri);
                    } else {
                        Intent delete = new Intent("com.mivorio.dev396765.app388447.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        delete.putExtra("com.mivorio.dev396765.app388447.extra.FROM_URI", audioItem.uri);
                        startService(delete);
                    }
                }
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }
        // Every recognised action reports the event as consumed, even when its guards stopped it
        // from doing anything.
        return true;
    }

    /**
     * Group ids for context-menu actions. Only some of them are added by onCreateTrackContextMenu,
     * while onContextItemSelected decodes them all.
     */
    private static final int CONTEXT_MENU_TRACK_INFO = 6,
        CONTEXT_MENU_SHARE = 4,
        CONTEXT_MENU_RINGTONE = 1,
        CONTEXT_MENU_NOTIFICATION_SOUND = 2,
        CONTEXT_MENU_ALARM_SOUND = 3,
        CONTEXT_MENU_PLAY_NOW = 14,
        CONTEXT_MENU_PAUSE = 16,
        CONTEXT_MENU_STOP = 17,
        CONTEXT_MENU_CLEAR_QUEUE = 18,
        CONTEXT_MENU_PLAY = 15,
        CONTEXT_MENU_DELETE = 19,
        CONTEXT_MENU_DOWNLOAD = 11,
        CONTEXT_MENU_DOWNLOAD_LATER = 12,
        CONTEXT_MENU_CANCEL = 13;

    /** @return true if the application has system setting write permission on Marshmallow, or it is a lesser version */
    private boolean canWriteSettings() {
        // System.canWrite exists only from Marshmallow on. Earlier versions are treated as already
        // allowed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                android.provider.Settings.System.canWrite(this) : true;
    }

    /**
     * 50 identifies the write-settings screen in onActivityResult. The values 1 to 3 serve both as
     * the pending ringtone type and as the storage permission request codes.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_RINGTONE = 1;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_ALARM_SOUND = 3;

    @Override
    public void onRequestPermissionsResult(int permissionType,
            String[] permissions, int[] grantResults) {
        // The request code chooses the RingtoneManager type. The sound is set only if the first
        // result was granted.
        switch (permissionType) {
        case REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_RINGTONE:
            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFor(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_NOTIFICATION_SOUND:
            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFor(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_ALARM_SOUND:
            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFor(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(permissionType, permissions, grantResults);
        }
        // Pending state is cleared after every result, granted or not, and also after results
        // passed to the base class.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
        // Back from the system settings screen: if writing is now allowed and a request is
        // pending, the storage permission step continues. If not, the request is dropped.
        case REQUEST_WRITE_SETTINGS_PERMISSION:
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
            break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onDestroy() {
        // An unfinished fetch is aborted so its callback does not reach this activity after it is
        // gone.
        if (trackInfoLoader != null) {
            // Force cancel (abort)
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set while the activity is being torn down for a configuration change. onPause resets it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saves an interrupted fetch so onCreate can restore it after recreation.
        if (pendingTrack != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is read only while it is visible. Otherwise the last stored
        // value, if any, is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressRunning);
        savedInstanceState.putBoolean("NeedRefreshAction", needsRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player mode preference is re-read each time the screen becomes visible.
        streamMode = PodcastPreferences.getPlayerMode(this);
        // Both services are bound together, once per start. The player intent carries the START
        // action and the player type, and onStop unbinds each connection that reports bound.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent startIntent = new Intent("com.mivorio.dev396765.app388447.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra("com.mivorio.dev396765.app388447.extra.PLAYER_TYPE", 3);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only if onStop has cleared the previous one, so
        // a start cannot register twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app388447.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev396765.app388447.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev396765.app388447.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev396765.app388447.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev396765.app388447.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                // Register the playback service broadcast receiver.
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app388447.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev396765.app388447.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                // Register the ringtone service broadcast receiver.
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app388447.Radio72201.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev396765.app388447.Radio72201.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev396765.app388447.Radio72201.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev396765.app388447.Radio72201.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev396765.app388447.Radio72201.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                // Register the playlist manager broadcast receiver.
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Refreshes the controls with the service from a previous connection, if one is still
        // held.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are reconsidered on return. An EXPANDED status reruns the
        // expansion, and a SAVED status reloads the saved list with a one-day maximum age.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio72201_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Reload if the saved playlist is older than one day
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Mirrors onStart. Blinking stops, the list is saved unless the manager is busy, and the
        // sync task is cancelled. Then both services are unbound and all three receivers
        // unregistered.
        if (blinker != null) {
            blinker.stop();
        }
        if (playlistExpandable && !Radio72201_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Stop AsyncTask
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped so they are looked up again next time, and any spinner is
        // collapsed.
        trackTitleView = null;
        seekBar = null;
        hideRefreshing();
    }

    /**
     * -1 until onCreate resolves it.
     */
    int stationId = -1;
    private LocalBroadcastManager broadcastManager;

    /** @return the shared preferences file holding the audio player settings */
    private SharedPreferences getAudioPreferences() {
        // One private preferences file holds both the shuffle and repeat choices.
        return getSharedPreferences("com.mivorio.dev396765.app388447.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // A saved "PLAYLIST_MODE" name wins. Without one, the local list's mode is used, then the
        // service's, then SEQUENTIAL. For example, with no saved name, no list and no service, the
        // result is SEQUENTIAL.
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

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getAudioPreferences();
        String name = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
        // A missing saved name means OFF. A saved name must match a RepeatMode constant for
        // valueOf.
        return name != null ? Playlist.RepeatMode.valueOf(name) : Playlist.RepeatMode.OFF;
    }

    /**
     * Sets the current playback shuffle mode.
     * @param mode The Playlist.ShuffleMode
     * @param toast Text to show in a toast, or null for none
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
        // The mode is written to both this screen's list and the service's list, which may be
        // different instances, and then persisted.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist picked = null;
        if (audioService != null) {
            picked = audioService.getPlaylist();
        }
        if (picked != null) {
            picked.shuffleMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.radio_list_options_menu, menu);

        // With sharing shown in the menu, the share item is forced into the action bar with a
        // share icon. Otherwise it is removed.
        if (shareInMenu) {
            // Add icon to actionbar
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable lists. A refresh that started before the
        // menu existed shows its spinner now.
        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                showRefreshing();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(mi, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // The shared Toast is created on first use and then retargeted with setText, so quick
            // taps do not stack messages.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        // Refresh saves the list position and re-expands the playlist, which also brings up the
        // spinner.
        if (id == R.id.refresh) {
            saveListScroll();
            expandPlaylist();

            getEventPrefix();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Refresh", "Radio72201");
            Analytics.logEvent("Radio", "Refresh", null);
            handled = true;
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.repeat_mode_off) {
            // Repeat choices from the menu apply only when a list is shown.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(),
                    null, this, audioService.getClass()));
            }
            handled = true;
        } else if (id == R.id.goto_current_track) {
            // This entry only shows the no_current_track toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (id == R.id.share) {
            String nowPlaying = "";

            // With a current track in the service, the text is "listening to" plus its now-playing
            // title, skipped when that title is no_track, followed by the item's URI for web
            // links. Otherwise the local current item is described.
            if (audioService != null && audioService.hasCurrentTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track))) {
                    nowPlaying = getString(R.string.listening_to, title);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isWebLink()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += audioItem.uri;
                }
            } else {
                if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        nowPlaying = buildNowPlayingText(audioItem);
                    }
                }
            }
            // When no text could be built, the share names the station instead.
            if (nowPlaying.length() == 0) {
                nowPlaying = getString(R.string.listening_to,
                    StationNameResolver.getStationName(this, stationId));
            }

            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
            startActivity(share);
            handled = true;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /** Update UI icon, title and playback position. */
    private void updatePlaybackUi() {
        // Only the list this screen shows updates the controls. The title is written only when the
        // view is not yet cached, which playTrack forces by clearing it.
        if (audioService != null && isPlayingOurPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                setCurrentTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    // Starts the one-second progress updater, which then keeps itself going while
                    // playing.
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows and Play hides only when the service is playing this screen's list. For
        // example, isPlaying true but a different list shows Play.
        boolean ours = isPlaying && isPlayingOurPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (ours) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (ours) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void expandPlaylist() {
        // The manager is given an empty named playlist for this screen and then told to expand it
        // from the four resource arrays. It writes the result to the JSON file and reports back
        // with PLAYLIST_EXPANDED.
        final Intent expand = new Intent("com.mivorio.dev396765.app388447.Radio72201.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio72201_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio72201/radio_playlist_5";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio72201_PlaylistManager.setCurrentPlaylist(expander.build());
        expand.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.FILES_RES_ID", R.array.Radio72201_track_files)
            .putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio72201_track_titles)
            .putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio72201_track_descriptions)
            .putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio72201_track_types)
            .putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.FILENAME", "Radio72201_playlist.json")
            .putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expand);
        showRefreshing();
    }

    private void showRefreshing() {
        // If the refresh item exists, its action view is expanded at once. If not, progressRunning
        // remembers the request for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressRunning = false;
        } else {
            progressRunning = true;
        }
    }

    private void hideRefreshing() {
        // OK to call this even if progress is not showing
        if (refreshMenuItem != null) {
            // The spinner and its pending flag are both cleared.
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRunning = false;
    }

    private void refreshTrackList() {
        // The adapter is created once and afterwards only rebound to the current list. The saved
        // scroll position is then reapplied.
        if (trackList == null) {
            return;
        }
        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new TrackListAdapter(
                this, this, this, playlist, R.layout.audio_list_row_radio72201
            ));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        if (playlist != null && audioService != null) {
            // A requested track plays only if the service is stopped, or paused on a different
            // list. For example, paused on this same list leaves it paused. The request is dropped
            // either way.
            if (autoPlayTrack >= 0) {
                boolean ours = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    audioService.isPaused() && !ours) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayOnLoad) {
                boolean ours = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    audioService.isPaused() && !ours) {
                    playTrack(0);
                }
            } else {
                // With no pending auto-play, the method returns here, before the final reset.
                return;
            }
            autoPlayOnLoad = false;
        }
    }

    private void loadPlaylist(long maxAge) {
        // The manager is asked to load the saved JSON list if it is no older than maxAge. It
        // answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.mivorio.dev396765.app388447.Radio72201.PlaylistManager.action.LOAD", null,
            this, Radio72201_PlaylistManager.class)
        .putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.FILENAME", "Radio72201_playlist.json")
        .putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev396765.app388447.Radio72201.PlaylistManager.action.SAVE", null,
            this, Radio72201_PlaylistManager.class)
        .putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.FILENAME", "Radio72201_playlist.json");
        // The list is published to the manager before the SAVE intent starts, because the intent
        // carries only the file name.
        Radio72201_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void playTrack(int index) {
        if (playlist != null) {
            // The local cursor moves even when nothing can be played.
            playlist.setCurrentIndex(index);
        }
        TrackListAdapter adapter = (TrackListAdapter) trackList.getAdapter();
        // The item is read through the adapter. Nothing is sent to the service when that lookup
        // gives null or the service is not bound.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev396765.app388447.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Clearing the cached title view makes updatePlaybackUi write the new track's title.
            trackTitleView = null;
            // Starting the service does not bind it, so an unbound screen binds now and refreshes
            // its controls from onServiceConnected.
            if (!serviceBound) {
                bindPending = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private String buildNowPlayingText(AudioItem item) {
        // The title gets a parenthesised list of the non-empty fields among artist, album and
        // year, joined by ", ". Web links then get their URI appended. For example, "T" with album
        // "B" and year "2001" gives "T (B, 2001)".
        String title = "";
        if (item != null &&
                item.title != null &&
                item.title.length() > 0) {
            title = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if (hasArtist || hasAlbum || hasYear) {
                title += " (";
                if (hasArtist) {
                    title += artist;
                    if (hasAlbum) {
                        title += ", " + album;
                    }
                    if (hasYear) {
                        title += ", " + year;
                    }
                } else {
                    if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (hasYear) {
                            title += year;
                        }
                    }
                }
                title += ")";
            }
            if (item.isWebLink()) {
                if (title.length() > 0) {
                    title += " ";
                }
                title += item.uri;
            }
        } else if (item != null &&
                item.uri != null &&
                item.uri.length() > 0) {
            // An item without a title falls back to its URI, and with neither the text is empty.
            // In every case the result is wrapped in the listening_to string.
            title = item.uri;
        }
        String nowPlaying = getString(R.string.listening_to, title);
        return nowPlaying;
    }

    private void setRingtoneWithPermission(int type, int pos) {
        // The request is recorded first, so the permission result callback can finish it.
        pendingRingtoneType = type;
        pendingTrackIndex = pos;

        int permissionState = ContextCompat.checkSelfPermission(Radio72201.this,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionState != PackageManager.PERMISSION_GRANTED) {
            // When the platform advises a rationale, a dialog explains the request first. OK then
            // requests the permission using the pending type as the request code, and any other
            // button or a cancel drops the request.
            if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            android.support.v4.app.ActivityCompat.requestPermissions(Radio72201.this,
                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                pendingRingtoneType);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }

                };
                showPermissionRationale(getString(R.string.file_save_permission_request),
                    okListener, cancelListener);
            } else {
                final String[] permissions = new String[] {
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE };
                // The type is passed as the request code, and onRequestPermissionsResult maps it
                // back to a RingtoneManager type.
                android.support.v4.app.ActivityCompat.requestPermissions(this, permissions, type);
            }
        } else {
            // With the permission already held, the sound is set at once and the pending state
            // cleared.
            switch (type) {
                case REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_RINGTONE:
                    setRingtoneFor(pos, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_NOTIFICATION_SOUND:
                    setRingtoneFor(pos, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_ALARM_SOUND:
                    setRingtoneFor(pos, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }

    }

    /** Asks the user to grant the system settings write permission. */
    private void requestWriteSettingsPermission(int type, int pos) {
        // The request is recorded before the dialog opens. OK sends the user to the system
        // write-settings page for this package, and the result arrives in onActivityResult under
        // the settings request code.
        pendingRingtoneType = type;
        pendingTrackIndex = pos;

        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE: {
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:com.mivorio.dev396765.app388447"));
                    startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                    break;
                }
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionRationale(getString(R.string.write_settings_permission_request),
            okListener, cancelListener);
    }

    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the which argument. A
        // back-press cancel goes to the separate cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private String getRingtoneTypeName(int type) {
        int res = 0;
        // Maps a RingtoneManager type to its display name. Any other value throws
        // IllegalArgumentException.
        switch (type) {
        case RingtoneManager.TYPE_ALARM:
            res = R.string.alarm_sound;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            res = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_RINGTONE:
            res = R.string.ringtone;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(res);
    }

    private void setRingtoneFor(int index, int type) {
        // Checks run in order: external storage mounted, a list present, a valid item, not a live
        // stream, and for ringtones a phone radio. The first failure shows its toast, and only
        // when all pass is the ringtone service started with the item, folder and type.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ?
                        playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    } else if (!isCellPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev396765.app388447.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev396765.app388447.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev396765.app388447.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
        }
    }

    private static String getEventPrefix() {
        // Always "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /** @return true if the external storage device is mounted */
    private static boolean isExternalStorageMounted() {
        // True only for the MEDIA_MOUNTED state, so read-only and removed media both count as
        // unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // Receives the results of downloading track info.
    static final class TrackInfoDownloadListener implements Downloader.DownloadListener {

        /*
         * Instance data:
         */

        private final Radio72201 owner;
        private final AudioItem item;

        /*
         * Constructors:
         */

        TrackInfoDownloadListener(final Radio72201 owner, final AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        /*
         * Public methods:
         */

        @Override
        public final void onTrackInfo(final TrackInfo trackInfo) {
            // Successful results go to showTrackInfo, which posts to the UI thread before touching
            // dialogs.
            owner.showTrackInfo(item, trackInfo);
        }

        @Override
        public final void onError(final String html, final int errorCode) {
            // Error codes -3 and -1 share the same branch and store the returned page in
            // lastBadHtml. Any other code leaves it unchanged.
            switch (errorCode) {
            case -3:

            case -1:
                // Keep the HTML for these errors:
                owner.lastBadHtml = html;
                break;
            }
        }
    }

    /** Shows the basic track info when the details can't be read from an AssetFileDescriptor. */
    static final class TrackInfoErrorRunnable implements Runnable {

        /*
         * Instance data:
         */

        private final Radio72201 owner;
        private final AudioItem item;

        /*
         * Constructors:
         */

        TrackInfoErrorRunnable(final Radio72201 owner, final AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        /*
         * Public methods:
         */

        @Override
        public final void run() {
            // Id 3 is the progress dialog and id 2, shown below, is the info dialog.
            owner.removeDialog(3);
            // On error, show whatever metadata we can:
            owner.pendingTrack = null;
            // Here the loader is let go before the fields are filled, unlike
            // TrackInfoMetadataCallback, which fills them first.
            owner.trackInfoLoader = null;
            // The fields are set as applyTrackInfo sets them for an empty info: the item's title
            // and description, with every other section empty and therefore hidden.
            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            // The dialog opens at the top and is marked showing, so it is restored if the activity
            // is recreated.
            owner.trackInfoScrollY = 0;
            owner.showingTrackInfo = true;
            owner.showDialog(2);
            Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
        }
    }
}
