/*
 * Shows one radio playlist as a track list with play, pause and stop controls, and drives playback
 * through a bound AudioService while an AudioCacheService tracks downloads. onStart binds both
 * services and registers three local-broadcast receivers. onStop saves the list, cancels the cache
 * sync, unbinds the services and unregisters the receivers, so player updates reach the screen
 * only between those calls. The shared playlist field is built in onCreate, or replaced when
 * Radio91749_PlaylistManager broadcasts a loaded or expanded list, and is then pushed into the
 * service and the adapter. Context menu items lead to track info dialogs, sharing, caching and a
 * ringtone flow that first obtains write-settings and storage permissions.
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
import android.support.v4.content.ContextCompat;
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

public class Radio91749 extends MivorioActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.ContextMenuListener {
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Turns the player broadcasts registered in onStart into screen updates, but only while the
	 * bound service holds this activity's playlist. Broadcasts about any other playlist are
	 * dropped, so they never overwrite this screen's title, clock or buttons.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingThisPlaylist()) {
				if ("com.mivorio.dev396765.app388447.broadcast.STATE_CHANGED".equals(action)) {
					// The player state has changed. Update the UI.
					String playerStateString = intent.getStringExtra("com.mivorio.dev396765.app388447.extra.STATE");
					intent.getIntExtra("com.mivorio.dev396765.app388447.extra.PLAYER_TYPE", 0);
					// valueOf throws IllegalArgumentException when the extra names no
					// PlaybackState constant, and NullPointerException when the extra is missing,
					// so every STATE_CHANGED sender must include the STATE extra.
					AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(playerStateString);
					switch (playerState) {
						case Preparing: {
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							// Preparing already shows the pause control and rewinds the seek bar
							// and clock to zero, so the previous track's position does not linger
							// while the new one starts.
							updatePlayControls(true);
							stopBlinking();
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							break;
						}
						case Stopped: {
							resetProgress();
							updatePlayControls(false);
							stopBlinking();
							// The title is kept when it already shows the no-track placeholder or
							// was never set; any real track name is blanked once playback stops.
							if (statusText == null || statusText.equals(getString(R.string.no_track))) {
							}
							else {
								setTrackTitle("");
							}
							break;
						}
						case Playing: {
							// updateNowPlaying also schedules progressRunnable, which keeps the
							// clock ticking once a second while playing.
							updateNowPlaying();
							updatePlayControls(true);
							stopBlinking();
							break;
						}
						case Paused: {
							updatePlayControls(false);
							// The elapsed time blinks through blinkTimer until a Preparing,
							// Playing or Stopped state calls stopBlinking.
							startBlinking();
							break;
						}
						default:
							break;
					}
					// Every row is rebound after each state change, including the default case, so
					// the adapter can redraw which track is current and in which state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.mivorio.dev396765.app388447.broadcast.POSITION_CHANGED".equals(action)) {
					// The player position has changed. Update the UI.
					if (seekBar != null) {
						// The position defaults to 0 when the extra is absent. It moves the seek
						// bar only when one has been found, and it is always shown as formatted
						// text.
						int seekPosition = intent.getIntExtra("com.mivorio.dev396765.app388447.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					}
					else {
						int seekPosition = intent.getIntExtra("com.mivorio.dev396765.app388447.extra.SEEK_POSITION", 0);
						setCurrentTime(TimeFormatter.format(seekPosition));
					}
				}
				else if ("com.mivorio.dev396765.app388447.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// The now playing text has changed. Update the UI.
					String newText = intent.getStringExtra("com.mivorio.dev396765.app388447.extra.NOW_PLAYING_TEXT");
					// Missing or empty text falls back to the no-track string. Otherwise, while
					// the service is stopped, a real name is replaced by an empty title unless the
					// placeholder is already showing, which matches the Stopped case above.
					if (newText == null || newText.length() == 0) {
						newText = getString(R.string.no_track);
					}
					else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText == null || statusText.equals(getString(R.string.no_track))) {
						}
						else {
							newText = "";
						}
					}
					setTrackTitle(newText);
				}
				else if ("com.mivorio.dev396765.app388447.broadcast.ERROR".equals(action)) {
					// The service's message replaces the track title; an error broadcast without a
					// message leaves the title unchanged.
					String errorMessage = intent.getStringExtra("com.mivorio.dev396765.app388447.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	} // class AudioServiceReceiver

	/**
	 * Listens for the ringtone service's result broadcasts; both the success action and the error
	 * action are accepted without any change on screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		public SetRingtoneReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev396765.app388447.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// No other action required.
			}
			else if ("com.mivorio.dev396765.app388447.SetRingtoneService.ERROR".equals(action)) {
				// No other action required.
			}
		}
	} // class SetRingtoneReceiver

	/**
	 * Reacts to the playlist manager's results. A loaded or expanded list replaces the playlist
	 * field and reaches the adapter and, where fitting, the service. A failed load falls back to a
	 * full expansion, and an expansion error only stops the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public PlaylistManagerReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev396765.app388447.Radio91749.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// We have a stored playlist. Display it immediately.
				boolean wasPlayingThisPlaylist = (audioService != null) &&
						((audioService.getPlaylist() == null) ||
						audioService.getPlaylist().isSamePlaylist(playlist));
				// getSavedRepeatMode gives OFF when no repeat choice was ever saved.
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				// Repeat is the user's saved choice. Shuffle comes from getPlaylistMode.
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				// Get the loaded playlist from our manager.
				Playlist newPlaylist = Radio91749_PlaylistManager.getCurrentPlaylist();
				// wasPlayingThisPlaylist is computed above, before the field is replaced, because
				// isSamePlaylist has to compare the service's list with the old playlist. A
				// service with no playlist at all also counts, so it adopts the new list.
				if (newPlaylist != null) {
					playlist = newPlaylist;
					// The saved modes overwrite whatever the loaded list carried, so the user's
					// last shuffle and repeat choices survive a reload.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// applyPlaylist does nothing while the service is unbound. When the service is
					// bound, it may move the new list's current index onto the track the player is
					// on, and then hands the list to the service.
					applyPlaylist(playlist);
					refreshPlaylistView();
					// Save the playlist for easier recovery.
					savePlaylist();
					// The new object goes to the service only when the service was already on this
					// playlist or had none, so a service playing some other list is left alone.
					if (wasPlayingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateNowPlaying();
					// Blinking is restarted because the refreshed controls would otherwise show a
					// paused player with a steady clock.
					if (audioService != null &&
						isPlayingThisPlaylist() &&
						audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			}
			else if ("com.mivorio.dev396765.app388447.Radio91749.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When the manager could not load a stored list, the full list is rebuilt from
				// resources instead, which also starts the refresh spinner.
				expandPlaylist();
			}
			else if ("com.mivorio.dev396765.app388447.Radio91749.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same hand-over as the loaded case, except that this list is not saved from here,
				// because expandPlaylist already asks the manager to save after expanding. The
				// spinner stops even when no list came back.
				boolean wasPlayingThisPlaylist = (audioService != null) &&
						((audioService.getPlaylist() == null) ||
						audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				// Get the loaded playlist from our manager.
				Playlist newPlaylist = Radio91749_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylist(playlist);
					refreshPlaylistView();
					if (wasPlayingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshProgress();
			}
			else if ("com.mivorio.dev396765.app388447.Radio91749.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev396765.app388447.Radio91749.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING has an effect, which is to stop the refresh spinner; other
				// statuses, or a broadcast without a status, are ignored. valueOf throws when the
				// string names no PlaylistStatus constant.
				String statusString = intent.getStringExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	} // class PlaylistManagerReceiver

	/**
	 * Ids for the managed showDialog and removeDialog calls; onCreateDialog and onPrepareDialog
	 * switch on them.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Intent extra holding a track index to play once the service is bound and the playlist is
	 * shown; the default of -1 means no auto-play.
	 */
	public static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";

	/**
	 * Keys for the saved-instance Bundle, written by onSaveInstanceState and read back in
	 * onCreate.
	 */
	private static final String INSTANCE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String INSTANCE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String INSTANCE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String INSTANCE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String INSTANCE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String INSTANCE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String INSTANCE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String INSTANCE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String INSTANCE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String INSTANCE_LAST_BAD_7HTML = "LastBad7Html";
	private static final String INSTANCE_START_PROGRESS = "StartProgressWhenActionReady";
	private static final String INSTANCE_NEED_REFRESH = "NeedRefreshAction";
	private static final String INSTANCE_EXPANDABLE = "PlaylistIsExpandable";
	private static final String INSTANCE_STATUS_TEXT = "StatusText";

	/**
	 * Keys in this activity's private preferences, written by saveListState; restoreListScroll
	 * also reads PREFS_LIST_INDEX.
	 */
	public static final String PREFS_LAST_PLAYER_STATE = "playerState";
	public static final String PREFS_LAST_TRACK = "currentTrack";
	private static final String PREFS_LIST_INDEX = "listIndex";

	/**
	 * Age limit passed when the stored playlist is loaded: 24 x 60 x 60 x 1000 = 86,400,000 ms.
	 */
	private static final long ONE_DAY_MILLISECONDS = 86400000L;
	/**
	 * Request code for the system write-settings screen, matched in onActivityResult.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
	/**
	 * These codes serve as storage-permission request codes and also record which kind of sound is
	 * pending; setRingtoneWithPermission maps them to the TYPE_ values below.
	 */
	private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
	private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
	private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;
	/**
	 * Sound kinds sent to SetRingtoneService and named by getRingtoneTypeName, which throws for
	 * any other value.
	 */
	private static final int TYPE_RINGTONE = 1;
	private static final int TYPE_NOTIFICATION = 2;
	private static final int TYPE_ALARM = 4;

	private static boolean firstLaunch = true;
	/**
	 * A single checker shared by every instance, used by isParentReachable.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Refresh menu item. It is null before the menu exists or after onCreateOptionsMenu removes
	 * the item, and in that case startRefreshProgress only records startProgressWhenReady.
	 */
	private MenuItem refreshItem;
	/**
	 * Set when progress was requested before the menu existed. onCreateOptionsMenu starts the
	 * spinner from it, and the value is kept in the instance state across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * True for an expandable list, which keeps the refresh item in the menu.
	 */
	private boolean needRefresh;
	private boolean playlistExpandable;
	/**
	 * When true, track 0 is played once the service connects or the list is refreshed. onCreate
	 * clears it, and so does every auto-play attempt.
	 */
	private boolean autoPlayFirst;
	/**
	 * Text for the track info dialog, filled by fillTrackInfo and saved across recreation, so the
	 * dialog can be rebuilt with the same contents and scroll offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * True while the info dialog is open; its OK button and cancel clear it. In onCreate it makes
	 * the stored playlist load with an age limit of 0.
	 */
	boolean showingTrackInfo;
	/**
	 * Compared by isNewTrackInfoHtml with a live item's URI; a match skips the remote fetch. The
	 * value is kept in the instance state.
	 */
	volatile String lastBadHtml;
	// The item whose track info is being fetched.
	AudioItem trackInfoItem;
	// The object for the current track info task.
	TrackInfoLoader trackInfoTask;
	// When the user selects a context menu item that requires
	// write settings permission, we will save some data and
	// open a permission request dialog. When the user comes
	// back from the permission dialog, we will use this data
	// to continue processing the selected menu item.
	private int pendingPermissionRequest = -1;
	/**
	 * Both pending values are -1 when no request is in progress. Each path that ends a request,
	 * whether granted, denied or cancelled, sets them back to -1.
	 */
	private int pendingPermissionIndex = -1;

	/**
	 * Station index from StationNameResolver, set once in onCreate and used to name the station in
	 * share text when a track gives no title.
	 */
	int defaultLogo = -1;
	/**
	 * Read from EXTRA_AUTO_PLAY_TRACK in onCreate and reset to -1 after it is acted on, so a track
	 * auto-plays at most once per creation.
	 */
	private int autoPlayTrack = -1;
	private boolean retainingInstance;

	private Playlist playlist;
	private PlayerMode playerType = PlayerMode.STREAM;
	private TrackInfoTask loadingTrackInfoTask;
	private SeekBar seekBar;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private TextView titleView;
	private TextView currentTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private Toast toast = null;
	private int toolbarColor;
	private int toolbarTextColor = -1 & ~(1 << 29);
	private int toolbarAccentColor = -1 & ~(1 << 29);
	/**
	 * Last text passed to setTrackTitle. It is kept even when the title view is missing, and it is
	 * saved in the instance state so onCreate can restore it.
	 */
	private String statusText;
	private AudioService audioService;
	/**
	 * bindPending stops onStart from binding a second time before onServiceConnected runs;
	 * serviceBound is set on connection, and onStop clears both when it unbinds.
	 */
	private boolean serviceBound = false;
	private boolean bindPending = false;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Created each time the cache service connects, and cancelled in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;

	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	private boolean blinkVisible = false;

	/**
	 * Handler tied to the thread that constructs the activity; showTrackInfo and onPrepareDialog
	 * post dialog work through it.
	 */
	private final Handler handler = new Handler();

	private int lastRotation = -1;

	/**
	 * Applies the colors picked for the toolbar. A titleColor of -1 leaves the controls'
	 * background as it is, and a bodyTextColor of -1 makes applyToolbarColor fall back to the
	 * toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int titleColor, int bodyTextColor) {
		if (titleColor != -1) {
			toolbarColor = titleColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(bodyTextColor);
	}

	/**
	 * Sets toolbarTextColor from the argument, or from the theme's primary color when the argument
	 * is -1, then tints play, pause and stop and colors the title and time text. The accent starts
	 * as the text color and takes the theme's secondary color whenever a toolbar theme exists.
	 * With no theme and -1, the previous text color stays.
	 */
	private void applyToolbarColor(int color) {
		if (color == -1) {
			int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				int defaultFgColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
				toolbarTextColor = defaultFgColor;
			}
		}
		else {
			toolbarTextColor = color;
		}
		toolbarAccentColor = toolbarTextColor;
		// If we have a toolbar theme, derive the accent color from it.
		int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			int accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), toolbarTextColor);
			toolbarAccentColor = accentColor;
		}
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(toolbarTextColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(toolbarTextColor);
		}
		imageView = (ImageView)findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/* (non-Javadoc)
	 * @see com.mivorio.dev396765.app388447.MivorioActivity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// broadcastManager has to exist before onStart registers the receivers and before onStop
		// unregisters them.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio91749_activity_title);
		// The controls stub is inflated with radio_controls, and with NO_ID the inflated root
		// keeps the id from its own layout. The buttons are looked up only after inflation,
		// because they are not in the view hierarchy before it.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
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

		// Set up the RecyclerView.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (defaultLogo == -1) {
			defaultLogo = StationNameResolver.getStationIndex(this);
		}
		// Restores the track-info state. A saved trackInfoItem means a fetch was in progress, so
		// it also counts as gettingTrackInfo, and the stored playlist below is then loaded with an
		// age limit of 0.
		boolean gettingTrackInfo = false;
		if (savedInstanceState != null) {
			gettingTrackInfo = savedInstanceState.getBoolean(INSTANCE_SHOWING_TRACK_INFO);
			showingTrackInfo = gettingTrackInfo;
			lastBadHtml = savedInstanceState.getString(INSTANCE_LAST_BAD_7HTML);
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable(INSTANCE_GETTING_TRACK_INFO);
			if (trackInfoItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(INSTANCE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(INSTANCE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(INSTANCE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(INSTANCE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(INSTANCE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(INSTANCE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(INSTANCE_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(INSTANCE_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean(INSTANCE_START_PROGRESS);
			needRefresh = savedInstanceState.getBoolean(INSTANCE_NEED_REFRESH);
			playlistExpandable = savedInstanceState.getBoolean(INSTANCE_EXPANDABLE);
		}
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;
		// While the manager is still loading or expanding, no new request is sent, and the pending
		// result arrives through PlaylistManagerReceiver. Expandability is recomputed only on a
		// fresh start, because a restored state carries its own flags.
		if (Radio91749_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio91749_track_types,
						R.array.Radio91749_track_files);
				needRefresh = playlistExpandable;
			}
			if (Radio91749_PlaylistManager.isExpanding(this)) {
				// We should expand the initial playlist immediately.
				startRefreshProgress();
			}
		}
		else {
			// Otherwise an expandable list is loaded from its stored file, while a fixed list is
			// built at once from the resource arrays and shown. Example: with no info dialog open
			// or pending, the stored list may be up to one day old; with one, maxTime is 0.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio91749_track_types,
					R.array.Radio91749_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				long maxTime = ONE_DAY_MILLISECONDS;
				if (showingTrackInfo || gettingTrackInfo) {
					maxTime = 0L;
				}
				// Try to load the stored playlist.
				loadPlaylist(maxTime);
			}
			else {
				// Builds the list directly from the resource arrays. Repeat is forced to OFF and
				// shuffle comes from getPlaylistMode, so a saved shuffle choice applies here but a
				// saved repeat choice does not.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Radio91749/radio_playlist_23";
				expander = expander.withResources(this,
						R.array.Radio91749_track_files,
						R.array.Radio91749_track_titles,
						R.array.Radio91749_track_descriptions,
						R.array.Radio91749_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClassName = this.getClass().getName();
				playlist = expander.build();
				refreshPlaylistView();
			}
		}
		// The hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// Colors the controls from the toolbar theme; onToolbarSwatchReady may recolor them later.
		applyToolbarColor(-1);
	}

	/* (non-Javadoc)
	 * @see com.mivorio.dev396765.app388447.MivorioActivity#onCreateDialog(int)
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		// The managed-dialog API creates each dialog once until it is removed. The contents are
		// filled in onPrepareDialog, which runs before every showing.
		switch (id) {
			case DIALOG_TRACK_INFO: {
				LayoutInflater inflater = LayoutInflater.from(this);
				// trackInfoView is kept so that onPrepareDialog and onSaveInstanceState can reach
				// its fields and scroll view. OK and cancel both clear showingTrackInfo, so a
				// recreated activity does not reopen the dialog.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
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
				Dialog dialog = builder.create();
				return dialog;
			}
			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog stops the running task and removes the dialog, so
				// the next showDialog builds a fresh one. When no task is running, the cancel does
				// nothing more.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog1) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return progressDialog;
			}
		}
		return super.onCreateDialog(id);
	}

	/* (non-Javadoc)
	 * @see com.mivorio.dev396765.app388447.MivorioActivity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share item is pinned to the toolbar when menu sharing is on, and removed otherwise.
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		// The refresh item stays only for expandable lists. A spinner requested before the menu
		// existed starts here, now that refreshItem is set.
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshProgress();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public final void onTrackClick(int position) {
		// Negative positions are ignored; any other position is played and logged.
		if (position < 0) {
			return;
		}
		playTrack(position);
		String analyticsLabel = getAnalyticsEvent();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio91749");
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// The group id encodes the action and the item id carries the row position, which
		// onContextItemSelected reads back: 6 is track info, 1 ringtone, 2 notification, 3 alarm
		// and 4 share. Track info needs a non-null item, the ringtone entry also needs a phone
		// radio, and an invalid position adds nothing.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.mivorio.dev396765.app388447.MivorioActivity#onDelayedAdLoad()
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/* (non-Javadoc)
	 * @see com.mivorio.dev396765.app388447.MivorioActivity#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// Cancels any running track-info fetch and drops the item and service references; the
		// services were already unbound in onStop.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see com.mivorio.dev396765.app388447.MivorioActivity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/* (non-Javadoc)
	 * @see com.mivorio.dev396765.app388447.MivorioActivity#onPause()
	 */
	@Override
	public void onPause() {
		super.onPause();
		// Saves the scroll position and current track each time the screen leaves the foreground,
		// so restoreListScroll finds a recent index.
		saveListState();
		retainingInstance = false;
	}

	/* (non-Javadoc)
	 * @see com.mivorio.dev396765.app388447.MivorioActivity#onPrepareDialog(int, android.app.Dialog)
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// DIALOG_TRACK_INFO copies the stored fields into its views, and DIALOG_GETTING_TRACK_INFO
		// starts the fetch for trackInfoItem.
		switch (id) {
			case DIALOG_TRACK_INFO: {
				// Nothing is filled while showingTrackInfo is false or before onCreateDialog has
				// built the view.
				if (!showingTrackInfo || trackInfoView == null) {
					return;
				}
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					String newText;
					// A null or empty title is shown as the no-title string rather than an empty
					// line.
					if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
						newText = getString(R.string.track_has_no_title);
					}
					else {
						newText = trackInfoTitle;
					}
					titleView.setText(newText);
				}
				View headingView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Artist, album, year, stream status and description each hide their heading,
				// divider and text together when the value is null or empty, so no empty labels
				// appear.
				if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				else {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				else {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear == null || trackInfoYear.length() <= 0) {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				else {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				else {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				else {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// The scroll is posted so that it runs after the new text is laid out. It
						// restores the offset saved in onSaveInstanceState, or 0 as set by
						// showTrackInfo, and it only runs when there is a description.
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
				}
				break;
			}
			case DIALOG_GETTING_TRACK_INFO: {
				AudioItem item = trackInfoItem;
				// With no item to fetch, a Radio91749$18 is posted to the handler, an analytics
				// event is logged, and no fetch starts.
				if (item == null) {
					if (handler != null) {
						handler.post(new Radio91749$18(this));
					}
					Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
					return;
				}
				// Live streams fetch remote metadata unless the URI equals lastBadHtml; in that
				// case the info dialog opens at once with empty info.
				if (item.type.isLiveStream()) {
					// This is a remote item, so we will get Internet Radio metadata.
					if (isNewTrackInfoHtml(item.uri)) {
						trackInfoItem = item;
						Radio91749$15 callback = new Radio91749$15(this, item);
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
						trackInfoTask = task;
						//noinspection unchecked
						task.execute(new String[] { item.uri });
					}
					else {
						showTrackInfo(item, TrackInfo.empty());
					}
					return;
				}
				// Other items use a Radio91749$16 callback. Assets are opened through an
				// AssetFileDescriptor, with the playlist folder prepended when it is non-empty,
				// and any other item is fetched by URI. Example: uri a.mp3 in folder radio opens
				// radio/a.mp3.
				trackInfoItem = item;
				Radio91749$16 callback = new Radio91749$16(this, item);
				if (item.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(callback);
					trackInfoTask = task;
					try {
						String assetName = item.uri;
						String subdir = playlist != null ? playlist.folder : null;
						if (subdir != null && !"".equals(subdir)) {
							assetName = subdir + "/" + assetName;
						}
						AssetFileDescriptor descriptor = getAssets().openFd(assetName);
						//noinspection unchecked
						task.execute(new AssetFileDescriptor[] { descriptor });
					}
					catch (IOException ex) {
						// When the asset cannot be opened, the fetch state is cleared before
						// Radio91749$17 is posted, so a later request starts clean.
						ex.printStackTrace();
						trackInfoTask = null;
						trackInfoItem = null;
						if (handler == null) {
							return;
						}
						handler.post(new Radio91749$17(this, item));
					}
				}
				else {
					HtmlFetchTask task = new HtmlFetchTask(callback);
					trackInfoTask = task;
					//noinspection unchecked
					task.execute(new String[] { item.uri });
				}
				break;
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.mivorio.dev396765.app388447.MivorioActivity#onPrepareOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/* (non-Javadoc)
	 * @see com.mivorio.dev396765.app388447.MivorioActivity#onRequestPermissionsResult(int, java.lang.String[], int[])
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Each storage request code maps back to its sound kind. setRingtone is retried for the
		// saved row only when the first result is granted, and an empty result array counts as
		// denied.
		switch (requestCode) {
			case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionIndex, TYPE_RINGTONE);
				}
				break;
			}
			case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionIndex, TYPE_NOTIFICATION);
				}
				break;
			}
			case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionIndex, TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// The pending values are cleared in every case, including unrelated codes passed on to the
		// base class.
		pendingPermissionRequest = -1;
		pendingPermissionIndex = -1;
	}

	/* (non-Javadoc)
	 * @see com.mivorio.dev396765.app388447.MivorioActivity#onRestart()
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable lists are refreshed on return. An EXPANDED status asks for a new
		// expansion, SAVED reloads the stored file with the one-day limit, and any other status
		// leaves the list as it is.
		if (!playlistExpandable) {
			return;
		}
		AdManager.resume();
		// Get the current playlist state.
		PlaylistStatus status = Radio91749_PlaylistManager.getStatus(this);
		if (status == PlaylistStatus.EXPANDED) {
			expandPlaylist();
		}
		else if (status == PlaylistStatus.SAVED) {
			loadPlaylist(ONE_DAY_MILLISECONDS);
		}
	}

	/* (non-Javadoc)
	 * @see com.mivorio.dev396765.app388447.MivorioActivity#onRestoreInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Any needed work is being done in onCreate()
	}

	/* (non-Javadoc)
	 * @see com.mivorio.dev396765.app388447.MivorioActivity#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
	}

	/* (non-Javadoc)
	 * @see com.mivorio.dev396765.app388447.MivorioActivity#onRetainCustomNonConfigurationInstance()
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/* (non-Javadoc)
	 * @see com.mivorio.dev396765.app388447.MivorioActivity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves everything onCreate reads back. The dialog's scroll offset is read from the live
		// view only while the dialog is showing; otherwise no offset is written, and onCreate
		// reads 0.
		if (trackInfoItem != null) {
			outState.putParcelable(INSTANCE_GETTING_TRACK_INFO, trackInfoItem);
		}
		outState.putString(INSTANCE_LAST_BAD_7HTML, lastBadHtml);

		outState.putBoolean(INSTANCE_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(INSTANCE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(INSTANCE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(INSTANCE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(INSTANCE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(INSTANCE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(INSTANCE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(INSTANCE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(INSTANCE_START_PROGRESS, startProgressWhenReady);
		outState.putBoolean(INSTANCE_NEED_REFRESH, needRefresh);
		outState.putBoolean(INSTANCE_EXPANDABLE, playlistExpandable);
		outState.putString(INSTANCE_STATUS_TEXT, statusText);
	}

	/* (non-Javadoc)
	 * @see com.mivorio.dev396765.app388447.MivorioActivity#onStart()
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerMode(this);
		// Binds once per start. bindPending prevents a second bind before onServiceConnected runs,
		// and the START intent carries the player type extra. The cache service is bound at the
		// same time.
		if (!serviceBound && !bindPending) {
			bindPending = true;
			Intent intent = new Intent("com.mivorio.dev396765.app388447.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev396765.app388447.extra.PLAYER_TYPE", 3);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered only when its field is null, and onStop sets the
		// field back to null after unregistering, so each start registers one of each.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app388447.broadcast.STATE_CHANGED");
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
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app388447.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev396765.app388447.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app388447.Radio91749.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev396765.app388447.Radio91749.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev396765.app388447.Radio91749.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev396765.app388447.Radio91749.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev396765.app388447.Radio91749.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// Updates the controls at once if the service is still bound; otherwise this returns early
		// and onServiceConnected does the update.
		updateNowPlaying();
	}

	/* (non-Javadoc)
	 * @see com.mivorio.dev396765.app388447.MivorioActivity#onStop()
	 */
	@Override
	public void onStop() {
		// Teardown order: stop blinking, save the list unless the manager is already saving or
		// expanding, cancel the cache sync, unbind both services, unregister the three receivers,
		// and drop titleView and seekBar so they are looked up again after a restart.
		super.onStop();
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		if (playlistExpandable && !Radio91749_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(serviceConnection);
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
		titleView = null;
		seekBar = null;
		// Also clears startProgressWhenReady, so a spinner request does not carry over to the next
		// menu creation.
		stopRefreshProgress();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onUserLeaveHint()
	 */
	@Override
	protected void onUserLeaveHint() {
	}

	/* (non-Javadoc)
	 * @see com.mivorio.dev396765.app388447.MivorioActivity#setContentView()
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/* (non-Javadoc)
	 * @see com.mivorio.dev396765.app388447.MivorioActivity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the write-settings screen: if access is now granted and a request is pending,
		// the flow continues with the storage check in setRingtoneWithPermission; otherwise the
		// pending request is dropped.
		switch (requestCode) {
			case REQUEST_CODE_WRITE_SETTINGS: {
				if (canWriteSettings()) {
					// We just got permission to change settings.
					if (pendingPermissionRequest != -1 &&
							pendingPermissionIndex != -1) {
						// We have a menu-driven ringtone/notification request to set.
						setRingtoneWithPermission(pendingPermissionRequest, pendingPermissionIndex);
					}
				}
				else {
					pendingPermissionRequest = -1;
					pendingPermissionIndex = -1;
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			switch (v.getId()) {
				case R.id.play: {
					// Play makes the service use this playlist and resumes at the playlist's
					// current index, or at index 0 when there is no playlist. The command goes to
					// the service as an intent.
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						Intent intent = new Intent(audioService.getPlayAction(),
								null, this, audioService.getClass());
						int trackIndex = 0;
						if (playlist != null) {
							trackIndex = playlist.getCurrentIndex();
						}
						intent.putExtra("com.mivorio.dev396765.app388447.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.mivorio.dev396765.app388447.extra.PLAYER_TYPE", 3);
						startService(intent);
						String analyticsLabel = getAnalyticsEvent();
						getActivityTitleForAnalytics();
						Analytics.logEvent("Radio", "Play", "Radio91749");
					}
					break;
				}
				case R.id.pause: {
					if (audioService != null) {
						Intent intent = new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}
				case R.id.stop: {
					if (audioService != null) {
						Intent intent = new Intent(audioService.getStopAction(),
								null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}
				case R.id.prev: {
					// When the service is on this playlist the command goes to it. Otherwise only
					// the local current index moves and the list is redrawn, and nothing plays.
					if (isPlayingThisPlaylist()) {
						Intent intent = new Intent(audioService.getPreviousAction(),
								null, this, audioService.getClass());
						startService(intent);
					}
					else if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				}
				case R.id.next: {
					if (isPlayingThisPlaylist()) {
						Intent intent = new Intent(audioService.getNextAction(),
								null, this, audioService.getClass());
						startService(intent);
					}
					else if (playlist != null) {
						playlist.advance(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				}
				case R.id.indicator_shuffle: {
					// Switches between SEQUENTIAL and SHUFFLE based on getPlaylistMode, which
					// prefers the saved choice over the playlist's field, and confirms with a
					// toast.
					Playlist.ShuffleMode newShuffleMode;
					String confirmMessage = null;
					Playlist.ShuffleMode currentMode = getPlaylistMode();
					if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
						newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
						confirmMessage = getString(R.string.audio_shuffle_is_on);
					}
					else {
						newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
						confirmMessage = getString(R.string.audio_shuffle_is_off);
					}
					setPlaylistMode(newShuffleMode, confirmMessage);
					break;
				}
				case R.id.indicator_repeat: {
					// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from OFF
					// when there is no playlist.
					Playlist.RepeatMode currentMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
					switch (currentMode) {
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
					break;
				}
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.mivorio.dev396765.app388447.MivorioActivity#onContextItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the row position and the group id picks the action; a position of -1 goes
		// to the base class. Any matched group returns true even when its conditions fail and
		// nothing happens.
		int position = item.getItemId();
		boolean handled = false;
		if (position != -1) {
			int groupId = item.getGroupId();
			switch (groupId) {
				// Ringtone, notification and alarm first need write-settings access. With it, the
				// storage-permission step runs now; without it, the user is sent to the system
				// settings and onActivityResult resumes the flow.
				case 1: {
					handled = true;
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
						}
						else {
							requestWriteSettingsPermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
						}
					}
					break;
				}
				case 2: {
					handled = true;
					if (notificationEnabled) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, position);
						}
						else {
							requestWriteSettingsPermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, position);
						}
					}
					break;
				}
				case 3: {
					handled = true;
					if (alarmEnabled) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, position);
						}
						else {
							requestWriteSettingsPermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, position);
						}
					}
					break;
				}
				case 4:
					handled = true;
					// Builds a plain-text send intent for the row's track from
					// buildNowPlayingText; a missing playlist or item shows an error toast
					// instead.
					if (shareEnabled) {
						Intent sendIntent = null;
						String shareTitle = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								shareTitle = buildNowPlayingText(audioItem);
								if (shareTitle.length() == 0) {
									shareTitle = getString(R.string.listening_to, StationNameResolver.getStationName(this, defaultLogo));
								}
								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, shareTitle);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (sendIntent != null) {
							startActivity(sendIntent);
						}
					}
					break;
				case 6:
					// Stores the row's item and shows the progress dialog; onPrepareDialog then
					// starts the actual fetch.
					handled = true;
					if (playlist != null) {
						AudioItem playlistItem = playlist.getItem(position);
						if (playlistItem != null) {
							trackInfoItem = playlistItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				case 11: {
					handled = true;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						// Queues a download that plays when done. A PendingIntent to the service's
						// PLAY action carries the row, the playlist id, the manager prefix, an
						// optional title and a second PendingIntent that reloads the stored
						// playlist, and each PendingIntent gets its own request code. Without a
						// bound cache service, the same request goes out as a DOWNLOAD intent.
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							int requestCode = RequestCodeGenerator.next();
							Playlist currentPlaylist = playlist;
							String title = audioItem.title;
							Intent playIntent = new Intent("com.mivorio.dev396765.app388447.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.mivorio.dev396765.app388447.extra.TRACK_INDEX", position);
							playIntent.putExtra("com.mivorio.dev396765.app388447.extra.PLAYER_TYPE", 3);
							if (currentPlaylist != null) {
								playIntent.putExtra("com.mivorio.dev396765.app388447.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							String managerAction = Radio91749_PlaylistManager.getActionPrefix();
							playIntent.putExtra("com.mivorio.dev396765.app388447.extra.PLAYLIST_MANAGER_PREFIX", managerAction);
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.mivorio.dev396765.app388447.extra.TITLE", title);
							}
							Intent loadIntent = Radio91749_PlaylistManager.createLoadIntent(this, "Radio91749_playlist.json");
							int loadRequestCode = RequestCodeGenerator.next();
							PendingIntent loadServiceIntent = PendingIntent.getService(
									this,
									loadRequestCode,
									loadIntent,
									0);
							playIntent.putExtra("com.mivorio.dev396765.app388447.extra.PLAYLIST_LOAD_INTENT", loadServiceIntent);
							PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (service != null) {
								if (audioCacheService != null) {
									audioCacheService.startDownload(audioItem.uri, false, true, service);
								}
								else {
									Intent downloadIntent = new Intent("com.mivorio.dev396765.app388447.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.dev396765.app388447.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.mivorio.dev396765.app388447.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.mivorio.dev396765.app388447.extra.AUTOPLAY_INTENT", service);
									startService(downloadIntent);
								}
								String analyticsLabel = getAnalyticsEvent();
								getActivityTitleForAnalytics();
								Analytics.logEvent("Radio", "Play", "Radio91749");
								break;
							}
							// Reached only when PendingIntent.getService returned null.
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
					break;
				}
				case 12: {
					handled = true;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						// A plain download without autoplay, only for downloadable items that are
						// not live streams; it falls back to a DOWNLOAD intent when the cache
						// service is not bound.
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri);
							}
							else {
								Intent downloadIntent = new Intent("com.mivorio.dev396765.app388447.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev396765.app388447.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.mivorio.dev396765.app388447.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					break;
				}
				case 13: {
					handled = true;
					// Cancelling a download needs both a playlist and a bound cache service;
					// otherwise nothing happens.
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				}
				case 14:
				case 15: {
					handled = true;
					playTrack(position);
					String analyticsLabel = getAnalyticsEvent();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio91749");
					break;
				}
				case 16: {
					handled = true;
					// Pause and stop apply only when the row is the current track of the playlist
					// the service holds, and auto-play is turned off before the command is sent.
					boolean isThisPlaylist = false;
					if (audioService != null && playlist != null) {
						Playlist sourcePlaylist = audioService.getPlaylist();
						if (playlist.isSamePlaylist(sourcePlaylist)) {
							isThisPlaylist = playlist.isCurrentIndex(position);
						}
					}
					if (isThisPlaylist) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}
				case 17: {
					handled = true;
					boolean isThisPlaylist = false;
					if (audioService != null && playlist != null) {
						Playlist sourcePlaylist = audioService.getPlaylist();
						if (playlist.isSamePlaylist(sourcePlaylist)) {
							isThisPlaylist = playlist.isCurrentIndex(position);
						}
					}
					if (isThisPlaylist) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(),
								null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}
				case 18: {
					handled = true;
					// Stops playback when the row is the playing track, and resets its cache
					// priority to 0 when the cache service is bound. The list is redrawn only when
					// something changed.
					boolean changed = false;
					if (audioService != null && playlist != null) {
						boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
						if (isThisPlaylist) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.stopPlayback();
							if (audioCacheService != null) {
								audioCacheService.setItemPriority(playlist.getUri(position), 0);
							}
							changed = true;
						}
						else if (audioCacheService != null) {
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
				}
				case 19: {
					handled = true;
					if (playlist != null) {
						// Deletes the row's cached file through the bound service, or with a
						// DELETE intent when the service is not bound.
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCached(audioItem.uri);
							}
							else {
								Intent deleteIntent = new Intent("com.mivorio.dev396765.app388447.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.mivorio.dev396765.app388447.extra.FROM_URI", audioItem.uri);
								startService(deleteIntent);
							}
						}
					}
					break;
				}
			} // switch (item.getGroupId())
		}
		if (handled) {
			return true;
		}
		return super.onContextItemSelected(item);
	} // onContextItemSelected(MenuItem)

	/* (non-Javadoc)
	 * @see com.mivorio.dev396765.app388447.MivorioActivity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The shuffle items are never marked handled, so after changing the mode they also reach
		// the base class. The repeat items count as handled only when a playlist exists.
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
			case R.id.goto_current_track: {
				handled = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}
			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
				setPlaylistMode(newMode, null);
				break;
			}
			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
				setPlaylistMode(newMode, null);
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					Playlist.RepeatMode newMode = Playlist.RepeatMode.OFF;
					setRepeatMode(newMode, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					Playlist.RepeatMode newMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(newMode, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					Playlist.RepeatMode newMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(newMode, null);
					handled = true;
				}
				break;
			}
			case R.id.share: {
				String shareTitle = "";
				// Prefers the service's now-playing text, plus the URI when the item is a web
				// link; then the playlist's current item; then the station name. Example: text
				// Song on a web-link item with uri U gives the listening_to string for Song, a
				// space, and U.
				if (audioService != null && audioService.hasCurrentTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 &&
							!title.equals(getString(R.string.no_track))) {
						shareTitle = getString(R.string.listening_to, title);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isWebLink()) {
						if (shareTitle.length() > 0) {
							shareTitle = shareTitle + " ";
						}
						shareTitle = shareTitle + audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareTitle = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (shareTitle.length() == 0) {
					shareTitle = getString(R.string.listening_to,
					StationNameResolver.getStationName(this, defaultLogo));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, shareTitle);
				startActivity(sendIntent);
				handled = true;
				break;
			}
			case R.id.refresh: {
				// Saves the scroll position before expanding, so restoreListScroll returns to it
				// when the expanded list arrives.
				saveListState();
				expandPlaylist();
				String analyticsLabel = getAnalyticsEvent();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Refresh", "Radio91749");
				Analytics.logEvent(
						"Radio",
						"Refresh",
						null);
				handled = true;
				break;
			}
		}
		if (handled) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Builds title (artist, album, year) from whichever parts are non-empty, appends the URI for
	 * web links, and uses the bare URI when there is no title. The result is always wrapped in the
	 * listening_to string. Example: title T, no artist, album A and year Y give T (A, Y); title T
	 * alone gives T.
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
					}
					else if (!hasAlbum) {
						if (hasYear) {
							details = details + year;
						}
					}
					else {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					title = details + ")";
				}
				if (item.isWebLink()) {
					text = (title.length() > 0 ? title + " " : title) + item.uri;
				}
				else {
					text = title;
				}
			}
			else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	private void updateNowPlaying() {
		// Syncs the title, clock and buttons with the service, but only when the service is bound
		// and on this playlist. The title is written only when titleView is null, which playTrack
		// and onStop arrange.
		if (audioService == null || !isPlayingThisPlaylist()) {
			return;
		}
		if (audioService.hasCurrentTrack()) {
			if (titleView == null) {
				setTrackTitle(audioService.getNowPlayingText());
			}
			int seekPosition = audioService.getPosition();
			String positionText;
			// A position of -1 means the service has none, and it is shown as 0:00.
			if (seekPosition != -1) {
				positionText = TimeFormatter.format(seekPosition);
			}
			else {
				positionText = "0:00";
			}
			setCurrentTime(positionText);
			if (audioService.isPlaying() && currentTimeView != null) {
				// Starts the once-a-second refresh; progressRunnable keeps rescheduling itself
				// while the service reports playing.
				currentTimeView.postDelayed(progressRunnable, 1000L);
			}
		}
		else {
			setCurrentTime("0:00");
		}
		boolean isPlaying = audioService.isPlaying();
		updatePlayControls(isPlaying);
	}

	private void updatePlayControls(boolean isPlaying) {
		// Counts as playing only when the service is on this playlist, so playback of another list
		// leaves the play button visible. Pause is the inverse of play, and stop is never hidden.
		isPlaying = isPlaying && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Updates the seek bar and clock once a second and reschedules itself only while the service
	 * reports playing, so it stops on its own after a pause or stop. It posts through the seek bar
	 * when one exists, and through the time view otherwise.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				int seekPosition = audioService.getPosition();
				if (seekPosition != -1) {
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
				else {
					seekBar.setProgress(seekPosition);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000L);
				}
				return;
			}
			int seekPosition = audioService.getPosition();
			if (seekPosition != -1) {
				setCurrentTime(TimeFormatter.format(seekPosition));
			}
			else {
				setCurrentTime("0:00");
			}
			if (audioService.isPlaying()) {
				currentTimeView.postDelayed(progressRunnable, 1000L);
			}
		}
	};

	private void setCurrentTime(String newTime) {
		// The time view is looked up lazily, and updates are skipped while the layout has none.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(newTime);
		}
	}

	private void resetProgress() {
		// The seek bar is found lazily here; only this method and the receivers read it.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	private void stopBlinking() {
		// Forces the time back to visible, because the blink may have stopped in its hidden phase.
		// Nothing happens until the time view has been found.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * True only when the service is bound, a playlist exists and the service holds the same list;
	 * most player-driven updates are gated on this.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null &&
				playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private void setTrackTitle(String newTitle) {
		// statusText is updated even when no title view exists yet, so the text can be restored
		// later.
		statusText = newTitle;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(newTitle);
		}
	}

	/**
	 * On connect, the service comes from the binder's reference and the controls are synced. A
	 * service with no list or an empty one adopts this playlist, and one already on the same list
	 * makes the activity and adapter share the service's object. A pending auto-play track, or
	 * track 0 when autoPlayFirst is set, starts last, once the service has this playlist.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// We've bound to the service, cast the IBinder and get the service instance
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			updateNowPlaying();
			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					startBlinking();
				}
			}
			if (playlist == null || audioService == null) {
				return;
			}
			Playlist newPlaylist = audioService.getPlaylist();
			if (newPlaylist == null || newPlaylist.size() == 0) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
			}
			else {
				boolean isThisPlaylist = playlist.isSamePlaylist(newPlaylist);
				if (isThisPlaylist) {
					playlist = newPlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(newPlaylist);
					}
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

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the bound flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		// Selects and preloads the cache files, then starts a CacheSyncTask that matches cache
		// records to the playlist; every connection starts a new task.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// We've bound to the service, cast the IBinder and get the service instance
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			// These calls assume a non-null service.
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.preloadFile("Radio91749_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Radio91749.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			loadingTrackInfoTask = null;
		}
	};

	/**
	 * Each tick switches the time view between visible and invisible, so a paused track shows a
	 * blinking clock; BlinkTimer sets the pace.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView == null) {
				return;
			}
			if (blinkVisible) {
				currentTimeView.setVisibility(View.VISIBLE);
			}
			else {
				currentTimeView.setVisibility(View.INVISIBLE);
			}
			blinkVisible = !blinkVisible;

		}
	});

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
	 * state name and current index when there is a playlist. commit writes synchronously.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int scrollIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (scrollIndex == RecyclerView.NO_POSITION) {
				scrollIndex = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt(PREFS_LIST_INDEX, scrollIndex);
					if (playlist != null) {
						editor.putString(PREFS_LAST_PLAYER_STATE,
								playlist.state.name());
						int currentTrack = playlist.getCurrentIndex();
						editor.putInt(PREFS_LAST_TRACK, currentTrack);
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * A preferences file separate from getPreferences; it holds PLAYLIST_MODE and REPEAT_MODE.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.mivorio.dev396765.app388447.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Always yields radio_event.
	 */
	private static String getAnalyticsEvent() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * The saved mode wins; without one, the playlist's mode is used, then the service's, then
	 * SEQUENTIAL. valueOf throws if the saved string names no constant.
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
			}
			else if (audioService != null) {
			    mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Returns OFF when nothing was saved; valueOf throws for an unknown name.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences prefs = getAudioPreferences();
		String name = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
		return name != null ? Playlist.RepeatMode.valueOf(name) : Playlist.RepeatMode.OFF;
	}

	/**
	 * Applies the mode to this playlist and to the service's list, which may be the same object,
	 * saves it, and shows a toast only for a non-empty message.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode newShuffleMode, String confirmMessage) {
		if (playlist != null) {
			playlist.shuffleMode = newShuffleMode;
		}
		Playlist sourcePlaylist = null;
		if (audioService != null) {
			sourcePlaylist = audioService.getPlaylist();
		}
		if (sourcePlaylist != null) {
			sourcePlaylist.shuffleMode = newShuffleMode;
		}
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				String shuffleValue = newShuffleMode.name();
				editor.putString("PLAYLIST_MODE", shuffleValue);
				editor.commit();
			}
		}
		if (confirmMessage != null && confirmMessage.length() > 0) {
			showToast(confirmMessage);
		}
	}

    /**
     * Repeat goes to the service through its own setter rather than its list field; the local
     * playlist is updated and REPEAT_MODE is saved.
     */
    private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String confirmMessage) {
	    if (audioService != null) {
	        audioService.setRepeatMode(newRepeatMode);
	    }
	    if (playlist != null) {
	        playlist.repeatMode = newRepeatMode;
	    }
	    SharedPreferences preferences = getAudioPreferences();
	    if (preferences != null) {
	        SharedPreferences.Editor editor = preferences.edit();
	        if (editor != null) {
	            String repeatValue = newRepeatMode.name();
	            editor.putString("REPEAT_MODE", repeatValue);
	            editor.commit();
	        }
	    }
	    if (confirmMessage != null && confirmMessage.length() > 0) {
	        showToast(confirmMessage);
	    }
	}

	/**
	 * One Toast is reused, so a quick change of mode replaces the message shown instead of queuing
	 * another toast.
	 */
	private void showToast(String message) {
		if (message == null || message.length() <= 0) {
			return;
		}
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}

	/**
	 * {@inheritDoc}
	 */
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
		return getString(R.string.Radio91749_activity_title);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String[] getParentClassNamesArray() {
		String[] parents = getResources().getStringArray(R.array.activity_000_classes);
		return parents;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Hands the manager a list built without the resource arrays through setCurrentPlaylist, then
	 * sends the array ids and the file name so the manager fills the list, saves it and broadcasts
	 * the result. The spinner starts now, and PLAYLIST_EXPANDED or ERROR_EXPANDING stops it.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent(
				"com.mivorio.dev396765.app388447.Radio91749.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Radio91749_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Radio91749/radio_playlist_23";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = this.getClass().getName();
		Playlist playlistToExpand = expander.build();
		Radio91749_PlaylistManager.setCurrentPlaylist(playlistToExpand);
		expandIntent.putExtra(
				"com.mivorio.dev396765.app388447.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio91749_track_files);
		expandIntent.putExtra(
				"com.mivorio.dev396765.app388447.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio91749_track_titles);
		expandIntent.putExtra(
				"com.mivorio.dev396765.app388447.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio91749_track_descriptions);
		expandIntent.putExtra(
				"com.mivorio.dev396765.app388447.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio91749_track_types);
		expandIntent.putExtra(
				"com.mivorio.dev396765.app388447.PlaylistManager.extra.FILENAME",
				"Radio91749_playlist.json");
		expandIntent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		startRefreshProgress();
	}

	/**
	 * Asks the manager to load Radio91749_playlist.json with maxAge as the age limit; the answer
	 * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAge) {
		Intent expandIntent = new Intent(
				"com.mivorio.dev396765.app388447.Radio91749.PlaylistManager.action.LOAD",
				null,
				this,
				Radio91749_PlaylistManager.class);
		expandIntent.putExtra(
				"com.mivorio.dev396765.app388447.PlaylistManager.extra.FILENAME",
				"Radio91749_playlist.json");
		expandIntent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(expandIntent);
	}

	/**
	 * Carries the playing position onto a freshly loaded list before handing the list to the
	 * service. A service on an unrelated playlist is left untouched.
	 */
	private void applyPlaylist(Playlist loadedPlaylist) {
		if (audioService == null || loadedPlaylist == null) {
			return;
		}
		Playlist sourcePlaylist = audioService.getPlaylist();
		if (sourcePlaylist != null) {
			Playlist.prepare();
			if (!sourcePlaylist.isSameObject(this.playlist)) {
				if (!sourcePlaylist.isSamePlaylist(loadedPlaylist)) {
					return;
				}
				int trackIndex = sourcePlaylist.getCurrentIndex();
				// When the service list's index is -1, or its item there is not the player's
				// current item, the position is looked up in the new list by item and then by URI.
				// Example: if the player's item sits at 5 in the new list, the new list becomes
				// current at 5.
				if (trackIndex == -1 || !AudioItem.areSame(sourcePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
					AudioItem playerTrack = audioService.getCurrentItem();
					if (playerTrack != null) {
						trackIndex = loadedPlaylist.indexOf(playerTrack);
						if (trackIndex == -1) {
							trackIndex = loadedPlaylist.indexOfUri(playerTrack.uri);
						}
					}
					else {
						trackIndex = -1;
					}
				}
				if (loadedPlaylist.isValidIndex(trackIndex)) {
					loadedPlaylist.setCurrentIndex(trackIndex);
				}
			}
			// The loaded list also takes the player's current state.
			loadedPlaylist.state = audioService.getState();
		}
		audioService.setPlaylist(loadedPlaylist);
		audioService.playerType = 3;
	}

	/**
	 * Hands this playlist to the manager and asks it to write Radio91749_playlist.json; the
	 * manager reports back with PLAYLIST_SAVED.
	 */
	private void savePlaylist() {
		Intent expandIntent = new Intent(
				"com.mivorio.dev396765.app388447.Radio91749.PlaylistManager.action.SAVE",
				null,
				this,
				Radio91749_PlaylistManager.class);
		expandIntent.putExtra(
				"com.mivorio.dev396765.app388447.PlaylistManager.extra.FILENAME",
				"Radio91749_playlist.json");
		Radio91749_PlaylistManager.setCurrentPlaylist(playlist);
		startService(expandIntent);
	}

	/**
	 * Creates the adapter on first use and otherwise swaps its playlist, then restores the scroll
	 * position and runs any pending auto-play.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null) {
			adapter = new TrackListAdapter(this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_radio91749);
			recyclerView.setAdapter(adapter);
		}
		else {
			TrackListAdapter ownAdapter = (TrackListAdapter) adapter;
			if (ownAdapter != null) {
				ownAdapter.setPlaylist(playlist);
			}
		}
		restoreListScroll();
		// Start any auto-play that was waiting for the playlist to be refreshed.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				Playlist sourcePlaylist = audioService.getPlaylist();
				boolean isSourcePlaylist = playlist.isSamePlaylist(sourcePlaylist);

				if (audioService.isStopped()) {
					playTrack(autoPlayTrack);
				}
				else if (audioService.isPaused() && !isSourcePlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else {
				if (!autoPlayFirst) {
					return;
				}
				Playlist sourcePlaylist = audioService.getPlaylist();
				boolean isSourcePlaylist = playlist.isSamePlaylist(sourcePlaylist);

				if (audioService.isStopped()) {
					playTrack(0);
				}
				else if (audioService.isPaused() && !isSourcePlaylist) {
					playTrack(0);
				}
			}
			autoPlayFirst = false;
		}
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the row is valid, the
	 * item is not a live stream, and for ringtones that a phone radio exists; each failure shows a
	 * toast and stops. Otherwise SetRingtoneService receives the item, the playlist folder and the
	 * kind.
	 */
	private void setRingtone(final int selectedItemIndex, final int type) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem playlistItem = null;
		if (playlist.isValidIndex(selectedItemIndex)) {
			playlistItem = playlist.getItem(selectedItemIndex);
		}
		if (playlistItem == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if (playlistItem.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
			return;
		}
		if (!hasTelephony() && type == TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		final String rootDir = playlist.folder;

		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.mivorio.dev396765.app388447.SetRingtoneService.AUDIO_ITEM", playlistItem);
		intent.putExtra("com.mivorio.dev396765.app388447.SetRingtoneService.AUDIO_FOLDER", rootDir);
		intent.putExtra("com.mivorio.dev396765.app388447.SetRingtoneService.RINGTONE_TYPE", type);
		startService(intent);
	}

	/**
	 * Records the request, then requires WRITE_EXTERNAL_STORAGE. When it is missing, a rationale
	 * dialog appears if the system suggests one, or the permission is requested directly, and
	 * onRequestPermissionsResult finishes the flow. When it is granted, the code maps to its kind,
	 * the sound is set and the pending values are cleared.
	 */
	private void setRingtoneWithPermission(int requestCode, int position) {
		pendingPermissionRequest = requestCode;
		pendingPermissionIndex = position;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String confirmMessage = getString(R.string.file_save_permission_request);
				showConfirmDialog(confirmMessage, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio91749.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingPermissionRequest);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequest = -1;
								pendingPermissionIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionIndex = -1;
					}
				});
			}
			else {
				ActivityCompat.requestPermissions(Radio91749.this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
		}
		else {
			int type = -1;
			switch (requestCode) {
				case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
					type = TYPE_RINGTONE;
					break;
				case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
					type = TYPE_NOTIFICATION;
					break;
				case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
					type = TYPE_ALARM;
					break;
			}
			if (type != -1) {
				setRingtone(position, type);
			}
			pendingPermissionRequest = -1;
			pendingPermissionIndex = -1;
		}
	}

	private void showConfirmDialog(String confirmMessage, DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
		.setMessage(confirmMessage)
		.setPositiveButton(android.R.string.ok, listener)
		.setNegativeButton(android.R.string.cancel, listener)
		.setOnCancelListener(cancelListener)
		.create()
		.show();
	}

	/**
	 * Settings.System.canWrite applies from API 23 onward; earlier versions always get true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Confirms with the user, then opens the system write-settings screen for this package under
	 * REQUEST_CODE_WRITE_SETTINGS. The negative button, cancel and any other button drop the
	 * pending request.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int position) {
		pendingPermissionRequest = requestCode;
		pendingPermissionIndex = position;
		String confirmMessage = getString(R.string.write_settings_permission_request);
		showConfirmDialog(confirmMessage, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = null;
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev396765.app388447"));
						startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionRequest = -1;
						pendingPermissionIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingPermissionIndex = -1;
			}
		});
	}

	/**
	 * Moves the playlist's index first, then plays only when the adapter returns an item at that
	 * index and the service reference exists. Clearing titleView makes updateNowPlaying write the
	 * title again, and when the service is not bound the play intent itself is used to bind.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
		AudioItem track = null;
		if (adapter != null) {
			track = (AudioItem) adapter.getItem(trackIndex);
		}
		if (track != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev396765.app388447.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			titleView = null;
			if (!serviceBound) {
				bindPending = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updateNowPlaying();
			}
		}
	}

	/**
	 * Scrolls to the saved row, or to row 0 when none was saved.
	 */
	private void restoreListScroll() {
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int scrollIndex = preferences.getInt(PREFS_LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(scrollIndex);
			}
		}
	}

	/**
	 * Maps a TYPE_ value to its display name for the toasts; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		int nameResId = -1;
		switch (type) {
			case TYPE_ALARM:
				nameResId = R.string.alarm_sound;
				break;
			case TYPE_NOTIFICATION:
				nameResId = R.string.notification_sound;
				break;
			case TYPE_RINGTONE:
				nameResId = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(nameResId);
	}

	/**
	 * A missing TelephonyManager counts as having telephony; otherwise any phone type except NONE
	 * counts.
	 */
	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (manager == null) {
			return true;
		}
		int phoneType = manager.getPhoneType();
		return phoneType != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * False without a bound cache service or a file name; otherwise it checks the file at the path
	 * the service reports.
	 */
	private boolean cachedFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise it sets
	 * startProgressWhenReady so onCreateOptionsMenu starts the spinner later.
	 */
	private void startRefreshProgress() {
		boolean enable = false;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
		else {
			enable = true;
		}
		startProgressWhenReady = enable;
	}

	private void stopRefreshProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * False for a null URI or for the URI stored in lastBadHtml; true for anything else.
	 */
	private boolean isNewTrackInfoHtml(String inputUri) {
		if (inputUri == null || inputUri.equals(lastBadHtml)) {
			return false;
		}
		return true;
	}

	/**
	 * Fills the dialog fields from an item and its stream info. Without info, or with the shared
	 * empty instance, only the item title shows and the stream section is blank. Otherwise a
	 * non-empty song title goes under the item title after a blank line, and the stream section
	 * lists status, listeners, peak, maximum and bitrate, one per line. Artist, album and year are
	 * always cleared.
	 */
	private static void fillTrackInfo(Radio91749 context, AudioItem item, TrackInfo info) {
		if (info == null || info == TrackInfo.empty()) {
			context.trackInfoTitle = item.title;
			context.trackInfoShoutcast = "";
		}
		else {
			String newLine = System.getProperty("line.separator");
			String infoTitle = info.getSongTitle();
			if (infoTitle.length() > 0) {
				context.trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
			}
			else {
				context.trackInfoTitle = item.title;
			}
			String statusText;
			// A status of 0 is shown as offline, and any other value as online.
			if (info.status != 0) {
				statusText = context.getString(R.string.metadata_status_online);
			}
			else {
				statusText = context.getString(R.string.metadata_status_offline);
			}
			StringBuilder sb = new StringBuilder();
			String listenersStr = context.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
			String peakStr = context.getString(R.string.metadata_peak_listeners, info.peakListeners);
			String maxStr = context.getString(R.string.metadata_max_listeners, info.maxListeners);
			String bitrateStr = context.getString(R.string.metadata_bitrate, info.bitrate);
			sb.append(statusText)
			.append(newLine)
			.append(listenersStr)
			.append(newLine)
			.append(peakStr)
			.append(newLine)
			.append(maxStr)
			.append(newLine)
			.append(bitrateStr);
			String shoutcastInfoText = sb.toString();
			context.trackInfoShoutcast = shoutcastInfoText;
		}
		context.trackInfoArtist = "";
		context.trackInfoAlbum = "";
		context.trackInfoYear = "";
		context.trackInfoDescription = item.description;
	}

	/**
	 * Clears the fetch state at once. Then, on the handler, it removes the progress dialog, fills
	 * the fields, scrolls to the top and shows the info dialog; the analytics label depends on
	 * whether the URI matches lastBadHtml.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo info) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler == null) {
			return;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				removeDialog(DIALOG_GETTING_TRACK_INFO);
				fillTrackInfo(Radio91749.this, item, info);
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(DIALOG_TRACK_INFO);
				String label = isNewTrackInfoHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html";
				Analytics.logEvent("Radio", "Show Track Info", label);
			}
		});
	}

	/**
	 * Walks the playlist in the background and matches each item's cache record against the files
	 * on disk and what the player is doing. It returns whether anything changed, so onPostExecute
	 * can redraw the list.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio91749 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				boolean downloadAllowed = NetworkState.isConnected();
				if (activity.audioService != null) {
					boolean isThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem playerTrack = isThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem playlistItem = activity.playlist.getItem(index);
						if (playlistItem != null) {
							String uri = playlistItem.uri;
							boolean isPlayerTrack = playlistItem.isSameItem(playerTrack);
							// For complete records: a flagged item whose file is gone loses its
							// flag, and an unflagged DOWNLOADED item gains the flag when its file
							// exists, or returns to NONE when it does not.
							if (activity.audioCacheService.isComplete(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.pinned) {
									if (!activity.cachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (activity.cachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(uri, true);
									}
									else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								// Uses the state read before the updates above. QUEUED items
								// download while connected, and a PLAYING or STREAMING record
								// becomes STOPPED unless it is the player's current track on this
								// list.
								CacheItem.CacheState status = cacheItem.state;
								if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
									if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
										activity.audioCacheService.download(playlistItem.uri);
									}
								}
								else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
										&& (!isThisPlaylist || !isPlayerTrack)) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The player's own track then gets STREAMING, PLAYING or PAUSED from
							// the service; any other player state leaves it as it is.
							if (isThisPlaylist && isPlayerTrack) {
								CacheItem.CacheState newStatus;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newStatus = CacheItem.CacheState.STREAMING;
									}
									else {
										newStatus = CacheItem.CacheState.PLAYING;
									}
								}
								else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									newStatus = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setItemStatus(uri, newStatus);
								changed = true;
							}
						}
					}
				}
				else {
					// Without a bound player, only the file checks run, and no state follows
					// playback.
					int count = activity.playlist.size();
					changed = false;
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem playlistItem = activity.playlist.getItem(index);
						if (playlistItem != null) {
							String uri = playlistItem.uri;
							if (activity.audioCacheService.isComplete(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.pinned) {
									if (activity.cachedFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setItemFlag(uri, false);
								}
								else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (activity.cachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(uri, true);
									}
									else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Redraws the list only when the task was not cancelled and reported a change.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

}
