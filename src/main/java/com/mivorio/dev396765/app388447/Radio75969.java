/*
 * Runs the station screen: a RecyclerView lists the playlist's tracks, and the play, pause and
 * stop controls drive AudioService through intents while the bound service object is read and set
 * directly. onCreate either builds the playlist straight from resource arrays or asks
 * Radio75969_PlaylistManager to load or expand it. The manager's local broadcasts later put the
 * result in the shared playlist field and hand it to the service. onStart binds AudioService and
 * AudioCacheService and registers the receivers, and onStop saves, unbinds and unregisters them.
 * Track info is fetched behind progress dialog 3 and shown in dialog 2, from fields kept in the
 * saved bundle.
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
import android.graphics.Color;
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

import com.mivorio.dev396765.app388447.Playlist.AdvanceMode;
import com.mivorio.dev396765.app388447.Playlist.PlaylistExpander;
import com.mivorio.dev396765.app388447.Playlist.PlaylistSource;
import com.mivorio.dev396765.app388447.Playlist.RepeatMode;
import com.mivorio.dev396765.app388447.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Radio activity
 *
 * Lists the station's tracks and controls playback through the audio service.
 */
public class Radio75969 extends MivorioActivity implements View.OnClickListener,
        TrackListAdapter.TrackClickListener, TrackListAdapter.ContextMenuListener {
    /**
     * Starts as white, which onCreate treats as unset and replaces with
     * StationNameResolver.getStationIndex; it is later passed to
     * StationNameResolver.getStationName to build the default share text.
     */
    int accentColor = Color.WHITE;

    // Track info
    String trackInfoTitle;
    /**
     * With the title, artist, year, shoutcast and description fields next to it, this holds the
     * text that onPrepareDialog copies into dialog 2. showTrackInfo or TrackMetadataCallback fills
     * them, and onSaveInstanceState and onCreate carry them across recreation, so an open dialog
     * can be refilled without fetching again.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the dialog's ScrollView. It is captured only while dialog 2 is
     * showing, reset to 0 whenever new info is filled in, and reapplied through a posted scrollTo
     * in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched. The track-info context action sets it before
     * showDialog(3), and onPrepareDialog reads it to start the fetch. Any result or cancel clears
     * it. It is saved as a parcelable, so a recreated activity that finds it treats a track-info
     * request as still open.
     */
    AudioItem pendingItem;
    /**
     * The running background fetch for track info. It is kept so that cancelling the progress
     * dialog or destroying the activity can cancel it, and it is cleared as soon as a result is
     * shown.
     */
    TrackInfoLoader infoTask;
    /**
     * A URL that isNewHtml compares against; when an item's uri equals it, the remote fetch is
     * skipped and empty info is shown instead. The value survives recreation through the saved
     * bundle.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 should be displayed. The OK button and cancel clear it, and
     * onPrepareDialog fills the dialog only while it is set. On restore it also makes onCreate
     * pass a max age of 0 to the playlist load.
     */
    boolean showingTrackInfo;

    // Permissions
    private int pendingRequestCode = -1;
    /**
     * Together with pendingRequestCode, this remembers the sound type and track index across a
     * permission prompt or a trip to system settings. -1 in both means nothing is pending, and
     * each decline, cancel or completed request puts both back to -1.
     */
    private int pendingTrackIndex = -1;

    // UI
    protected RecyclerView recyclerView;
    /**
     * Used by saveListPosition and restoreScrollPosition to store and reapply the first fully
     * visible row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * A single toast is reused so that a new message replaces the text of the previous one instead
     * of queueing another toast.
     */
    private Toast toast = null;
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    /**
     * Background colour given to the controls layout when onToolbarSwatchReady receives a
     * non-white accent.
     */
    private int toolbarColor;

    // Service
    private AudioService audioService;
    /**
     * True only between onServiceConnected and either onServiceDisconnected or the unbind in
     * onStop. playTrack checks it to decide whether to bind again.
     */
    private boolean serviceBound = false;
    /**
     * Set before each bindService call, so onStart does not bind a second time while a connection
     * is still on its way. onStop resets it only together with serviceBound.
     */
    private boolean bindRequested = false;

    // Cache service
    private AudioCacheService cacheService;
    /**
     * Set when the cache service connects; onStop unbinds cacheConnection only while this is true.
     */
    private boolean cacheBound;
    /**
     * Sync task started on each cache-service connection and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;

    // Playlist
    private Playlist playlist;
    /**
     * When true and both the service and the playlist are present, refreshList or
     * onServiceConnected starts track 0, unless refreshList finds the service already busy with
     * this list. onCreate resets it to false.
     */
    private boolean pendingPlaylistLoad;
    private PlayerMode playerMode = PlayerMode.STREAM;
    /**
     * Track index from the launch extra AutoPlayTrack, or -1 for none. refreshList or
     * onServiceConnected consumes it once and then resets it to -1.
     */
    private int autoPlayTrack = -1;
    private TrackInfoTask infoLoader;

    // Receivers
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    // Menu and action bar icons
    private MenuItem refreshItem;
    /**
     * Whether the options menu keeps the refresh item. It is set when the playlist can be expanded
     * from resources and is kept in the saved bundle.
     */
    private boolean needRefreshAction;
    /**
     * Records a showRefresh call made before the menu existed, so that onCreateOptionsMenu can
     * show the progress once refreshItem is available.
     */
    private boolean progressWhenReady;
    private boolean retainingConfig;

    // Track info dialog's view
    private View trackInfoView;

    // UI controls
    private SeekBar seekBar;

    // Time
    private TextView timeView;

    // Title
    private TextView titleView;

    // Play
    private ImageButton playButton;

    // Pause
    private ImageButton pauseButton;

    // Stop
    private ImageButton stopButton;

    // Playlist persistence
    private boolean playlistExpandable;
    private static boolean firstRun = true;
    /**
     * Last text passed to setTrackTitle, stored even when the title view is missing. It is saved
     * and restored, and the Stopped handling compares it against the no_track string.
     */
    private String statusText;

    // Context menu sound types
    private boolean ringtoneEnabled = false;
    /**
     * These flags gate both the items added by onCreateTrackContextMenu and the handling in
     * onContextItemSelected; with the values here only sharing is active.
     */
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareAsAction = true;

    // Parent activities
    private static ParentChecker parentChecker = new ParentChecker();

    // Blinking state of the time text when paused
    private boolean titleBlinkOn = false;

    // Delayed execution
    private final Handler handler = new Handler();

    // Orientation
    private int displayRotation = -1;

    // Build now playing text
    private String buildNowPlayingText(AudioItem item) {
        String itemText = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                // Album, artist and year are joined in that order, and missing parts are skipped.
                // Example: title Song, no album, artist Band and year 1999 give "Song (Band,
                // 1999)"; all three empty give just "Song".
                boolean hasMetadata = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                boolean hasSublabel = hasMetadata || hasArtist || hasYear;

                // Title
                itemText = item.title;

                // The parenthesised part is added only when at least one of album, artist or year
                // is non-empty, so no empty "()" can appear.
                if (hasSublabel) {
                    itemText += " (";
                    if (hasMetadata) {
                        itemText += album;
                        if (hasArtist) {
                            itemText += ", " + artist;
                        }
                        if (hasYear) {
                            itemText += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            itemText += artist;
                            if (hasYear) {
                                itemText += ", " + year;
                            }
                        } else if (hasYear) {
                            itemText += year;
                        }
                    }
                    itemText += ")";
                }

                // For web links the item's uri is appended after a space, or used alone when the
                // title text is empty.
                if (item.isWebLink()) {
                  itemText += (itemText.length() > 0) ? (" " + item.uri) : item.uri;
                }
            }
            else if (item.uri != null && item.uri.length() > 0) {
              itemText = item.uri;
            }
        }
        // The result is always wrapped in the listening_to string, including when itemText is
        // empty.
        return getString(R.string.listening_to, itemText);
    }

  /**
     * Attempts to set the given type of sound with the specified track
     */
    private void setSoundWithPermission(int ringtoneType, int trackIndex)
    {
        // Stored first so that onRequestPermissionsResult, and the dialog listeners below, know
        // which sound and track the request was for.
        pendingRequestCode = ringtoneType;
        pendingTrackIndex = trackIndex;

        // Writing the sound file needs external storage write access. Without it the user is
        // asked, either after a rationale dialog or directly, and the sound is set later in
        // onRequestPermissionsResult.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Permission is not granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation and then request the permission

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which)
                                {
                                    // The request code is pendingRequestCode, so the result comes
                                    // back under the same sound-type code that
                                    // onRequestPermissionsResult switches on.
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        // Positive response
                                        ActivityCompat.requestPermissions(Radio75969.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);

                                    }
                                    break;

                                    // Cancel and any button other than OK count as a decline,
                                    // which drops the pending request.
                                    case DialogInterface.BUTTON_NEUTRAL:
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                    {
                                        // User declined the request

                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                    }
                                    break;
                                }
                            }
                        },

                        new DialogInterface.OnCancelListener() {
                            // Back or a tap outside the dialog drops the pending request in the
                            // same way as a decline.
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                // User has cancelled the request
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
            {
                // No explanation needed, we can request the permission

                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        }
        else
        {
            // Already have permission

            switch (ringtoneType)
            {
                // Codes 1, 2 and 3 select ringtone, notification and alarm. Any other code sets
                // nothing, but the pending values are still cleared below.
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Clear pending items
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Load the list from an external file
     */
    private void startPlaylistLoad(long maxAgePeriodMsecs)
    {
        // The manager loads the playlist file if it is younger than the given age. Its answer
        // arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter makes the
        // receiver expand the list from resources instead.
        Intent intent = new Intent(
                "com.mivorio.dev396765.app388447.Radio75969.PlaylistManager.action.LOAD",
                null,
                this,
                Radio75969_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.FILENAME", "Radio75969_playlist.json");
        // onCreate passes 86400000 ms, that is 24 hours, or 0 when track info was showing or
        // requested; onRestart passes 86400000 after a save.
        intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgePeriodMsecs);

        startService(intent);
    }

    /**
     * Shows track info from the given track info object
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info)
    {
        // Cleared at once so that a later onSaveInstanceState no longer records a fetch in
        // progress.
        infoTask = null;
        pendingItem = null;

        // Use handler's post to ensure dialog items are valid in onPrepareDialog
        if (handler != null)
        {
            handler.post(new Runnable() {
                // Kept in a field of the Runnable so the posted code reads the result that was
                // passed in.
                private TrackInfo trackInfo = info;

                @Override
                public void run() {
                    // Dismiss the dialog box
                    removeDialog(3);

                    // A null result, or the very object TrackInfo.empty() returns, falls back to
                    // the item's title and an empty shoutcast block.
                    if (trackInfo != null && trackInfo != TrackInfo.empty())
                    {
                        String newLine = System.getProperty("line.separator");
                        // Example: item title Station and song title Song give Station, two line
                        // separators, then Song; an empty song title leaves just Station.
                        String title = (trackInfo.getSongTitle().length() > 0) ?
                                (item.title + newLine + newLine + trackInfo.getSongTitle()) : item.title;

                        trackInfoTitle = title;
                        // Any non-zero status is shown as online. The listener counts and the
                        // bitrate follow, one per line.
                        trackInfoShoutcast =
                                getString(trackInfo.status != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline) + newLine +
                                        getString(R.string.metadata_current_listeners,
                                                trackInfo.currentListeners,
                                                trackInfo.uniqueListeners) + newLine +
                                        getString(R.string.metadata_peak_listeners,
                                                trackInfo.peakListeners) + newLine +
                                        getString(R.string.metadata_max_listeners,
                                                trackInfo.maxListeners) + newLine +
                                        getString(R.string.metadata_bitrate,
                                                trackInfo.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Remote info fills only the title and the shoutcast block, so the artist,
                    // album and year sections are emptied; onPrepareDialog then hides them.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Display track info
                    showingTrackInfo = true;
                    // The fields are set before showDialog, because onPrepareDialog reads them
                    // each time dialog 2 is shown.
                    showDialog(2);

                    // The label records whether the item's uri differs from lastBadHtml.
                    Analytics.logEvent("Radio", "Show Track Info",
                            isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Sets the playback order (random, sequential)
     */
    private void setPlaybackOrder(ShuffleMode mode, String showMessage)
    {
        // Assign mode to playlist
        if (playlist != null) {
            // The activity's list and the service's list can be different objects, so the mode is
            // written to each of them.
            playlist.shuffleMode = mode;
        }

        // Assign mode to the service's playlist
        Playlist playlist = null;
        if (audioService != null)
        {
            // Without a bound service only the activity's list and the preference change.
            playlist = audioService.getPlaylist();
        }

        if (playlist != null)
        {
            playlist.shuffleMode = mode;
        }

        // Store the selected order
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                // Stored by enum name; getPlaybackOrder reads it back with valueOf, so renaming a
                // ShuffleMode constant would break saved values.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Menu paths pass null and get no toast; the shuffle indicator passes a message.
        if (showMessage != null && showMessage.length() > 0) {
            showToast(showMessage);
        }
    }

    /**
     * Sets the repeat mode (none, single track, all tracks)
     */
    private void setRepeatMode(RepeatMode mode, String showMessage)
    {
        if (audioService != null) {
            // The service is told through setRepeatMode, while the activity's list field is set
            // directly; the service's list object is not touched here.
            audioService.setRepeatMode(mode);
        }

        // Assign mode to playlist
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Store the selected mode
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                // Read back by getSavedRepeatMode whenever the manager delivers a playlist.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (showMessage != null && showMessage.length() > 0) {
            showToast(showMessage);
        }
    }

    /**
     * Shows a confirmation dialog
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        // The same click listener serves OK and Cancel and tells them apart by the button value;
        // dismissing by back or outside goes only to the cancel listener.
        android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, clickListener)
                        .setNegativeButton(android.R.string.cancel, clickListener)
                        .setOnCancelListener(cancelListener);

        Dialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Updates the state of the play and pause controls so that only one is visible
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Pause is shown only when the service is playing and its list is this activity's list.
        // Example: with another station's list playing, play stays visible here.
        boolean showPause = isPlaying && isPlayingPlaylist();

        // Play button
        if (playButton == null)
        {
            // Views are looked up on first use and cached, because this can run before or after
            // onCreate has found them.
            playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (showPause)
            {
                // Showing pause, hide play button
                playButton.setVisibility(View.GONE);
            }
            else
            {
                // Showing play, show play button
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Pause button
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (showPause)
            {
                // Showing pause, show pause button
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                // Showing play, hide pause button
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns whether the given URL differs from the last bad one
     */
    private boolean isNewHtml(String url)
    {
        // A null url never counts as new, so such items take the branch that shows empty info
        // without any remote fetch.
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Returns whether the given cached file exists
     */
    private boolean isCachedFile(String path)
    {
        // False without a bound cache service or with an empty path; otherwise the path is
        // resolved through cacheService.getFilePath and checked on disk.
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * Requests write system permission
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex)
    {
        // Stored so that onActivityResult can retry the sound once the user returns from system
        // settings.
        pendingRequestCode = ringtoneType;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // Positive response
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // Opens the system screen for this package's write-settings
                                // access; the result comes back under request code 50.
                                intent.setData(Uri.parse("package:com.mivorio.dev396765.app388447"));
                                // onActivityResult checks canWriteSettings itself rather than
                                // trusting the result code.
                                startActivityForResult(intent, 50);
                            }
                            break;

                            case DialogInterface.BUTTON_NEUTRAL:
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                // User declined the request

                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                            break;
                        }
                    }
                },

                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // User has cancelled the request
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Shows the given message in a toast
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            // Created lazily with empty text, and later messages only change the text of the same
            // toast.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Applies the given color to the playback controls
     */
    private void applyToolbarColor(int rgb)
    {
        // White means no swatch colour, so the toolbar theme's primary colour is used. If that
        // theme attribute does not resolve, primaryColor keeps its previous value.
        if (rgb == Color.WHITE)
        {
            // Use toolbar theme for color
            int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0)
            {
                rgb = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
                primaryColor = rgb;
            }
        }
        else
        {
            primaryColor = rgb;
        }

        // The secondary colour starts as the primary and is replaced by the theme's secondary
        // colour when the toolbar theme resolves.
        secondaryColor = primaryColor;

        // Use toolbar theme for secondary color
        int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0)
        {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), primaryColor);
        }

        // Set colors for controls
        ImageView playImage = (ImageView) this.findViewById(R.id.play);
        if (playImage != null)
        {
            // SRC_IN keeps the icon's shape and replaces its pixels with the primary colour; the
            // same tint goes on pause and stop, and the title and time text use it as text colour.
            playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        playImage = (ImageView) this.findViewById(R.id.pause);
        if (playImage != null)
        {
            playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView) this.findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }

        playImage = (ImageView) this.findViewById(R.id.stop);
        if (playImage != null)
        {
            playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the given ringtone type from the specified index in the current playlist
     */
    private void setAsSound(int index, int ringtoneType)
    {
        // Checks run in order: storage, item lookup, live stream, then ringtone on a non-phone;
        // the first failure shows a long toast and stops.
        if (!isExternalStorageMounted())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null)
        {
            AudioItem item = null;
            // An invalid index leaves item null, which ends in the could-not-get-item toast.
            if (playlist.isValidIndex(index))
            {
                item = playlist.getItem(index);
            }

            if (item != null)
            {
                // Check for live stream
                if (item.type.isLiveStream())
                {
                    // Live streams have no file to set as a sound.
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // Check for ringtone on non-phone
                if (!isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                {
                    // Only the ringtone type is refused on devices that isPhone reports as lacking
                    // telephony.
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // Start service to set ringtone
                Intent intent = new Intent(this, SetRingtoneService.class);
                // SetRingtoneService does the actual work from the item, the playlist folder and
                // the sound type; its result is broadcast as RINGTONE_SET or ERROR.
                intent.putExtra("com.mivorio.dev396765.app388447.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev396765.app388447.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev396765.app388447.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            }
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * TrackClickListener for when a track is clicked
     */
    @Override
    public final void onTrackClick(int index)
    {
        // Negative indexes are ignored, so no play request or analytics event is sent for them.
        if (index < 0) return;
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio75969");
    }

    /**
     * Sets the text for the current time
     */
    private void setCurrentTime(String text)
    {
        if (timeView == null)
            timeView = (TextView) this.findViewById(R.id.time_current);

        if (timeView != null)
        {
            timeView.setText(text);
        }
    }

    /**
     * Tells the service to start playing the given track in the current playlist
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            // The activity's list moves to the chosen index before the service receives it.
            playlist.setCurrentIndex(index);
        }

        // Setup to start the track
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        // The item is looked up through the adapter using the same index; without an adapter or an
        // item nothing is started.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        // Nothing starts while the service is unbound; only the list's current index has moved.
        if (item != null)
        {
            // Ask the service to start the track
            if (audioService != null)
            {
                // The service gets this list, so isPlayingPlaylist becomes true for it, and
                // autoplay is turned off before the explicit play request.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                // The service supplies its own play action and class, and the intent carries the
                // track index.
                Intent playIntent = new Intent(audioService.getPlayAction(), null,
                        Radio75969.this, audioService.getClass());

                playIntent.putExtra("com.mivorio.dev396765.app388447.extra.TRACK_INDEX", index);
                startService(playIntent);
                // Clearing the cached title view makes the next updatePlaybackUi take the
                // now-playing text from the service.
                titleView = null;

                // When the connection was lost, binding again lets onServiceConnected refresh the
                // UI; otherwise the UI is updated at once.
                if (!serviceBound)
                {
                    bindRequested = true;
                    bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Sets the text for the track title
     */
    private void setTrackTitle(String status)
    {
        // The text is stored even when the view cannot be found yet, so onSaveInstanceState still
        // keeps it.
        statusText = status;

        if (titleView == null)
            titleView = (TextView) this.findViewById(R.id.track_title);

        if (titleView != null)
        {
            titleView.setText(status);
        }
    }

    /**
     * Returns the name for the given sound type
     */
    private String getSoundTypeName(int ringtoneType)
    {
        int id;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            // Only the three RingtoneManager types are accepted, and callers pass exactly those.
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }

        return getString(id);
    }

    /**
     * Returns the event name for this activity
     */
    private static String getEventName()
    {
        return ("Radio".toLowerCase() + "_event");
    }

    /**
     * Expands the list of tracks from the associated resources
     */
    private void reloadPlaylist()
    {
        // The EXPAND action builds the track list from the resource arrays below and, with
        // SAVE_AFTER_EXPANDING, writes it to the playlist file afterwards.
        Intent intent = new Intent(
                "com.mivorio.dev396765.app388447.Radio75969.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio75969_PlaylistManager.class);

        // The template list carries the name, source, the saved shuffle order, repeat off and the
        // owning class, and is registered with the manager before the intent is sent.
        PlaylistExpander builder = new PlaylistExpander(this);
        builder.name = "Radio75969/radio_playlist_14";
        builder.source = PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaybackOrder();
        builder.repeatMode = RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();

        Radio75969_PlaylistManager.setCurrentPlaylist(builder.build());

        // These four arrays give the files, titles, descriptions and types of the tracks; they are
        // the same arrays onCreate uses to build the list directly.
        intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.FILES_RES_ID", R.array.Radio75969_track_files);
        intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio75969_track_titles);
        intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio75969_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio75969_track_types);
        intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.FILENAME", "Radio75969_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // The progress stays visible until a PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING
        // error hides it.
        showRefresh();
    }

    /**
     * Updates the list of tracks to use the current list
     */
    private void refreshList()
    {
        if (recyclerView == null) return;
        // The first call creates the adapter with this activity as click and context-menu
        // listener; later calls only swap the list.
        if (recyclerView.getAdapter() == null)
        {
            // No adapter yet, create and set it
            recyclerView.setAdapter(new TrackListAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_radio75969));
        }
        else
        {
            // Existing adapter, tell it the list has changed
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore scroll position
        restoreScrollPosition();

        // Play the playlist if we had set it to be played
        if (playlist != null && audioService != null)
        {
            // The requested track is started only while the service is stopped, or is paused on
            // some other list. An autoplay request is cleared even when it is not acted on, so it
            // runs at most once.
            if (autoPlayTrack >= 0)
            {
                // Both the autoplay and the pending-load branches start playback only when the
                // service is stopped, or paused on another list; a service already playing is left
                // alone.
                Playlist servicePlaylist = audioService.getPlaylist();
                // The service's list is compared with isSamePlaylist() rather than by reference, so an
                // equivalent reloaded list counts as the one playing.
                boolean isPlayingThis = playlist.isSamePlaylist(servicePlaylist);

                // Example: service paused on this same list means isPlayingThis is true, so
                // nothing starts and the paused track is kept.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlayingThis))
                {
                    // Play the desired track
                    playTrack(autoPlayTrack);
                }

                // Clear autoplay
                autoPlayTrack = -1;
            }
            else if (pendingPlaylistLoad)
            {
                // Same test as above, but a pending load starts at track 0.
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isPlayingThis = playlist.isSamePlaylist(servicePlaylist);

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlayingThis))
                {
                    playTrack(0);
                }
            }
            else
            {
                // With neither request pending, pendingPlaylistLoad is already false, so the
                // method returns here.
                return;
            }
            // Cleared after either branch, so a pending load is tried only once.
            pendingPlaylistLoad = false;
        }
    }

    /**
     * Returns the app preferences
     */
    private SharedPreferences getAppPreferences()
    {
        // Shuffle and repeat modes are stored in this shared file, not in the per-activity
        // preferences that hold the list position.
        return this.getSharedPreferences("com.mivorio.dev396765.app388447.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the playback order for this activity
     */
    private Playlist.ShuffleMode getPlaybackOrder()
    {
        ShuffleMode playbackOrder = null;
        SharedPreferences prefs = getAppPreferences();
        // A saved mode always wins over the list's or the service's mode.
        String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null)
        {
            // valueOf throws IllegalArgumentException for a name that matches no constant.
            playbackOrder = ShuffleMode.valueOf(savedMode);
        }

        // Fallback order: the activity's list, then the service, then SEQUENTIAL.
        if (playbackOrder == null)
        {
            if (playlist != null)
            {
                // Otherwise use playlist
                playbackOrder = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                // Otherwise use service
                playbackOrder = audioService.getShuffleMode();
            }
            else
            {
                // Otherwise default to sequential
                playbackOrder = ShuffleMode.SEQUENTIAL;
            }
        }

        return playbackOrder;
    }

    /**
     * Returns the repeat mode last stored by setRepeatMode, or OFF when none is saved.
     */
    private RepeatMode getSavedRepeatMode()
    {
        SharedPreferences prefs = getAppPreferences();
        String name = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
        // As with the shuffle mode, an unknown stored name makes valueOf throw.
        return name != null ? RepeatMode.valueOf(name) : RepeatMode.OFF;
    }

    /**
     * Restores the saved scroll position in this activity's list
     */
    private void restoreScrollPosition()
    {
        // Uses this activity's own preferences, so the stored position belongs only to this
        // screen.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // Restore list position
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                // Missing values give index 0, which scrolls to the top.
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the current list position
     */
    private void saveListPosition()
    {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible; that
            // case is stored as 0.
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();

            // Store list index and player state
            if (firstItem == -1) {
                firstItem = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {

                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    // Save values
                    editor.putInt("listIndex", firstItem);

                    if (playlist != null)
                    {
                        // The player state name and current track index are stored next to the
                        // list position.
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Returns whether the current playlist is active in the player
     */
    private boolean isPlayingPlaylist()
    {
        // Lists are compared with isSamePlaylist(), and false is returned while either the service or the
        // list is missing.
        if (audioService != null && playlist != null)
        {
            // This local shadows the field, so the comparison is between the activity's list and
            // the service's list.
            Playlist playlist = audioService.getPlaylist();
            return this.playlist.isSamePlaylist(playlist);
        }
        else
        {
            return false;
        }
    }

    /**
     * Returns whether the app can access system settings
     */
    private boolean canWriteSettings()
    {
        // Before Android M apps could write system settings without asking, so true is returned.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? Settings.System.canWrite(this)
                : true;
    }

    /**
     * Returns whether the current device is a phone
     */
    private boolean isPhone()
    {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE marks a device as a
        // non-phone.
        return manager == null ||
                manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Returns whether external storage is mounted
     */
    private static boolean isExternalStorageMounted()
    {
        String storageState = Environment.getExternalStorageState();

        // Only the fully mounted state passes; read-only media fails, since the sound file has to
        // be written.
        return Environment.MEDIA_MOUNTED.equals(storageState);
    }

    /**
     * Shows the refresh action item's progress
     *
     * If the menu hasn't been created yet, a flag is set to show it once it is
     */
    private void showRefresh() {
        if (refreshItem != null) {
            // Expanding the action view shows its progress; the pending flag is cleared because
            // the request has now been carried out.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Hides the refresh action item's progress
     *
     * The flag is reset so that the progress is not shown once the menu is created
     */
    private void hideRefresh() {
        // The flag is cleared even without a menu, so a later onCreateOptionsMenu does not show
        // stale progress.
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        progressWhenReady = false;
    }

    /**
     * Updates the play and pause buttons based on the service's state
     * and sets the current time if a track is being played
     */
    private void updatePlaybackUi()
    {
        // Nothing changes unless the service is bound and is playing this activity's list.
        if (audioService != null && isPlayingPlaylist())
        {
            if (audioService.hasCurrentTrack())
            {
                // Show the now playing text if the title view isn't set up yet
                if (titleView == null)
                {
                    // titleView is null after playTrack and onStop, so those paths pick up the
                    // service's now-playing text here.
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int pos = audioService.getPosition();

                // A position of -1 shows 0:00.
                if (pos != -1)
                {
                    setCurrentTime(TimeFormatter.format(pos));
                }
                else
                {
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying())
                {
                    // While playing, progressUpdater runs one second later and keeps reposting
                    // itself for as long as the service plays.
                    if (timeView != null) timeView.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                setCurrentTime("0:00");
            }
            // The buttons are updated whether or not there is a current track.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Saves the playlist to external app storage
     */
    private void savePlaylist()
    {
        // Use PlaylistManager service to save the playlist

        Intent intent = new Intent(
                "com.mivorio.dev396765.app388447.Radio75969.PlaylistManager.action.SAVE",
                null,
                this,
                Radio75969_PlaylistManager.class);

        // The manager writes the list to this file name, which is the same file startPlaylistLoad
        // reads.
        intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.FILENAME", "Radio75969_playlist.json");

        // The list to save is passed through the manager's current-playlist holder, so it must be
        // set before the intent is sent.
        Radio75969_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands the playlist from the manager to the service, keeping the current track
     */
    private void setPlaylistFromManager(Playlist playlist)
    {
        // Both the service and the new list must exist; otherwise the service keeps its list.
        if (audioService != null && playlist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // When the service's list is the very object the activity already had, the index
                // search is skipped and only the state is copied.
                if (!servicePlaylist.isSameObject((Object) this.playlist))
                {
                    // A different station's list is not replaced; the new list is not handed to
                    // the service.
                    if (!servicePlaylist.isSamePlaylist(playlist))
                    {
                        return;
                    }

                    // Find the service's current track in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept when its item matches the service's current
                    // item. Otherwise the current item is searched in the new list by item, then
                    // by uri. Example: the current item moved from row 2 to row 5, so indexOf
                    // returns 5.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null)
                        {
                            index = playlist.indexOf(current);
                            if (index == -1)
                            {
                                index = playlist.indexOfUri(current.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new list's own current index
                    // unchanged.
                    if (playlist.isValidIndex(index))
                    {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied, so the new list reports the same state as the
                // service.
                playlist.state = audioService.getState();
            }
            // The list is also handed over when the service had no list at all.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    /**
     * ContextMenuListener for when a context menu is opened for a track item
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index)
    {
        // The item id of each menu entry is the track index and the group id is the action;
        // onContextItemSelected switches on the group.
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                // Set the context menu header
                menu.setHeaderTitle(item.title);

                // Add track info item
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                // A null item gives a generic header and no track-info entry, but the sound and
                // share entries can still be added.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Add sounds to set
            if (ringtoneEnabled && isPhone())
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            // Notification and alarm entries need only their flags; the ringtone entry also needs
            // isPhone.
            if (notificationEnabled)
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Returns the label for this activity
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio75969_activity_title);
    }

    /**
     * Returns the type name for this activity
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    /**
     * Returns whether the status bar color should be handled by the activity
     */
    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    /**
     * Returns the array of parent names for this activity
     */
    @Override
    public String[] getParentClassNamesArray() {
        // The possible parent activities come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Returns whether this activity is a detail activity
     */
    @Override
    protected boolean isDetailActivity() { return false; }

    /**
     * Returns whether the parent activity is reachable
     */
    @Override
    protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }

    /**
     * Returns whether the Toolbar is enabled for this activity
     */
    @Override
    protected boolean isToolbarEnabled() { return true; }

    /**
     * Called when an activity is returning a result
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Code 50 is the one requestWriteSettingsPermission uses.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // The retry goes through setSoundWithPermission, which may still have to ask for
                // storage permission.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                // Without write-settings access the pending request is dropped.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        // The superclass receives every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * OnClickListener for when item is clicked
     */
    @Override
    public void onClick(View v)
    {
        // Each case below sends a request to the service or changes the local list.
        if (v == null) return;

        switch (v.getId())
        {
            case R.id.play:
                if (audioService != null)
                {
                    // Pressing play always gives this list to the service, replacing whatever list
                    // it was playing.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null,
                            Radio75969.this, audioService.getClass());

                    // Without a list the index defaults to 0; otherwise the list's current index
                    // is used.
                    int currentIndex = 0;
                    if (playlist != null) currentIndex = playlist.getCurrentIndex();

                    // Set track and player type
                    playIntent.putExtra("com.mivorio.dev396765.app388447.extra.TRACK_INDEX", currentIndex);
                    // The player type goes into the intent as well as onto the service field, with
                    // the same value.
                    playIntent.putExtra("com.mivorio.dev396765.app388447.extra.PLAYER_TYPE", 3);
                    startService(playIntent);

                    // Log analytics event for starting player
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio75969");
                }
                break;

            case R.id.pause:
                if (audioService != null)
                {
                    // Pause and stop are sent without checking which list the service is playing.
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            Radio75969.this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            Radio75969.this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.prev:
                // While the service plays this list it moves to the previous track itself.
                // Otherwise only the list's current index moves back and the rows are redrawn, and
                // no playback starts.
                if (isPlayingPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    // Skip backward
                    playlist.previous();

                    // Update track list
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    // Redrawing the rows shows the moved current index.
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.next:
                // Same split as previous: the service skips forward, or the local list advances
                // manually without playing.
                if (isPlayingPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    // Skip forward
                    playlist.advance(AdvanceMode.MANUAL);

                    // Update track list
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.indicator_shuffle:
            {
                // Toggle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
                ShuffleMode shuffleMode = getPlaybackOrder();

                if (shuffleMode == ShuffleMode.SEQUENTIAL)
                {
                    setPlaybackOrder(ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setPlaybackOrder(ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            break;

            case R.id.indicator_repeat:
            {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a list the cycle
                // starts from OFF.
                RepeatMode repeatMode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;

                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
            break;
        }
    }

    /**
     * Handles selection of a context menu item
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        AudioItem audioItem = null;

        // Entries built by onCreateTrackContextMenu carry the track index as item id; -1 is passed
        // to the superclass.
        final int pos = item.getItemId();
        if (pos != -1)
        {
            // Groups 1 to 4 and 6 come from onCreateTrackContextMenu, and the other groups are
            // handled here as well.
            final int group = item.getGroupId();
            switch (group)
            {
                case 1: // Ringtone
                {
                    // Each sound needs write-settings access first; without it the user is sent to
                    // system settings and the attempt resumes in onActivityResult.
                    if (ringtoneEnabled)
                    {
                        // Set the ringtone
                        if (canWriteSettings()) {
                            // The RingtoneManager constant is also the permission request code
                            // here.
                            setSoundWithPermission(RingtoneManager.TYPE_RINGTONE, pos);
                        } else {
                            requestWriteSettingsPermission(RingtoneManager.TYPE_RINGTONE, pos);
                        }
                    }
                }
                break;

                case 2: // Notification
                {
                    if (notificationEnabled)
                    {
                        // Set the notification sound
                        if (canWriteSettings()) {
                            setSoundWithPermission(RingtoneManager.TYPE_NOTIFICATION, pos);
                        } else {
                            requestWriteSettingsPermission(RingtoneManager.TYPE_NOTIFICATION, pos);
                        }
                    }
                }
                break;

                case 3: // Alarm
                {
                    if (alarmEnabled)
                    {
                        // Set the alarm sound
                        if (canWriteSettings()) {
                            // The literal 3 is the code that setSoundWithPermission and
                            // onRequestPermissionsResult map to RingtoneManager.TYPE_ALARM.
                            setSoundWithPermission(3, pos);
                        } else {
                            requestWriteSettingsPermission(3, pos);
                        }
                    }
                }
                break;

                case 4: // Share
                {
                    if (shareEnabled)
                    {
                        String message = "";
                        Intent shareIntent = null;

                        if (playlist != null)
                        {
                            // getItem is called without isValidIndex here; a null result shows the
                            // could-not-get-item toast.
                            audioItem = playlist.getItem(pos);
                            if (audioItem != null)
                            {
                                String itemText = buildNowPlayingText(audioItem);
                                // An empty text falls back to listening_to with the station name.
                                message = (itemText.length() == 0)
                                        ? getString(R.string.listening_to,
                                        StationNameResolver.getStationName(Radio75969.this, accentColor))
                                        : itemText;
                                // Plain text sent through ACTION_SEND lets the user pick any app
                                // that accepts shared text.
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                            }
                            else
                            {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        // Start sharing
                        if (shareIntent != null) startActivity(shareIntent);
                    }
                }
                break;

                case 6: // Track info
                {
                    // The fetch itself starts in onPrepareDialog for dialog 3, which reads
                    // pendingItem.
                    if (playlist != null)
                    {
                        // Store the request in the activity so it can be accessed
                        // from the dialog create and prepare methods
                        audioItem = playlist.getItem(pos);
                        if (audioItem != null)
                        {
                            // Stored before showDialog, because onPrepareDialog runs inside that
                            // call.
                            pendingItem = audioItem;

                            // Show progress dialog
                            showDialog(3);
                        }
                    }
                }
                break;

                case 11: // Download and play
                {
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(pos);

                        // Only downloadable items that are not live streams can be downloaded and
                        // played.
                        if (audioItem != null
                                && audioItem.isDownloadable()
                                && !audioItem.type.isLiveStream())
                        {
                            // Make a unique id for the download request
                            int requestId = RequestCodeGenerator.next();

                            // This local copy of the field is the list whose id and manager prefix
                            // go into the play request.
                            Playlist playlist = this.playlist;

                            // Create
                            String title = audioItem.title;
                            // The play request is carried out later, after the download, through
                            // the pending intent built below.
                            Intent playIntent = new Intent("com.mivorio.dev396765.app388447.audio.action.PLAY",
                                    null, this, AudioService.class);

                            // Set track and player type
                            playIntent.putExtra("com.mivorio.dev396765.app388447.extra.TRACK_INDEX", pos);
                            playIntent.putExtra("com.mivorio.dev396765.app388447.extra.PLAYER_TYPE", 3);

                            // The playlist id lets the service check which list the index refers
                            // to.
                            if (playlist != null) {
                                // Include the playlist id so the chain of commands starts with
                                // the same playlist that the user is currently viewing
                                playIntent.putExtra("com.mivorio.dev396765.app388447.extra.PLAYLIST_ID", playlist.id);
                            }

                            // The manager's action prefix is included so the service can talk to
                            // this station's playlist manager.
                            playIntent.putExtra("com.mivorio.dev396765.app388447.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio75969_PlaylistManager.getActionPrefix());

                            // Include the title if it's not null or empty
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev396765.app388447.extra.TITLE", title);
                            }

                            // Create a pending intent to load the playlist in case the
                            // playlist is no longer the current one
                            Intent loadIntent = Radio75969_PlaylistManager.createLoadIntent(
                                    this, "Radio75969_playlist.json");

                            // A fresh request code is used so that this pending intent stays
                            // separate from the play pending intent and does not replace it.
                            PendingIntent loadPendingIntent = PendingIntent.getService(this,
                                    RequestCodeGenerator.next(), loadIntent, 0);
                            playIntent.putExtra("com.mivorio.dev396765.app388447.extra.PLAYLIST_LOAD_INTENT",
                                    loadPendingIntent);

                            // Create a pending intent to start the player
                            PendingIntent pendingIntent = PendingIntent.getService(
                                    this, requestId, playIntent, 0);

                            // When no pending intent is created, no download starts and an error
                            // toast is shown.
                            if (pendingIntent != null) {
                                // A bound cache service is called directly; otherwise a DOWNLOAD
                                // intent starts it with the same uri and pending intent.
                                if (cacheService != null) {
                                    // Queue the item using the service
                                    cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    // Use intent to start AudioCacheService
                                    Intent cacheIntent = new Intent(
                                            "com.mivorio.dev396765.app388447.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);

                                    // Add request to cache service's request queue
                                    cacheIntent.putExtra("com.mivorio.dev396765.app388447.extra.FROM_URI", audioItem.uri);
                                    // AUTOPLAY true asks the cache service to fire the pending
                                    // intent when the download ends.
                                    cacheIntent.putExtra("com.mivorio.dev396765.app388447.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev396765.app388447.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(cacheIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Radio", "Play", "Radio75969");
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;

                case 12: // Save locally
                {
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(pos);

                        if (audioItem != null
                                && audioItem.isDownloadable()
                                && !audioItem.type.isLiveStream())
                        {
                            // Same paths as download-and-play, but without a pending intent; the
                            // intent form sets AUTOPLAY to false.
                            if (cacheService != null)
                            {
                                // Queue the item using the service
                                cacheService.download(audioItem.uri);
                            }
                            else
                            {
                                // Use intent to start AudioCacheService
                                Intent intent = new Intent(
                                        "com.mivorio.dev396765.app388447.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);

                                // Add request to cache service's request queue
                                intent.putExtra("com.mivorio.dev396765.app388447.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev396765.app388447.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;

                case 13: // Cancel the download
                {
                    // Cancelling needs a bound cache service; there is no intent fallback.
                    if (playlist != null && cacheService != null)
                    {
                        audioItem = playlist.getItem(pos);
                        if (audioItem != null)
                        {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;

                // Both group ids start the chosen track in the same way.
                case 15: // Play track (alternate entry)
                case 14: // Play track
                {
                    // Play the track
                    playTrack(pos);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio75969");
                }
                break;

                case 16: // Pause
                {
                    if (audioService != null && playlist != null)
                    {
                        // Check if playing item is the selected item
                        Playlist playingList = audioService.getPlaylist();
                        // Pause, stop and cancel act only when the service is playing this list
                        // and the chosen track is its current one.
                        boolean canPause = playlist.isSamePlaylist(playingList) &&
                                playlist.isCurrentIndex(pos);

                        // Pause and stop act only when the service is on this list and the chosen
                        // row is its current one; other rows are ignored.
                        if (canPause)
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            // Pause playback
                            Intent pauseIntent = new Intent(
                                    audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                }
                break;

                case 17: // Stop
                {
                    if (audioService != null && playlist != null)
                    {
                        // Check if playing item is the selected item
                        Playlist playingList = audioService.getPlaylist();
                        boolean canStop = playlist.isSamePlaylist(playingList) &&
                                playlist.isCurrentIndex(pos);

                        if (canStop)
                        {
                            // Update player type and turn off auto play
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            // Stop playback
                            Intent stopIntent = new Intent(
                                    audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                }
                break;

                case 18: // Stop preparing/buffering
                {
                    // update records whether any rows need redrawing.
                    boolean update = false;
                    if (audioService != null && playlist != null)
                    {
                        // Check if playing item is the selected item
                        Playlist playingList = audioService.getPlaylist();
                        boolean canStop = playlist.isSamePlaylist(playingList) &&
                                playlist.isCurrentIndex(pos);

                        if (canStop)
                        {
                            // Update player type and turn off auto play
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            // Stop loading from web
                            audioService.stopPlayback();

                            // A current item is stopped and its cache priority set to 0; for any
                            // other item only its priority is lowered.
                            if (cacheService != null)
                              cacheService.setItemPriority(playlist.getUri(pos), 0);

                            update = true;
                        }
                        else if (cacheService != null)
                        {
                           cacheService.setItemPriority(playlist.getUri(pos), 0);
                           update = true;
                        }

                        // Rows are redrawn only when something changed.
                        if (update)
                        {
                            // Update list
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

                case 19: // Delete
                {
                    // Remove the track's file from the cache
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(pos);
                        if (audioItem != null)
                        {
                            // A bound cache service deletes directly; otherwise a DELETE intent
                            // starts it with the uri.
                            if (cacheService != null)
                            {
                                cacheService.deleteCached(audioItem.uri);
                            }
                            else
                            {
                                // Use intent to start AudioCacheService
                                Intent intent = new Intent(
                                        "com.mivorio.dev396765.app388447.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);

                                intent.putExtra("com.mivorio.dev396765.app388447.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                }
                break;

                // Unknown groups go to the superclass, whose answer is returned.
                default:
                    return super.onContextItemSelected(item);
            }
            // Known groups report handled even when their flag or a check meant nothing was done.
            return true;
        }
        // A -1 item id means the entry has no track, so the superclass decides.
        return super.onContextItemSelected(item);
    }

    /**
     * Creates the activity
     */
    @Override
    public void onCreate(Bundle state)
    {
        // The superclass sets the content view, which must exist before the lookups below.
        super.onCreate(state);

        // Initialize broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set toolbar title from resource string
        this.setToolbarTitle(R.string.Radio75969_activity_title);

        // Inflate music controls
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        // The controls are inflated from radio_controls into the stub's place; if inflation gives
        // no view the stub is hidden.
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the inflated layout's own id instead of giving it the stub's inflated
            // id.
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) stub.setVisibility(View.GONE);
        }

        // Set click listeners
        if (playButton == null)
        {
            // The buttons send their clicks to onClick.
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
        {
            stopButton = (ImageButton) this.findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // Get the list's RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip re-measuring itself when the rows change.
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only an unset accent is replaced, so a value already set is kept.
        if (accentColor == Color.WHITE) accentColor = StationNameResolver.getStationIndex(this);

        // Restore instance state
        boolean trackInfoRequested;
        if (state != null) {
            // Track info
            showingTrackInfo = state.getBoolean("ShowingTrackInfo");
            // A track-info request counts as open when the dialog was showing or a fetch was
            // pending.
            trackInfoRequested = showingTrackInfo;
            lastBadHtml = state.getString("LastBad7Html");

            // A saved pending item alone also marks a request as open.
            pendingItem = (AudioItem) state.getParcelable("GettingTrackInfo");
            if (pendingItem != null) trackInfoRequested = true;

            trackInfoTitle = state.getString("TrackInfoTitle");
            trackInfoAlbum = state.getString("TrackInfoAlbum");
            trackInfoArtist = state.getString("TrackInfoArtist");
            trackInfoYear = state.getString("TrackInfoYear");
            trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            trackInfoDescription = state.getString("TrackInfoDescription");
            trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);

            // Status text
            statusText = state.getString("StatusText");
            // The saved title text goes back into the view at once.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Action bar
            progressWhenReady = state.getBoolean("StartProgressWhenActionReady");

            // Refresh state
            // - need action
            // - is expandable
            needRefreshAction = state.getBoolean("NeedRefreshAction");
            // Restored flags are used when a manager operation is still running and no fresh check
            // is made.
            playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoRequested = false;
        }

        // Read launch extras
        Intent intent = this.getIntent();
        // The intent's AutoPlayTrack extra is used once the service is bound and the list is
        // ready.
        if (intent != null)
        {
            // Start playback of this track
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Load list
        pendingPlaylistLoad = false;

        // Check if playlist is loading or expanding
        boolean loading = Radio75969_PlaylistManager.isLoadingOrExpanding(this);

        // When the manager is idle, the list is loaded from its file if it can be expanded, or
        // built from resources.
        if (!loading)
        {
            // Check if the playlist can be loaded from resources
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio75969_track_types,
                    R.array.Radio75969_track_files);

            // An expandable list gets the refresh action and is loaded from the saved file.
            if (playlistExpandable)
            {
                needRefreshAction = true;

                // Reload playlist if it's been too long since it was modified
                startPlaylistLoad(!showingTrackInfo && !trackInfoRequested ?
                        86400000L : 0L);
            }
            else
            {
                // Create the playlist

                PlaylistExpander builder = new PlaylistExpander(this);
                builder.name = "Radio75969/radio_playlist_14";
                // A non-expandable list is built straight from the resource arrays without the
                // manager.
                PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Radio75969_track_files,
                        R.array.Radio75969_track_titles,
                        R.array.Radio75969_track_descriptions,
                        R.array.Radio75969_track_types);
                resourceBuilder.source = PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaybackOrder();
                resourceBuilder.repeatMode = RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                // refreshList then shows the rows; an autoplay track waits for the service if it
                // is not bound yet.
                playlist = resourceBuilder.build();

                refreshList();
            }
        }
        else
        {
            // Assume track resources by default
            if (state == null) {
                // A fresh start recomputes the flags while the manager works; after recreation the
                // restored flags are kept.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio75969_track_types,
                        R.array.Radio75969_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Check for active list manager operations
            if (Radio75969_PlaylistManager.isExpanding(this))
            {
                // A running expansion shows the refresh progress, or defers it until the menu
                // exists.
                showRefresh();
            }
        }

        // Set the volume control's audio stream
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ads
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Store initial orientation
        Display display = ((WindowManager) getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The starting rotation is recorded in displayRotation.
            displayRotation = display.getRotation();
        }

        // Apply the default color to the controls
        applyToolbarColor(Color.WHITE);
    }

    /**
     * Creates a dialog box from its identifier
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        LayoutInflater factory;

        // The ids match the dialog numbers used by showDialog and removeDialog in this class.
        switch (id)
        {
            case 2: // Track info
                factory = LayoutInflater.from(this);
                // The inflated view is kept in a field; onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position. Dialog 2 is never removed, so
                // this view is reused on every showing.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder =
                        new android.support.v7.app.AlertDialog.Builder(this)
                                .setTitle(R.string.track_info_dialog_title)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        // Clearing the flag stops onPrepareDialog from refilling
                                        // the dialog and is what onSaveInstanceState stores.
                                        showingTrackInfo = false;
                                    }

                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {

                                    @Override
                                    public void onCancel(DialogInterface dialog)
                                    {
                                        // Mark that the dialog has been dismissed
                                        showingTrackInfo = false;
                                    }
                                });

                dialog = builder.create();
                break;

            case 3: // Getting track info
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling stops the running fetch and removes the dialog, so the next
                // showDialog(3) builds a new one.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // User has cancelled the request
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            // Both are cleared, so the state saved later no longer holds the
                            // request.
                            infoTask = null;
                            pendingItem = null;
                            // Dismiss the dialog box
                            removeDialog(3);
                        }
                    }
                });
                dialog = progress;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Activity is being destroyed
     */
    @Override
    public void onDestroy() {
        // Cancel in-progress track info operations
        if (infoTask != null)
        {
            // A running fetch is cancelled so that it does not report to a destroyed activity.
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        // Only the reference is dropped here; the unbind happens in onStop.
        audioService = null;
        super.onDestroy();
    }

    /**
     * Creates the options menu for the activity view
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu from xml.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Set share as action
        if (shareAsAction)
        {
            // The share item is forced into the action bar with its own icon; if shareAsAction is
            // false it is removed.
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Set up refresh action
        MenuItem itemRefresh;
        // The refresh item exists only for expandable lists; other lists remove it and keep
        // refreshItem null.
        if (needRefreshAction)
        {
            itemRefresh = menu.findItem(R.id.refresh);

            refreshItem = itemRefresh;
            // A refresh requested before the menu existed is shown now.
            if (progressWhenReady)
            {
                showRefresh();
            }
        }
        else
        {
            // Remove unused item
            refreshItem = null;
            // With refreshItem null, showRefresh only records the request.
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Loads ads
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Handles a click on a menu item
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                // This item always only reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            }
            break;

            case R.id.refresh:
            {
                // Load the playlist
                saveListPosition();
                // The position is saved first so that refreshList can scroll back after the
                // expansion completes.
                reloadPlaylist();

                // Log analytics event
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio75969");

                // Log event value
                Analytics.logEvent("Radio", "Refresh", null);
                handled = true;
            }
            break;

            case R.id.shuffle_mode_on: {
                ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
                // handled stays false here, so the superclass also gets the event.
                setPlaybackOrder(shuffleMode, null);
                handled = false;
            }
            break;

            case R.id.shuffle_mode_off: {
                ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
                setPlaybackOrder(shuffleMode, null);
                handled = false;
            }
            break;

            case R.id.repeat_mode_off: {
                // Repeat items are handled only with a list; otherwise they go to the superclass.
                if (playlist != null) {
                    RepeatMode repeatMode = RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                } else {
                    handled = false;
                }
            }
            break;

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    RepeatMode repeatMode = RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                } else {
                    handled = false;
                }
            }
            break;

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    RepeatMode repeatMode = RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                } else {
                    handled = false;
                }
            }
            break;

            case R.id.share:
            {
                String message = "";

                // Use the service's values when it has a current track
                if (audioService != null && audioService.hasCurrentTrack())
                {
                    // The service's text is preferred while it has a current track, but the
                    // no_track placeholder is skipped.
                    String title = audioService.getNowPlayingText();

                    // Example: service text Station FM gives the listening_to text with Station
                    // FM.
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track)))
                    {
                        message = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null)
                    {
                        // Web links add the uri after a space, or use it alone when no title text
                        // was built.
                        if (currentItem.isWebLink())
                        {
                            String url = currentItem.uri;
                            message += (message.length() > 0) ? (" " + url) : url;
                        }
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // Without a service track, the list's current item is described with
                    // buildNowPlayingText.
                    message = buildNowPlayingText(playlist.getCurrentItem());
                }

                // Set to default message if title not set
                if (message.length() == 0)
                {
                    // The station name is the last fallback when no other text was built.
                    message = getString(R.string.listening_to,
                            StationNameResolver.getStationName(Radio75969.this, accentColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                handled = true;
            }
            break;

            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            Radio75969.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
            }
            break;

            default:
                handled = false;
        }
        // The superclass sees the item only when it was not handled here.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Activity is being paused
     */
    @Override
    public void onPause()
    {
        super.onPause();

        // The list position is saved each time the activity pauses, so restoreScrollPosition can
        // reapply it.
        saveListPosition();

        retainingConfig = false;
    }

    /**
     * Prepares a dialog box for viewing
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2: // Track info
                // The dialog is filled only while showingTrackInfo is set and the view exists.
                if (showingTrackInfo && trackInfoView != null)
                {
                    // Set title
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null)
                    {
                        // An empty title shows the track_has_no_title string.
                        String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title);

                        titleView.setText(title);
                    }

                    // Set artist
                    View artistHeading = (View) trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = (View) trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section is shown only when its text is non-empty, and the heading,
                    // divider line and text are hidden together; album, year, shoutcast and
                    // description follow the same pattern.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        // Show artist line
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        // Hide artist line
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistView != null) artistView.setVisibility(View.GONE);
                    }

                    // Set album
                    View albumHeading = (View) trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = (View) trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        // Show album line
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        // Hide album line
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumView != null) albumView.setVisibility(View.GONE);
                    }

                    // Set year
                    View yearHeading = (View) trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = (View) trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        // Show year line
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        // Hide year line
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearView != null) yearView.setVisibility(View.GONE);
                    }

                    // Set shoutcast information
                    View shoutcastHeading = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = (View) trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    // Only remote track info fills this block.
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        // Show shoutcast line
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        // Hide shoutcast line
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastView != null) shoutcastView.setVisibility(View.GONE);
                    }

                    // Set description, hiding lines if empty
                    View descHeading = (View) trackInfoView.findViewById(R.id.description_heading);
                    View descLine = (View) trackInfoView.findViewById(R.id.description_line);
                    TextView descView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    // The scroll position is restored only when a description exists.
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        // Show description line
                        if (descHeading != null) descHeading.setVisibility(View.VISIBLE);
                        if (descLine != null) descLine.setVisibility(View.VISIBLE);
                        if (descView != null)
                        {
                            descView.setText(trackInfoDescription);
                            descView.setVisibility(View.VISIBLE);

                            // Restore the scroll view's position
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(
                                    R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so that it runs after the dialog is laid
                                // out; an immediate scrollTo could be lost before layout.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        // Hide description lines
                        if (descHeading != null) descHeading.setVisibility(View.GONE);
                        if (descLine != null) descLine.setVisibility(View.GONE);
                        if (descView != null) descView.setVisibility(View.GONE);
                    }
                }
                break;

            case 3: // Getting track info
                // Dialog 3 starts the fetch when it is shown; the result later removes it and
                // shows dialog 2.
                AudioItem item = pendingItem;
                if (item != null)
                {
                    // Live streams get remote station info, and other items get file tags.
                    if (item.type.isLiveStream())
                    {
                        // Get online metadata
                        if (isNewHtml(item.uri))
                        {
                            // The pending item is kept while the remote fetch runs.
                            pendingItem = item;

                            TrackInfoLoadListener listener = new TrackInfoLoadListener(this, item);

                            // The listener receives the result for this item; the task is kept in
                            // infoTask so it can be cancelled.
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                            infoTask = task;
                            task.execute(item.uri);
                        }
                        else
                        {
                            // The URL was already found bad, don't load it again
                            showTrackInfo(item, TrackInfo.empty());
                        }
                    }
                    else
                    {
                        // Get offline metadata
                        // Use task to get file tags
                        pendingItem = item;

                        // The callback fills the dialog fields and shows dialog 2 when the tags
                        // arrive.
                        TrackMetadataCallback callback = new TrackMetadataCallback(this, item);

                        // Assets are read from the app package through a file descriptor.
                        if (item.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            infoTask = task;
                            try {
                                // Get asset path
                                String path = item.uri;
                                // Example: folder tracks and uri song.mp3 give tracks/song.mp3; an
                                // empty or missing folder leaves the uri alone.
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) path = folder + "/" + path;

                                // openFd throws IOException when the asset is missing or cannot be
                                // opened as a descriptor.
                                AssetFileDescriptor fd = getAssets().openFd(path);
                                task.execute(fd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;

                                // The failure clears the request and posts the fallback task,
                                // which uses the playlist entry's own info.
                                if (handler != null)
                                {
                                    // Use the handler to fall back from file tags to playlist entry info
                                    handler.post(new TrackInfoFallbackTask(this, item));
                                }
                            }
                        }
                        else
                        {
                          // Other items have their tags fetched from their uri.
                          HtmlFetchTask task = new HtmlFetchTask(callback);
                          infoTask = task;
                          task.execute(item.uri);
                        }
                    }
                }
                else
                {
                    // Without a pending item an error toast is posted and the failure is logged.
                    if (handler != null)
                    {
                        handler.post(new ToastErrorTask(this));
                    }
                    Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
        }
    }

    /**
     * Prepares the options menu for viewing
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Callback for the result from requesting permissions
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // The request code is the sound type that setSoundWithPermission received, so each case
        // knows the sound type.
        switch (requestCode) {

            // An empty result array means the request was interrupted; nothing is set then.
            case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission was granted
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case 2:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission was granted
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case 3:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission was granted
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            // Other codes belong to the superclass.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        // Reset for next time
        pendingRequestCode = -1;
        // The pending values are cleared whatever the outcome, so no later result can reuse them.
        pendingTrackIndex = -1;
    }

    /**
     * Activity is being restarted
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Check for need to re-expand or re-load the playlist
        if (playlistExpandable)
        {
            // Only expandable lists are checked on restart.
            AdManager.resume();

            // The manager's stored status decides whether to expand again or reload the file.
            PlaylistStatus listStatus = Radio75969_PlaylistManager.readStatus(this);

            // EXPANDED expands the list again, and the return skips the reload.
            if (listStatus == PlaylistStatus.EXPANDED)
            {
                // Expand the playlist again
                reloadPlaylist();
                return;
            }
            // SAVED reloads the file when it is older than 24 hours; other statuses do nothing.
            if (listStatus == PlaylistStatus.SAVED)
            {
                // Refresh playlist
                startPlaylistLoad(86400000L);
            }
        }
    }

    /**
     * Restores instance state from a bundle
     */
    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

    /**
     * Activity can now interact with user
     */
    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Called when the configuration instance is to be retained
     * across a configuration change
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance ()
    {
        // Set before the superclass call; onPause resets it.
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the activity state
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Track info
        if (pendingItem != null) {
            // Saved only when set; onCreate takes its presence as an open track-info request.
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        // The bad URL is saved, so a recreated activity still skips fetches for it.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll is read only while the dialog is showing.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // The dialog texts are saved, so a restored dialog 2 can be refilled without fetching.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Action bar
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);

        // Refresh state
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Status text
        outState.putString("StatusText", statusText);
    }

    /**
     * Activity is about to become visible
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // Read play mode
        playerMode = PodcastPreferences.getPlayerMode(this);

        // Bind to the audio service
        if (!serviceBound && !bindRequested)
        {
            // Set before binding so that a second onStart does not bind again while this bind is
            // pending.
            bindRequested = true;

            // The START action carries the player type, and the intent is used only to bind.
            Intent playIntent = new Intent("com.mivorio.dev396765.app388447.audio.action.START",
                    null, this, AudioService.class);

            playIntent.putExtra("com.mivorio.dev396765.app388447.extra.PLAYER_TYPE", 3);
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound only in the same branch, when the audio service was not
            // already bound or requested.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered once per start and unregistered and nulled in onStop.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app388447.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev396765.app388447.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev396765.app388447.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev396765.app388447.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev396765.app388447.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app388447.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev396765.app388447.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // The playlist receiver listens for this station's manager results, using action names
        // with the Radio75969 prefix.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app388447.Radio75969.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev396765.app388447.Radio75969.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev396765.app388447.Radio75969.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev396765.app388447.Radio75969.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev396765.app388447.Radio75969.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Update play and pause buttons and kick off reading current time if playing
        updatePlaybackUi();
    }

    /**
     * Activity is no longer being shown
     */
    @Override
    public void onStop()
    {
        super.onStop();
        // The blinker stops so that the hidden activity stops toggling the time view.
        if (titleBlinker != null) {
            titleBlinker.stop();
        }

        // Save the playlist if it was expanded
        if (playlistExpandable && !Radio75969_PlaylistManager.isSavingOrExpanding(this))
        {
            // An expandable list is saved unless the manager is already saving or expanding.
            savePlaylist();
        }

        // Cancel cache task
        if (cacheTask != null)
        {
            // The sync task is cancelled; its loop checks isCancelled between items.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from the service
        if (serviceBound)
        {
            // Unbinding also resets bindRequested, so the next onStart binds again.
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // The cache service is unbound separately when bound.
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregister receivers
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

        // The cached views are dropped, so the next lookup finds them again.
        titleView = null;
        seekBar = null;

        // Hide refresh action
        hideRefresh();
    }

    /**
     * User is leaving the activity
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Handles palette ready
     */
    @Override
    protected void onToolbarSwatchReady(int accentColor, int rgb)
    {
        // The parameter shadows the accentColor field. White means no swatch, and then only the
        // control colours are applied.
        if (accentColor != Color.WHITE)
        {
            toolbarColor = accentColor;

            // Handle custom toolbar color
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);

            // The controls layout gets the accent as background when found.
            if (controlsLayout != null) {
                // Set background color
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        // Apply color to the controls
        applyToolbarColor(rgb);
    }

    /**
     * Sets Content View
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Runnable that updates the seek bar's progress
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run()
        {
            // Nothing is done without a service, and the repost loop ends.
            if (audioService != null)
            {
                // seekBar is assigned only by the Stopped handling, so most runs take the
                // time-only branch.
                if (seekBar != null)
                {
                    // Update progress bar and current time
                    int position = audioService.getPosition();

                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        // -1 is passed to the seek bar as is, while the time shows 0:00.
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    // The runnable reposts itself every 1000 ms while playing; when playback stops
                    // the loop ends after one more run.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    // Update current time
                    int position = audioService.getPosition();

                    if (position != -1)
                    {
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        timeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Receiver for broadcasts from AudioService
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are ignored unless the service is playing this activity's list.
            String action = intent.getAction();

            // Ignore broadcasts while another playlist is playing
            if (!Radio75969.this.isPlayingPlaylist()) return;

            // State changes update the controls, the blinking and the rows.
            if ("com.mivorio.dev396765.app388447.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev396765.app388447.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app388447.extra.PLAYER_TYPE", 0);
                // valueOf throws NullPointerException for a missing STATE extra and
                // IllegalArgumentException for an unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // Preparing already counts as playing for the buttons; the time resets to 0:00
                    // and stops blinking.
                    case Preparing:
                        if (audioService != null) Radio75969.this.setTrackTitle(audioService.getNowPlayingText());
                        Radio75969.this.updatePlayPauseButtons(true);

                        // Stop time blinking and show time
                        if (titleBlinker != null && timeView != null)
                        {
                            titleBlinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    // Playing restarts the time updates and shows the time.
                    case Playing: {
                        updatePlaybackUi();
                        Radio75969.this.updatePlayPauseButtons(true);

                        // Stop time blinking and show time
                        if (titleBlinker != null && timeView != null)
                        {
                            titleBlinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                    }
                    break;

                    // Paused starts the blinking of the time text.
                    case Paused: {
                        Radio75969.this.updatePlayPauseButtons(false);

                        // Start time blinking
                        if (titleBlinker != null)
                        {
                            titleBlinker.start();
                        }
                    }
                    break;

                    // Stopped resets the seek bar and time, shows play and stops the blinking.
                    case Stopped:
                        // The seek bar is looked up only here, so later updates can use it.
                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        Radio75969.this.updatePlayPauseButtons(false);
                        if (titleBlinker != null && timeView != null)
                        {
                            // Stop time blinking and show time
                            titleBlinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }

                        // Clear status text
                        if (statusText != null && !statusText.equals(
                                getString(R.string.no_track)))
                        {
                            // The title is cleared unless it already shows the no_track text.
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Update the track list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // The rows are redrawn after every state change.
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev396765.app388447.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the current time
                int position;

                // Positions come from the SEEK_POSITION extra, or 0 when missing.
                if (seekBar != null) {
                    position = intent.getIntExtra("com.mivorio.dev396765.app388447.extra.SEEK_POSITION", 0);

                    // Update seekbar and time
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    position = intent.getIntExtra("com.mivorio.dev396765.app388447.extra.SEEK_POSITION", 0);

                    // Update time
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev396765.app388447.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Update the now playing text
                String text = intent.getStringExtra("com.mivorio.dev396765.app388447.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the no_track string.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null)
                    {
                        // Clear the text if stopped and the status isn't the default text
                        AudioService.PlaybackState playbackState = audioService.getState();
                        // While stopped, new text is dropped unless the status still shows the
                        // no_track placeholder.
                        if (playbackState == AudioService.PlaybackState.Stopped &&
                                statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                        {
                            text = "";
                        }
                    }
                }

                Radio75969.this.setTrackTitle(text);
            }
            else if ("com.mivorio.dev396765.app388447.broadcast.TRACK_CHANGED".equals(action)) {
                // Track has changed
            }
            else if ("com.mivorio.dev396765.app388447.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.mivorio.dev396765.app388447.extra.ERROR_MESSAGE");
                // Error messages replace the title text.
                if (errorMessage != null) Radio75969.this.setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Receiver for broadcasts from cache service
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receiver for broadcasts from SetRingtoneService
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.mivorio.dev396765.app388447.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev396765.app388447.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receiver for broadcasts from PlaylistManager service
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each manager result updates the list, the service or the refresh progress.
            String action = intent.getAction();

            // A loaded list replaces the activity's list and, if the service had no list or this
            // one, the service's list.
            if ("com.mivorio.dev396765.app388447.Radio75969.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Manager loaded a playlist

                // Check if currently playing this playlist
                boolean replacePlayingPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(Radio75969.this.playlist));

                // Get playback order
                RepeatMode repeatMode = Radio75969.this.getSavedRepeatMode();
                // The saved modes override whatever modes the loaded file carries.
                ShuffleMode playbackOrder = Radio75969.this.getPlaybackOrder();

                // Set the current playlist
                Playlist playlist = Radio75969_PlaylistManager.getCurrentPlaylist();
                // A null current playlist is ignored.
                if (playlist != null)
                {
                    Radio75969.this.playlist = playlist;

                    // Setup the playlist
                    Radio75969.this.playlist.repeatMode = repeatMode;
                    Radio75969.this.playlist.shuffleMode = playbackOrder;

                    // The current track is kept through setPlaylistFromManager before the rows
                    // refresh.
                    setPlaylistFromManager(Radio75969.this.playlist);

                    // Update the list
                    refreshList();

                    // Save the playlist
                    savePlaylist();

                    // Play the playlist
                    if (replacePlayingPlaylist)
                    {
                        // The test was made against the old list, so a service that had this
                        // station's list gets the new one.
                        audioService.setPlaylist(Radio75969.this.playlist);
                        audioService.playerType = 3;
                    }
                    // The controls are refreshed, and a paused service then starts the blinking.
                    updatePlaybackUi();

                    // Blinking starts only when the service is paused on this list.
                    if (audioService != null && isPlayingPlaylist())
                    {
                        AudioService.PlaybackState pbState = audioService.getState();

                        if (pbState == AudioService.PlaybackState.Paused)
                        {
                            // Blink the time text while paused
                            if (titleBlinker != null)
                            {
                                titleBlinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev396765.app388447.Radio75969.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Expand the playlist
                reloadPlaylist();
            }
            else if ("com.mivorio.dev396765.app388447.Radio75969.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Check if currently playing this playlist
                boolean replacePlayingPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(Radio75969.this.playlist));

                // Get playback order
                RepeatMode repeatMode = Radio75969.this.getSavedRepeatMode();
                // As with a loaded list, the saved modes override the list's own.
                ShuffleMode playbackOrder = Radio75969.this.getPlaybackOrder();

                // Set the current playlist
                Playlist playlist = Radio75969_PlaylistManager.getCurrentPlaylist();
                if (playlist != null)
                {
                    Radio75969.this.playlist = playlist;

                    // Setup the playlist
                    Radio75969.this.playlist.repeatMode = repeatMode;
                    Radio75969.this.playlist.shuffleMode = playbackOrder;

                    // Same installation as a loaded list, but without saving, since the expansion
                    // already saved it.
                    setPlaylistFromManager(Radio75969.this.playlist);

                    // Update the list
                    refreshList();

                    // Play the playlist
                    if (replacePlayingPlaylist)
                    {
                        // The service takes the expanded list when it was on this station's list.
                        audioService.setPlaylist(Radio75969.this.playlist);
                        audioService.playerType = 3;
                    }
                }

                // Hide the progress wheel
                hideRefresh();
            }
            else if ("com.mivorio.dev396765.app388447.Radio75969.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev396765.app388447.Radio75969.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only an ERROR_EXPANDING status changes anything here.
                String stateValue = intent.getStringExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.STATUS");
                if (stateValue != null)
                {
                    // The status name is parsed with valueOf.
                    PlaylistStatus state = PlaylistStatus.valueOf(stateValue);
                    switch (state)
                    {
                        // A failed expansion hides the refresh progress.
                        case ERROR_EXPANDING:
                        {
                            // Hide the refreshing progress wheel
                            hideRefresh();
                        }
                        break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Timer that blinks the current time text while paused
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        // Each tick flips the time view between visible and invisible; BlinkTimer decides the
        // timing.
        @Override
        public void run()
        {
            if (timeView != null)
            {
                // After stop, onPause and onStop handlers set the time view visible again.
                timeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Callbacks for audio service binding, passed to bindService()
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder holds a reference to the service, which is read here.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            // updatePlaybackUi and the play paths rely on this flag.
            serviceBound = true;

            // Update UI to service state
            updatePlaybackUi();

            // Update blinker state
            if (audioService != null && isPlayingPlaylist())
            {
                // A service already paused on this list starts the blinking.
                AudioService.PlaybackState playbackState = audioService.getState();
                if (playbackState == AudioService.PlaybackState.Paused)
                {
                    // Not playing, so blink the time text
                    if (titleBlinker != null)
                    {
                        titleBlinker.start();
                    }
                }
            }

            // Use service's playlist when possible
            if (Radio75969.this.playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no list or an empty list gets this activity's list.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    // Give the service this playlist
                    audioService.setPlaylist(Radio75969.this.playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    // An equivalent list is adopted from the service, so both share one object and
                    // setPlaylistFromManager can later find it by identity.
                    if (Radio75969.this.playlist.isSamePlaylist(servicePlaylist))
                    {
                        // Lists are the same, use service's list
                        Radio75969.this.playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // Update adapter's list
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // An autoplay track starts on connect, before any pending load.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);

                    // Clear autoplay
                    autoPlayTrack = -1;
                    pendingPlaylistLoad = false;
                }
                else if (pendingPlaylistLoad)
                {
                    // A pending load starts at track 0.
                    playTrack(0);
                    pendingPlaylistLoad = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its old reference.
            serviceBound = false;
        }
    };

    /**
     * Callbacks for cache service binding
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service reference is taken from the binder before use.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.preloadFile("Radio75969_cache.dat");
            // A new sync task starts each time the cache service connects.
            cacheTask = new CacheSyncTask();
            cacheTask.host = Radio75969.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The flag is cleared so onStop does not unbind.
            cacheBound = false;
            infoLoader = null;
        }
    };

    /**
     * Task that brings the cache states of the playlist's items up to date
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * The activity whose list and services the task reads.
         */
        Radio75969 host;

        @Override
        protected Object doInBackground(Object[] params) {
            // modified records whether any cache entry changed, so the rows can be redrawn.
            boolean modified = false;

            // Both a list and a bound cache service are needed.
            if (host.playlist != null && host.cacheService != null) {
                // Connectivity is read once for the whole pass.
                boolean connected = NetworkState.isConnected();

                if (host.audioService != null) {
                    // When another list plays, rows are compared with an empty item instead of the
                    // service's current item.
                    boolean isPlayingPlaylist = host.playlist.isSamePlaylist(host.audioService.getPlaylist());
                    AudioItem playingItem = isPlayingPlaylist ? host.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int itemCount = host.playlist.size();
                    // The loop checks isCancelled before each item.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = host.playlist.getItem(i);

                        if (item != null) {
                            String url = item.uri;
                            // isPlayingItem marks the row that the service plays.
                            boolean isPlayingItem = item.isSameItem(playingItem);

                            // Only complete downloads have their flags checked.
                            if (host.cacheService.isComplete(url)) {
                                // Item is cached locally

                                CacheItem cacheEntry = host.cacheService.getCacheItem(url);

                                // A kept item stays kept only when its file exists;
                                // otherwise the keep flag is cleared. A downloaded item is
                                // promoted to kept under the same test, or reset to NONE.
                                if (cacheEntry.pinned) {
                                    // Item has been saved for long-term storage

                                    boolean isCached = host.isCachedFile(cacheEntry.fileName);

                                    // A kept entry whose file is gone loses its keep flag.
                                    if (!isCached) {
                                        host.cacheService.setItemFlag(url, false);
                                        modified = true;
                                    }
                                } else if (cacheEntry.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded entry with its file becomes kept; without the
                                    // file it goes back to NONE.
                                    boolean isCached = host.isCachedFile(cacheEntry.fileName);
                                    if (isCached) {
                                        host.cacheService.setItemFlag(url, true);
                                    } else {
                                        host.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }

                                // QUEUED entries are sent to download again while connected;
                                // PLAYING or STREAMING entries that are no longer current become
                                // STOPPED.
                                CacheItem.CacheState status = cacheEntry.state;

                                // Queued items are requeued only while connected, and only if
                                // they are downloadable and not live.
                                if (connected && status == CacheItem.CacheState.QUEUED) {
                                    // Download is queued; try to fetch the item
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        // Only downloadable items that are not live streams are
                                        // queued again.
                                        host.cacheService.download(item.uri);
                                    }
                                }
                                else if (status == CacheItem.CacheState.PLAYING ||
                                        status == CacheItem.CacheState.STREAMING) {
                                    // The current item keeps its status.
                                    if (isPlayingPlaylist && isPlayingItem) {
                                        // Still the current item
                                    } else {
                                        // No longer playing this item
                                        host.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        modified = true;
                                    }
                                }
                            }

                            // This runs for every current item, cached or not. Playing sets
                            // STREAMING or PLAYING, paused sets PAUSED, and any other state keeps
                            // the status.
                            if (isPlayingPlaylist && isPlayingItem) {
                                if (host.audioService.isPlaying()) {
                                    if (host.audioService.isStreaming()) {
                                        host.cacheService.setItemStatus(url,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        host.cacheService.setItemStatus(url,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    modified = true;
                                } else if (host.audioService.isPaused()) {
                                    host.cacheService.setItemStatus(url,
                                            CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Check the cached files of the playlist's items
                    int itemCount = host.playlist.size();
                    // Without an audio service only the file checks run.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = host.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;

                            if (host.cacheService.isComplete(url)) {
                                CacheItem cacheEntry = host.cacheService.getCacheItem(url);

                                if (cacheEntry.pinned) {
                                    // Item has been saved for long-term storage

                                    boolean cached = host.isCachedFile(cacheEntry.fileName);

                                    if (!cached) {
                                        host.cacheService.setItemFlag(url, false);
                                        modified = true;
                                    }
                                } else if (cacheEntry.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cached = host.isCachedFile(cacheEntry.fileName);

                                    if (cached) {
                                        host.cacheService.setItemFlag(url, true);
                                    } else {
                                        // Resets item state to NONE
                                        host.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                            }
                        }
                    }
                }
            } else if (host.playlist != null) {
                AudioCacheService service = host.cacheService;
            }

            // The flag goes to onPostExecute as the task's result.
            return Boolean.valueOf(modified);
        }

        @Override
        protected void onPostExecute(Object changed) {
            // The rows are redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && ((Boolean) changed).booleanValue()) {
                if (host.recyclerView != null) {
                    RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Fills in the track info from retrieved media metadata and shows the
     * track info dialog.
     */
    static final class TrackMetadataCallback implements MetadataCallback
    {
        // Locally cached radio instance
        private final Radio75969 radio;

        // Item whose info is shown
        private final AudioItem item;

        /**
         * Default constructor.
         *
         * @param radio The radio frame.
         * @param item   The {@link AudioItem} whose info is shown.
         */
        TrackMetadataCallback(Radio75969 radio, AudioItem item)
        {
            // The callback holds the activity and the item for when the tags arrive.
            this.radio = radio;
            this.item = item;
        }

        /**
         * Sets the metadata into the radio frame.
         *
         * @param metaData Metadata retrieved for this item, or null.
         */
        @Override
        public final void onMetadata(TrackMetadata metaData)
        {
            // Close the wait dialog
            radio.removeDialog(3);

            // The request is answered, so its pending item is cleared.
            radio.pendingItem = null;

            // The title always comes from the playlist item, not from the tags.
            radio.trackInfoTitle = item.title;

            // With tags the artist, album and year are shown; without them those fields are empty.
            if (metaData != null)
            {
                radio.trackInfoArtist = metaData.artist;
                radio.trackInfoAlbum = metaData.album;
                radio.trackInfoYear = metaData.year;
            }
            else
            {
                // Empty fields hide their sections in onPrepareDialog.
                radio.trackInfoArtist = "";
                radio.trackInfoAlbum = "";
                radio.trackInfoYear = "";
            }
            // File tags have no station block, so it stays empty.
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;

            // The dialog opens scrolled to the top.
            radio.trackInfoScrollY = 0;

            // Radio is showing track info dialog
            radio.showingTrackInfo = true;

            // Cleared so that cancelling or destroying the activity does not cancel a finished
            // task.
            radio.infoTask = null;

            // Show the track info dialog
            radio.showDialog(2);
            // The event records that the info came from media tags.
            Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
        }
    }
}
