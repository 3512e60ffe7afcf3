/*
 * An Android activity that lists the tracks of one radio playlist and drives playback through a
 * bound AudioService, with download and cache actions going through a bound AudioCacheService. The
 * playlist is either built directly from resource arrays or loaded and expanded by
 * Radio164200_PlaylistManager, which reports back through local broadcasts that
 * PlaylistManagerReceiver handles. Service connections, receivers and the cache reconciliation
 * task are set up in onStart and torn down in onStop, so every callback must tolerate the services
 * being unbound. Track-info dialogs, context-menu actions, the ringtone permission chain and the
 * player controls all share mutable fields on the activity, and these are read and written only on
 * the main thread apart from CacheUpdateTask.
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
 * Acts as the click listener for the player buttons and as the track-click and context-menu
 * listener that TrackListAdapter calls back into.
 */
public class Radio164200 extends MivorioActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.ContextMenuListener {
	/**
	 * REQUEST_RINGTONE, REQUEST_NOTIFICATION_SOUND and REQUEST_ALARM_SOUND serve as runtime
	 * permission request codes and as the values kept in pendingType, so they must stay distinct
	 * from REQUEST_WRITE_SETTINGS, which is the startActivityForResult code for the system
	 * write-settings screen.
	 */
	private static final int REQUEST_RINGTONE = 1;
	private static final int REQUEST_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_ALARM_SOUND = 3;
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog;
	 * showDialog with one of these ids runs both steps.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Context-menu group ids: onCreateTrackContextMenu puts the action in the group id and the
	 * track index in the item id, and onContextItemSelected decodes them the same way, so a new
	 * action needs a group id that no other entry here uses.
	 */
	private static final int MENU_SET_RINGTONE = 1;
	private static final int MENU_SET_NOTIFICATION = 2;
	private static final int MENU_SET_ALARM = 3;
	private static final int MENU_SHARE = 4;
	private static final int MENU_TRACK_INFO = 6;
	private static final int MENU_PLAY_IMMEDIATE = 11;
	private static final int MENU_PHONE_DOWNLOAD = 12;
	private static final int MENU_PHONE_CANCEL_DOWNLOAD = 13;
	private static final int MENU_PHONE_PLAY_FULL = 14;
	private static final int MENU_PHONE_PLAY_SNIPPET = 15;
	private static final int MENU_TAB_TOGGLE_PAUSE = 16;
	private static final int MENU_TAB_STOP = 17;
	private static final int MENU_TAB_REMOVE_FROM_CACHE = 18;
	private static final int MENU_TAB_DELETE_FROM_CACHE = 19;

	/**
	 * Playlist shown in the list; replaced when the playlist manager reports a load or expansion,
	 * or by the service's own instance when the service already holds the same playlist.
	 */
	private Playlist playlist;

	/**
	 * Stays -1 until onCreate resolves it; used to name the station in share text.
	 */
	int stationId = -1;

	protected RecyclerView recyclerView;  // List view
	protected LinearLayoutManager layoutManager;
	private Toast toast = null;
	private int toolbarColor;
	/**
	 * Accent colour for the player controls; applyToolbarColor overwrites it, and keeps this
	 * starting value only when no toolbar theme resolves.
	 */
	private int accentColor = 0xdfffffff;
	private int accentColorDark = 0xdfffffff;
	/**
	 * Set while a bind request is outstanding so onStart doesn't bind a second time before
	 * onServiceConnected runs.
	 */
	private boolean bindPending = false;
	/**
	 * These flags decide which entries onCreateTrackContextMenu adds and are checked again in
	 * onContextItemSelected before acting.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	/**
	 * Decides in onCreateOptionsMenu whether the share item stays in the toolbar or is removed.
	 */
	private boolean shareMenuVisible = true;
	/**
	 * True when the playlist is built by the playlist manager from resource arrays rather than
	 * directly; saved in instance state and read in onRestart and onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * Track whose info is being fetched; saved under "GettingTrackInfo" so that after recreation
	 * the progress dialog's prepare step finds the item and starts the fetch again.
	 */
	AudioItem pendingItem;

	private AudioCacheService cacheService;
	private boolean cacheBound;
	private TrackInfoTask cacheHelper;
	private AudioService playerService;
	private boolean serviceBound = false;
	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerMode playerMode = PlayerMode.STREAM;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	// Handler for sending messages to the main thread from other threads.
	private final Handler handler = new Handler();
	// Display rotation when the activity was created.
	private int displayRotation = -1;
	// Ringtone request and track waiting for a permission.
	private int pendingType = -1;
	/**
	 * Both pending values go back to -1 after every grant, denial or cancel, so a stale index
	 * cannot be applied to a later request.
	 */
	private int pendingTrackIndex = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none, and it is
	 * consumed once by refreshList or the player connection.
	 */
	private int autoPlayTrack = -1;
	/**
	 * When true, refreshList or the player connection starts track 0; onCreate always clears it.
	 */
	private boolean autoPlayPending;
	boolean showingTrackInfo;
	/**
	 * Set when the refresh spinner was asked for before the options menu existed, so
	 * onCreateOptionsMenu can expand the item once it is created.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the toolbar keeps a refresh item; true only for playlists the manager expands.
	 */
	private boolean needRefreshAction;
	/**
	 * Set when a configuration-change instance is retained and cleared again in onPause.
	 */
	private boolean retainedInstance;
	/**
	 * Vertical scroll offset of the track-info dialog, captured on save and reapplied after the
	 * dialog's layout pass.
	 */
	int trackInfoScrollY;
	/**
	 * Content view of the track-info dialog, created once in onCreateDialog and reused by
	 * onPrepareDialog and onSaveInstanceState.
	 */
	private View trackInfoView;
	/**
	 * These strings make up the track-info dialog; a null or empty value hides that row's heading,
	 * line and text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Background pass started when the cache service connects; cancelled in onStop.
	 */
	private CacheUpdateTask cacheTask;
	private LocalBroadcastManager broadcastManager;
	private MenuItem refreshItem;
	/**
	 * Fetch running for the progress dialog; cancelled when that dialog is cancelled or the
	 * activity is destroyed.
	 */
	TrackInfoLoader trackInfoTask;
	/**
	 * URI whose status page was recorded as unusable; isNewHtml returns false for it, so that live
	 * stream is shown without a remote fetch. volatile makes a write from any thread visible to
	 * the main-thread reads.
	 */
	volatile String lastBadHtml;
	private static boolean enabled = true;


	// Overrides

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio164200_activity_title);
	}
	/**
	 * One checker shared by all instances of this activity.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();


	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Loads the banner into the same container that onCreate fills.
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}


	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * True only when the player service is bound, a playlist exists and the service holds the same
	 * playlist; most UI updates and broadcasts are ignored when this is false.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return playerService != null && playlist != null && playlist.isSamePlaylist(playerService.getPlaylist());
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Builds the toolbar menu from the flags restored in onCreate: share is pinned as an action or
	 * removed, and refresh is kept only when needRefreshAction is set.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareMenuVisible) {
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
		// refreshItem is captured here because showRefreshItem and hideRefreshItem can run before
		// the menu exists; a spinner requested earlier is expanded now.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				showRefreshItem();
		} else {
			// Clearing refreshItem makes later showRefreshItem calls record the request in
			// startProgressWhenReady instead of touching a removed item.
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Initialize the Toolbar.
		setToolbarTitle(R.string.Radio164200_activity_title);
		// Inflate the audio controls if needed.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(-1);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// The buttons may live in the inflated controls, so they are looked up after inflation; a
		// button missing from the layout is skipped.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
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
		// The recycler view must be in audio_main, as it is used without a null check here and in
		// several handlers.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved only on first creation, since the field starts at -1.
		if (stationId == -1) {
			stationId = StationNameResolver.getStationIndex(this);
		}

		// True while track info is shown or still being fetched.
		boolean trackInfoActive;
		// Restores the dialog and toolbar state written by onSaveInstanceState; a pending fetch
		// counts as active track info even if no dialog was showing.
		if (savedState != null) {
			trackInfoActive = savedState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoActive;
			lastBadHtml = savedState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				trackInfoActive = true;
			}
			trackInfoTitle = savedState.getString("TrackInfoTitle");
			trackInfoAlbum = savedState.getString("TrackInfoAlbum");
			trackInfoArtist = savedState.getString("TrackInfoArtist");
			trackInfoYear = savedState.getString("TrackInfoYear");
			trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedState.getString("TrackInfoDescription");
			trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
			// The status text is pushed back into the title view so the controls show the last
			// message straight after rotation.
			statusText = savedState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoActive = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			// Auto-play is requested by the launching intent; -1 when the extra is absent.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// Restore the playlist from the file system
		// unless the playlist manager is in the process of loading
		// (in which case it will broadcast the status when it's done)
		// or the expander is in the process of expanding (to avoid
		// a collision).
		if (!Radio164200_PlaylistManager.isLoadingOrExpanding(this)) {
			// An expandable playlist goes through the playlist manager, whose result arrives later
			// as a broadcast rather than being set here.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio164200_track_types, R.array.Radio164200_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The saved playlist may be up to 86400000 ms (24 h) old on a plain start; with
				// track info active or pending, 0 is passed instead.
				long maxAge = !showingTrackInfo && !trackInfoActive
						? 86400000L : 0L;
				loadPlaylist(maxAge);
			} else {
				// Build the playlist directly from the track resources.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Radio164200/radio_playlist_24";
				Playlist.PlaylistExpander withTracks = expander
						.withResources(this,
								R.array.Radio164200_track_files,
								R.array.Radio164200_track_titles,
								R.array.Radio164200_track_descriptions,
								R.array.Radio164200_track_types);
				withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
				withTracks.shuffleMode = getShuffleMode();
				withTracks.repeatMode = Playlist.RepeatMode.OFF;
				// The id is the class name, as in expandPlaylist, so both paths give playlists
				// with the same id.
				withTracks.id = getClass().getName();
				playlist = withTracks.build();
				refreshList();
			}
		} else {
			// While the manager is busy only a fresh start recomputes the flags; after recreation
			// the restored values are kept.
			if (savedState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio164200_track_types, R.array.Radio164200_track_files);
				needRefreshAction = playlistExpandable;
			}
			// If an expansion is already running, the spinner is shown now or queued until the
			// menu exists.
			if (Radio164200_PlaylistManager.isExpanding(this)) {
				showRefreshItem();
			}
		}

		// For devices with hardware volume keys
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// Rotation at creation time is recorded once.
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 asks applyToolbarColor to take the primary colour of the toolbar theme.
		applyToolbarColor(-1);
	}

	/**
	 * -1 for the toolbar swatch means no colour was found, so the controls keep their background;
	 * the accent swatch is always passed on.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarSwatchColor, int swatchColor) {
		if (toolbarSwatchColor != -1) {
			this.toolbarColor = toolbarSwatchColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(this.toolbarColor);
		}
		applyToolbarColor(swatchColor);
	}

	/**
	 * Picks the accent colour (theme primary for -1, otherwise the given colour), derives the dark
	 * variant from the theme's secondary colour, then tints the play, pause and stop icons and the
	 * title and time text.
	 */
	private void applyToolbarColor(int accentColor) {
		if (accentColor == -1) {
			int toolbarStyleId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarStyleId != 0) {
				int i = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarStyleId));
				this.accentColor = i;
				accentColor = i;
			}
		} else {
			this.accentColor = accentColor;
		}
		// The dark variant equals the accent unless a toolbar theme resolves to a secondary
		// colour.
		accentColorDark = this.accentColor;
		int toolbarStyleId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarStyleId != 0) {
			accentColorDark = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarStyleId), this.accentColor);
		}

		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(this.accentColor);
		}
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(this.accentColor);
		}
		ImageView stop = (ImageView) findViewById(R.id.stop);
		if (stop != null) {
			stop.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Managed dialogs: the framework caches each returned dialog per id and calls onPrepareDialog
	 * every time it is shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_TRACK_INFO: {
				/** Inflate this layout with the track details */
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Clearing the flag on OK and on cancel keeps the dialog from
								// being filled again and from saving its scroll position.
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
			}
			// Indeterminate spinner shown while track info is fetched; the fetch itself starts in
			// onPrepareDialog.
			case DIALOG_GETTING_TRACK_INFO: {
				// Indeterminate progress spinner.
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						// Cancelling stops the fetch and removes the dialog so it isn't restored
						// after recreation and a later request starts from a fresh dialog.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return dialog;
			}
			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * Fills the track-info dialog from the trackInfo fields, or starts the info fetch when the
	 * progress dialog is prepared.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO:
				// Each of the five optional rows below follows the same rule: a null or empty
				// value hides its heading, divider and text; otherwise the text is set and all
				// three are shown.
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						// A missing title is replaced by a placeholder string rather than hidden.
						String title = trackInfoTitle == null || trackInfoTitle.length() == 0 ? getString(R.string.track_has_no_title) : trackInfoTitle;
						titleText.setText(title);
					}
					View headingView = trackInfoView.findViewById(R.id.artist_heading);
					View lineView = trackInfoView.findViewById(R.id.artist_line);
					TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					} else {
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					} else {
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear == null || trackInfoYear.length() == 0) {
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					} else {
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					} else {
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					} else {
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							// scrollTo is posted so it runs after the dialog's layout; before
							// layout the scroll view has no content height and the offset would be
							// lost.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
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
			// Starts the fetch that fits the item: live streams use RemoteTrackInfoTask unless
			// their URI matches lastBadHtml, bundled assets use AssetInfoTask on an opened file
			// descriptor, and other items use HtmlFetchTask with the URI. The listener passed to
			// each task receives the result.
			case DIALOG_GETTING_TRACK_INFO:
				final AudioItem audioItem = pendingItem;
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						if (isNewHtml(audioItem.uri)) {
							pendingItem = audioItem;
							Downloader.DownloadListener listener = new Radio164200$15(this, audioItem);
							RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
							trackInfoTask = remoteTask;
							remoteTask.execute(new String[]{audioItem.uri});
						} else {
							// A stream already marked bad skips the network and goes straight to
							// the dialog with TrackInfo.empty(), which shows only the item's title
							// and description.
							showTrackInfo(audioItem, TrackInfo.empty());
						}
					} else {
						pendingItem = audioItem;
						MetadataCallback listener = new Radio164200$16(this, audioItem);
						if (audioItem.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(listener);
							trackInfoTask = assetTask;
							try {
								String assetUri = audioItem.uri;
								String folder = playlist != null ? playlist.folder : null;
								// The playlist folder is prefixed to the asset path, e.g. folder
								// "radio" and uri "a.mp3" open "radio/a.mp3"; a null or empty
								// folder leaves the uri as is.
								if (folder != null && !"".equals(folder)) {
									assetUri = folder + "/" + assetUri;
								}
								assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetUri)});
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								pendingItem = null;
								if (handler != null)
									handler.post(new Radio164200$17(this, audioItem));
							}
						} else {  // From file system
							HtmlFetchTask localTask = new HtmlFetchTask(listener);
							trackInfoTask = localTask;
							localTask.execute(new String[]{audioItem.uri});
						}
					}
				} else {
					// Without a pending item there is nothing to fetch; a runnable is posted and
					// the error is logged.
					if (handler != null)
						handler.post(new Radio164200$18(this));
					Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
				}
				break;
		}
	}

	// Set the ringtone at the specified index
	private void setRingtone(int index, int type) {
		if (!isStorageMounted()) {
			// type must be one of the three RingtoneManager types, since getRingtoneLabel throws
			// for anything else.
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(type)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem item = null;
		if (playlist.isValidIndex(index)) {
			item = playlist.getItem(index);
		}
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if (item.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneLabel(type)), Toast.LENGTH_LONG).show();
			return;
		}
		if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		// Pass the task off to a service so the activity can quit.
		Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
		ringtoneIntent.putExtra("com.mivorio.dev396765.app388447.SetRingtoneService.AUDIO_ITEM", item);
		ringtoneIntent.putExtra("com.mivorio.dev396765.app388447.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		ringtoneIntent.putExtra("com.mivorio.dev396765.app388447.SetRingtoneService.RINGTONE_TYPE", type);
		startService(ringtoneIntent);
	}

	/**
	 * Returns true when no TelephonyManager is available, so the ringtone option is withheld only
	 * on devices that report PHONE_TYPE_NONE.
	 */
	private boolean hasPhone() {
		TelephonyManager telMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private String getRingtoneLabel(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * Repeat items count as handled only when a playlist exists; shuffle items leave handled
	 * false, so the base class also sees them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		Playlist.RepeatMode repeatMode;
		Playlist.ShuffleMode shuffleMode;
		switch (item.getItemId()) {
			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				break;
			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			// Share text comes from the first source that gives one: the service's now-playing
			// text (skipped if empty or equal to the no_track string) plus the URI for web links,
			// then the playlist's current item, then the station name.
			case R.id.share: {
				String listening = "";
				if (playerService != null && playerService.hasCurrentTrack()) {
					String name = playerService.getNowPlayingText();
					if (name != null && name.length() > 0 && !name.equals(getString(R.string.no_track)))
						listening = getString(R.string.listening_to, name);
					AudioItem item2 = playerService.getCurrentItem();
					if (item2 != null && item2.isWebLink()) {
						if (listening.length() > 0) listening += " ";
						listening += item2.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					listening = buildListeningText(playlist.getCurrentItem());
				}
				if (listening.length() == 0) {
					String station = StationNameResolver.getStationName(this, stationId);
					listening = getString(R.string.listening_to, station);
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, listening);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.stop:
				if (playerService != null) {
					startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
				}
				handled = true;
				break;
			// Refresh saves the list position first, because the expansion replaces the playlist
			// and refreshList scrolls back to the saved index.
			case R.id.refresh:
				saveScroll();
				expandPlaylist();
				eventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Refresh", "Radio164200");
				Analytics.logEvent("Radio", "Refresh", null);
				handled = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			default:
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Applies the mode to the activity's playlist and to the service's playlist (which may be a
	 * different object), then persists it by enum name under "PLAYLIST_MODE"; a toast appears only
	 * for non-empty text.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist pl = playerService != null ? playerService.getPlaylist() : null;
		if (pl != null) {
			pl.shuffleMode = shuffleMode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * The service takes the mode through setRepeatMode, the activity's playlist is updated
	 * directly, and the name is stored under "REPEAT_MODE", which getSavedRepeatMode reads back.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		if (playerService != null) {
			playerService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		saveScroll();
		retainedInstance = false;
	}

	/**
	 * Stores the first fully visible row (0 when none is fully visible or the list is empty) in
	 * this activity's own preferences, together with the playlist's state and current index.
	 */
	private void saveScroll() {
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION)
				position = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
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
	 * The dialog's live scroll offset is read only while it is showing; otherwise the last stored
	 * value is written.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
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
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * The item id carries the track index and the group id carries the action, as set up in
	 * onCreateTrackContextMenu; -1 is not a track and goes to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int index = item.getItemId();
		if (index == -1) return super.onContextItemSelected(item);
		int groupId = item.getGroupId();
		// Info is fetched through the progress dialog, whose prepare step reads pendingItem, so
		// pendingItem must be set before showDialog.
		if (groupId == MENU_TRACK_INFO) {
			if (playlist != null) {
				AudioItem infoItem = playlist.getItem(index);
				if (infoItem != null) {
					pendingItem = infoItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;
		}
		switch (groupId) {
			case MENU_PHONE_PLAY_FULL:
			case MENU_PHONE_PLAY_SNIPPET:
				playTrack(index);
				eventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio164200");
				break;
			// Pause and stop act only when the chosen row is the service's current track in this
			// same playlist; other rows are ignored.
			case MENU_TAB_TOGGLE_PAUSE:
				if (playerService != null && playlist != null) {
					boolean matchingPlaylist = playlist.isSamePlaylist(playerService.getPlaylist());
					if (matchingPlaylist && playlist.isCurrentIndex(index)) {
						playerService.playerType = 3;
						playerService.setAutoPlay(false);
						Intent intent = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
						startService(intent);
					}
				}
				break;
			case MENU_TAB_STOP:
				if (playerService != null && playlist != null) {
					boolean matchingPlaylist = playlist.isSamePlaylist(playerService.getPlaylist());
					if (matchingPlaylist && playlist.isCurrentIndex(index)) {
						playerService.playerType = 3;
						playerService.setAutoPlay(false);
						Intent intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
						startService(intent);
					}
				}
				break;
			// The cache priority is dropped to 0 even if the track isn't playing; the list is
			// redrawn whenever playback was stopped or the cache was changed.
			case MENU_TAB_REMOVE_FROM_CACHE:
				if (playerService != null && playlist != null) {
					boolean matchingPlaylist = playlist.isSamePlaylist(playerService.getPlaylist());
					boolean playable = matchingPlaylist && playlist.isCurrentIndex(index);
					boolean stop = false;
					if (playable) {
						playerService.playerType = 3;
						playerService.setAutoPlay(false);
						playerService.stopPlayback();
						stop = true;
					}
					if (cacheService != null) {
						cacheService.setItemPriority(playlist.getUri(index), 0);
						stop = true;
					}
					if (stop) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			// On Android 6.0 and later the write-settings grant is obtained first;
			// requestWriteSettings comes back through onActivityResult to requestRingtone, which
			// then checks storage permission before setRingtone runs.
			case MENU_SET_RINGTONE:
				if (!ringtoneAllowed) {
					break;
				}
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M
						&& !canWriteSettings()) {
					requestWriteSettings(REQUEST_RINGTONE, index);
					break;
				}
				requestRingtone(REQUEST_RINGTONE, index);
				break;
			case MENU_SET_NOTIFICATION:
				if (!notificationAllowed) {
					break;
				}
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M
						&& !canWriteSettings()) {
					requestWriteSettings(REQUEST_NOTIFICATION_SOUND, index);
					break;
				}
				requestRingtone(REQUEST_NOTIFICATION_SOUND, index);
				break;
			case MENU_SET_ALARM:
				if (!alarmAllowed) {
					break;
				}
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M
						&& !canWriteSettings()) {
					requestWriteSettings(REQUEST_ALARM_SOUND, index);
					break;
				}
				requestRingtone(REQUEST_ALARM_SOUND, index);
				break;
			// Per-track share uses buildListeningText, falling back to the station name only if
			// that text is empty.
			case MENU_SHARE:
				if (!shareAllowed) {
					break;
				}

				Intent intent = null;
				if (playlist != null) {
					AudioItem shareItem = playlist.getItem(index);
					if (shareItem != null) {
						String listening = buildListeningText(shareItem);
						if (listening.length() == 0) {
							String station = StationNameResolver.getStationName(this, stationId);
							listening = getString(R.string.listening_to, station);
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, listening);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
				}
				break;
			// Only downloadable, non-live items qualify; the cache service downloads the track and
			// is given a PendingIntent that starts AudioService with this track index and playlist
			// id.
			case MENU_PLAY_IMMEDIATE:
				if (playlist != null) {
					AudioItem playItem = playlist.getItem(index);
					if (playItem != null && playItem.isDownloadable() && !playItem.type.isLiveStream()) {
						// Extras are ignored when Android matches PendingIntents and the flags are
						// 0, so two requests with the same code and action would share the earlier
						// one's extras; request codes therefore come from
						// RequestCodeGenerator.next().
						int pi = RequestCodeGenerator.next();
						Playlist pl = playlist;
						String title = playItem.title;
						Intent playIntent = new Intent("com.mivorio.dev396765.app388447.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev396765.app388447.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.mivorio.dev396765.app388447.extra.PLAYER_TYPE", 3);
						if (pl != null)
							playIntent.putExtra("com.mivorio.dev396765.app388447.extra.PLAYLIST_ID", pl.id);
						playIntent.putExtra("com.mivorio.dev396765.app388447.extra.PLAYLIST_MANAGER_PREFIX", Radio164200_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev396765.app388447.extra.TITLE", title);
						}

						// A second PendingIntent that loads the saved playlist JSON travels inside
						// the play intent under PLAYLIST_LOAD_INTENT.
						Intent loadIntent = Radio164200_PlaylistManager.createLoadIntent(this, "Radio164200_playlist.json");
						int lpi = RequestCodeGenerator.next();
						PendingIntent loadPending = PendingIntent.getService(this, lpi, loadIntent, 0);
						playIntent.putExtra("com.mivorio.dev396765.app388447.extra.PLAYLIST_LOAD_INTENT", loadPending);

						PendingIntent pendingIntent = PendingIntent.getService(this, pi, playIntent, 0);
						if (pendingIntent != null) {
							// With the cache service bound the download starts directly; otherwise
							// the same request is sent as a DOWNLOAD intent with AUTOPLAY set.
							if (cacheService != null) {
								cacheService.startDownload(playItem.uri, false, true, pendingIntent);
							} else {
								Intent cacheIntent = new Intent("com.mivorio.dev396765.app388447.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev396765.app388447.extra.FROM_URI", playItem.uri);
								cacheIntent.putExtra("com.mivorio.dev396765.app388447.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.mivorio.dev396765.app388447.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(cacheIntent);
							}
							eventName();
							getActivityTitleForAnalytics();
							Analytics.logEvent("Radio", "Play", "Radio164200");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Same bound-or-intent pattern as above, but with AUTOPLAY false and no play intent.
			case MENU_PHONE_DOWNLOAD:
				if (playlist != null) {
					AudioItem downloadItem = playlist.getItem(index);
					if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(downloadItem.uri);
						} else {
							Intent cacheIntent = new Intent("com.mivorio.dev396765.app388447.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev396765.app388447.extra.FROM_URI", downloadItem.uri);
							cacheIntent.putExtra("com.mivorio.dev396765.app388447.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
					}
				}
				break;
			// Cancelling needs the bound service; when it is unbound nothing happens.
			case MENU_PHONE_CANCEL_DOWNLOAD:
				if (playlist != null && cacheService != null) {
					AudioItem cancelItem = playlist.getItem(index);
					if (cancelItem != null)
						cacheService.cancelDownload(cancelItem.uri);
				}
				break;
			case MENU_TAB_DELETE_FROM_CACHE:
				if (playlist != null) {
					AudioItem removeItem = playlist.getItem(index);
					if (removeItem != null) {
						if (cacheService != null)
							cacheService.deleteCached(removeItem.uri);
						else {
							Intent cacheIntent = new Intent("com.mivorio.dev396765.app388447.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev396765.app388447.extra.FROM_URI", removeItem.uri);
							startService(cacheIntent);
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
	 * Formats the share line, e.g. title "Song", album "Live", year "1999" gives "Song (Live,
	 * 1999)", artist only gives "Song (Artist)", and no extras gives "Song"; web links get the URI
	 * appended. An item without a title uses its URI, and the result is wrapped in the
	 * listening_to string.
	 */
	private String buildListeningText(AudioItem item) {
		String listening = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					listening += title + " (";
					if (hasAlbum) {
						listening += album;
						if (hasArtist) {
							listening += ", " + artist;
						}
						if (hasYear) {
							listening += ", " + year;
						}
					} else if (hasArtist) {
						listening += artist;
						if (hasYear) {
							listening += ", " + year;
						}
					} else if (hasYear) {
						listening += year;
					}
					listening += ")";
				} else {
					listening = title;
				}
				if (item.isWebLink()) {
					if (listening.length() > 0) listening += " ";
					listening += item.uri;
				}

			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					listening = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, listening);
	}

	/**
	 * statusText is kept separately from the view so it can be saved in instance state and
	 * compared against no_track.
	 */
	private void setTrackTitle(String statusText) {
		this.statusText = statusText;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(statusText);
		}
	}

	private void setTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Called with a fetch result or directly with TrackInfo.empty(); clears the fetch state and
	 * posts the dialog work to the handler, which was created on the main thread with the
	 * activity.
	 */
	void showTrackInfo(final AudioItem audioItem, final TrackInfo result) {
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String shoutcast = "";
					// The empty result is compared by identity, so only the TrackInfo.empty()
					// instance counts as no data.
					if (result != null && result != TrackInfo.empty()) {
						String newLine = System.getProperty("line.separator");
						// A song title from the stream is placed two lines below the item title,
						// e.g. "Station" + blank line + "Current song".
						if (result.getSongTitle().length() == 0) {
							trackInfoTitle = audioItem.title;
						} else {
							trackInfoTitle = audioItem.title + newLine
									+ newLine + result.getSongTitle();
						}
						// Builds one line each for online status, current and unique listeners,
						// peak, maximum and bitrate.
						shoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
								+ newLine
								+ getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
								+ newLine
								+ getString(R.string.metadata_peak_listeners, result.peakListeners)
								+ newLine
								+ getString(R.string.metadata_max_listeners, result.maxListeners)
								+ newLine
								+ getString(R.string.metadata_bitrate, result.bitrate);
					} else {
						trackInfoTitle = audioItem.title;
					}
					trackInfoShoutcast = shoutcast;
					// Artist, album and year are cleared, so those rows stay hidden for info shown
					// this way.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					// The log records whether the stream URI still differs from lastBadHtml when
					// the dialog opens.
					String status = isNewHtml(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html";
					Analytics.logEvent("Radio", "Show Track Info", status);
				}
			});
		}
	}

	private boolean isNewHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * On return from the background an expandable playlist is refreshed based on the manager's
	 * stored status: EXPANDED triggers a new expansion and SAVED a load with a 24 h age limit.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.resume();
			// Look for a cached playlist that's not too old.
			PlaylistStatus status = Radio164200_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	/**
	 * Binds the player and cache services once per start and registers the three local receivers;
	 * onStop undoes each step.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerMode = PodcastPreferences.getPlayerMode(this);
		if (!serviceBound && !bindPending) {
			bindPending = true;
			Intent intent = new Intent("com.mivorio.dev396765.app388447.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev396765.app388447.extra.PLAYER_TYPE", 3);
			// The bind intent carries the START action and PLAYER_TYPE extra so the service can
			// see how it was bound.
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}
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
			IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app388447.Radio164200.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev396765.app388447.Radio164200.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev396765.app388447.Radio164200.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev396765.app388447.Radio164200.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev396765.app388447.Radio164200.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}
		updatePlayback();
	}

	/**
	 * Shared preference file for shuffle and repeat modes, separate from the per-activity
	 * preferences that hold the scroll position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev396765.app388447.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * valueOf throws IllegalArgumentException for an unknown name; stored names come from
	 * setRepeatMode's name() call, and a missing key gives OFF.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences prefs = getPrefs();
		String name = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
		return name != null ? Playlist.RepeatMode.valueOf(name) : Playlist.RepeatMode.OFF;
	}

	/**
	 * Stops blinking, saves the playlist unless the manager is already saving or expanding,
	 * cancels the cache pass, unbinds both services, unregisters the receivers and drops cached
	 * views so they are looked up again.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		if (playlistExpandable && !Radio164200_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistState();
		}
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
		// trackTitleView being null is what makes updatePlayback refresh the title on the next
		// start.
		trackTitleView = null;
		seekBar = null;
		hideRefreshItem();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingItem = null;

		playerService = null;
		super.onDestroy();
	}

	// Shows the playlist in the list and starts any pending auto-play.
	private void refreshList() {
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null) {
			TrackListAdapter adapter = new TrackListAdapter(
					this, // Context
					this, // OnItemClick
					this, // ContextMenu
					playlist, // AudioItems
					R.layout.audio_list_row_radio164200);
			recyclerView.setAdapter(adapter);
		} else {
			// Update the adapter with the playlist.
			TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		restoreScroll();

		if (playlist != null && playerService != null) {
			// autoPlayTrack is played only if the service is stopped or paused on a different
			// playlist; either way it is cleared, e.g. a service paused on this same playlist
			// keeps its position and the request is dropped.
			if (autoPlayTrack >= 0) {
				// Auto start only if nothing is playing or another playlist is paused.
				boolean matchingPlaylist = playlist.isSamePlaylist(playerService.getPlaylist());
				if (playerService.isStopped()
						|| (playerService.isPaused() && !matchingPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlayPending) {
					return;
				}
				boolean matchingPlaylist = playlist.isSamePlaylist(playerService.getPlaylist());
				if (playerService.isStopped()
						|| (playerService.isPaused() && !matchingPlaylist)) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * With no refresh item yet, the request is kept in startProgressWhenReady for
	 * onCreateOptionsMenu; otherwise the item's action view is expanded as the spinner.
	 */
	private void showRefreshItem() {
		startProgressWhenReady = refreshItem == null;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

	/**
	 * Clearing the flag also cancels a spinner that was queued before the menu existed.
	 */
	private void hideRefreshItem() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Sets the current index, hands the playlist to the service and sends a play request with the
	 * index; the item comes from the adapter, so nothing happens for an index the adapter doesn't
	 * hold.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (item != null && playerService != null) {
			playerService.setPlaylist(playlist);
			playerService.playerType = 3;
			playerService.setAutoPlay(false);
			Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
			intent.putExtra("com.mivorio.dev396765.app388447.extra.TRACK_INDEX", index);
			startService(intent);
			// Nulling the cached title view makes updatePlayback fetch the new now-playing text.
			trackTitleView = null;
			// If the service isn't bound yet, the play intent is also used to bind, and
			// updatePlayback waits for the connection callback.
			if (!serviceBound) {
				bindPending = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
				return;
			}
			updatePlayback();
		}
	}

	/**
	 * Updates the controls only for this playlist; the title is refreshed only when the title view
	 * isn't cached, and a position of -1 shows "0:00". Progress polling starts one second later
	 * while playing.
	 */
	private void updatePlayback() {
		if (playerService != null && isPlayingCurrentPlaylist()) {
			if (playerService.hasCurrentTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(playerService.getNowPlayingText());
				}
				int position = playerService.getPosition();
				setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				if (playerService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.postDelayed(progressRunnable, 1000L);
				}
			} else {
				setTimeText("0:00");
			}
			updateControls(playerService.isPlaying());
		}
	}

	/**
	 * Play and pause are shown opposite each other; pause appears only when playing this playlist.
	 */
	private void updateControls(boolean playing) {
		boolean playingCurrent = playing && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playingCurrent) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playingCurrent) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Stopping the blink forces the time text visible, since the timer may have left it invisible.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && timeCurrentView != null) {
			blinkTimer.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	// Updates the UI with information about the current stream
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (playerService != null) {
				if (seekBar != null) {
					int position = playerService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (playerService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				} else {
					int position = playerService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}
					if (playerService.isPlaying()) {
						timeCurrentView.postDelayed(progressRunnable, 1000L);
					}
				}
			}
		}
	};

	// Restores the saved scroll position.
	private void restoreScroll() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}

	/**
	 * Resolves the mode from saved preferences first, then the activity's playlist, then the
	 * service, and falls back to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
		if (savedMode != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (playerService != null) {
				shuffleMode = playerService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	// Asks the playlist manager to load the saved playlist if it is not older than maxAgeMillis.
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev396765.app388447.Radio164200.PlaylistManager.action.LOAD", null, this, Radio164200_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.FILENAME", "Radio164200_playlist.json");
		intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * The playlist is handed over through setCurrentPlaylist before the SAVE action is started for
	 * the same JSON file name.
	 */
	private void savePlaylistState() {
		Intent intent = new Intent("com.mivorio.dev396765.app388447.Radio164200.PlaylistManager.action.SAVE", null, this, Radio164200_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.FILENAME", "Radio164200_playlist.json");
		Radio164200_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Builds a trackless playlist with the name, modes and id and stores it as the manager's
	 * current playlist; the intent passes the resource array ids for the tracks and asks for a
	 * save after expanding.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev396765.app388447.Radio164200.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio164200_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Radio164200/radio_playlist_24";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio164200_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.FILES_RES_ID", R.array.Radio164200_track_files);
		intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio164200_track_titles);
		intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio164200_track_descriptions);
		intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio164200_track_types);
		intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.FILENAME", "Radio164200_playlist.json");
		intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner stays until an EXPANDED broadcast or an ERROR with status ERROR_EXPANDING
		// hides it.
		showRefreshItem();
	}

	// Applies a loaded playlist to the player service, keeping its current track.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (playerService != null && newPlaylist != null) {
			Playlist pl = playerService.getPlaylist();
			if (pl != null) {
				Playlist.prepare();
				// When the service already holds the activity's own object, no index carrying is
				// needed; only the playback state is copied.
				if (!pl.isSameObject((Object) playlist)) {
					if (!pl.isSamePlaylist(newPlaylist)) {
						return;
					}
					int currentIndex = pl.getCurrentIndex();
					// The service playlist's index is trusted only if it still points at the
					// service's current item; otherwise the item is looked up in the new playlist
					// by identity and then by URI, e.g. a current track at index 4 that moved to
					// index 2 ends up with index 2.
					if (currentIndex == -1 || !AudioItem.areSame(pl.getItem(currentIndex), playerService.getCurrentItem())) {
						AudioItem current = playerService.getCurrentItem();
						if (current != null) {
							currentIndex = newPlaylist.indexOf(current);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(current.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				newPlaylist.state = playerService.getState();
			}
			playerService.setPlaylist(newPlaylist);
			playerService.playerType = 3;
		}
	}

	/**
	 * One Toast is reused so quick repeated taps replace the text instead of queueing toasts.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private static String eventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Prev and next go to the service when it plays this playlist; otherwise they only move the
	 * playlist's cursor and redraw the list.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (playerService != null) {
					playerService.setPlaylist(playlist);
					playerService.playerType = 3;
					Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
					// Play starts at the playlist's current index, or 0 without a playlist.
					intent.putExtra("com.mivorio.dev396765.app388447.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev396765.app388447.extra.PLAYER_TYPE", 3);
					startService(intent);
					eventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio164200");
				}
			} else if (id == R.id.pause) {
				if (playerService != null) {
					startService(new Intent(playerService.getPauseAction(), null, this, playerService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (playerService != null) {
					startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
				}
			} else if (id == R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(playerService.getPreviousAction(), null, this, playerService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(playerService.getNextAction(), null, this, playerService.getClass()));
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycle around the repeat modes.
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

	@Override
	public void onTrackClick(int index) {
		// Negative indexes are ignored.
		if (index < 0) return;
		playTrack(index);
		eventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio164200");
	}

	/**
	 * The info entry is added only for a non-null item; the ringtone entry additionally needs a
	 * phone radio, matching the check in setRingtone.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasPhone()) {
				menu.add(MENU_SET_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(MENU_SET_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(MENU_SET_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(MENU_SHARE, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * On connection the service is read from the binder's weak reference; blinking resumes if this
	 * playlist is paused.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			playerService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updatePlayback();
			if (playerService != null && isPlayingCurrentPlaylist()
					&& playerService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			// Hand the playlist to the service, or adopt the service's
			// playlist if it is already playing this one.
			if (playlist != null && playerService != null) {
				Playlist pl = playerService.getPlaylist();
				// A non-empty service playlist that matches ours is adopted, so both sides share
				// one object; a null or empty service playlist receives ours; a different
				// non-empty one is left as it is.
				if (pl != null && pl.size() != 0) {
					if (playlist.isSamePlaylist(pl)) {
						playlist = pl;
						playerService.playerType = 3;
						playerService.setAutoPlay(false);
						TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(pl);
						}
					}
				} else {
					playerService.setPlaylist(playlist);
					playerService.playerType = 3;
					playerService.setAutoPlay(false);
				}
				// An explicit auto-play index takes priority over the generic play-first request
				// and clears both.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
				}
				if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Chooses the cache files and then starts a CacheUpdateTask that reconciles cache states for
	 * every track.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			cacheService.selectFile("audio_cache.dat");
			cacheService.preloadFile("Radio164200_cache.dat");
			cacheTask = new CacheUpdateTask();
			cacheTask.activity = Radio164200.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheHelper = null;
		}
	};

	// Receives broadcasts from the audio playerService (playback state, track info, etc).
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts are ignored unless the service is playing this playlist.
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.mivorio.dev396765.app388447.broadcast.STATE_CHANGED".equals(action)) {
				String name = intent.getStringExtra("com.mivorio.dev396765.app388447.extra.STATE");
				intent.getIntExtra("com.mivorio.dev396765.app388447.extra.PLAYER_TYPE", 0);
				// valueOf throws for a missing or unknown state name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(name);
				switch (state) {
					case Preparing:
						if (playerService != null) {
							setTrackTitle(playerService.getNowPlayingText());
						}
						updateControls(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					// On stop the title is blanked unless it already reads no_track.
					case Stopped:
						resetProgress();
						updateControls(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updatePlayback();
						updateControls(true);
						stopBlinking();
						break;
					case Paused:
						updateControls(false);
						startBlinking();
						break;
					default:
						break;
				}
				// The list is redrawn after every state change so rows can show the new playback
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev396765.app388447.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev396765.app388447.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				} else {
					int seekPosition = intent.getIntExtra("com.mivorio.dev396765.app388447.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.mivorio.dev396765.app388447.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty text shows no_track; non-empty text is blanked while the service is
				// stopped and the title isn't no_track.
				String text = intent.getStringExtra("com.mivorio.dev396765.app388447.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (playerService != null && playerService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}

				setTrackTitle(text);
			} else if (!"com.mivorio.dev396765.app388447.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev396765.app388447.broadcast.ERROR".equals(action)) {
				String errorText = intent.getStringExtra("com.mivorio.dev396765.app388447.extra.ERROR_MESSAGE");
				if (errorText != null) {
					setTrackTitle(errorText);
				}
			}
		}
	}

	// Receives broadcasts from the audio cache service.
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	// Receives broadcasts from the ringtone service.
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev396765.app388447.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev396765.app388447.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	// Receives broadcasts from the playlist manager.
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// updateService is false when no service is bound or the service holds a different
			// playlist; a service without a playlist still gets the new one.
			String action = intent.getAction();
			boolean loaded = "com.mivorio.dev396765.app388447.Radio164200.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
			boolean updateService = true;
			if (loaded) {
				if (playerService == null
						|| playerService.getPlaylist() != null && !playerService.getPlaylist().isSamePlaylist(playlist)) {
					updateService = false;
				}
				// A loaded playlist takes the saved repeat and shuffle modes, is synced with the
				// service, shown, saved again and then pushed to the service.
				Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
				Playlist result = Radio164200_PlaylistManager.getCurrentPlaylist();
				if (result != null) {
					playlist = result;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					savePlaylistState();
					if (updateService) {
						playerService.setPlaylist(playlist);
						playerService.playerType = 3;
					}
					updatePlayback();
					if (playerService != null && isPlayingCurrentPlaylist()
							&& playerService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
				return;
			}
			// Nothing saved or usable: fall back to building the playlist by expansion.
			if ("com.mivorio.dev396765.app388447.Radio164200.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			}
			// An expanded playlist is handled like a load but not saved here, since the expansion
			// was requested with SAVE_AFTER_EXPANDING.
			if ("com.mivorio.dev396765.app388447.Radio164200.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (playerService == null
						|| playerService.getPlaylist() != null && !playerService.getPlaylist().isSamePlaylist(playlist)) {
					updateService = false;
				}
				Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
				Playlist result = Radio164200_PlaylistManager.getCurrentPlaylist();
				if (result != null) {
					playlist = result;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					if (updateService) {
						playerService.setPlaylist(playlist);
						playerService.playerType = 3;
					}
				}
				hideRefreshItem();
				return;
			}
			// Only an ERROR broadcast with status ERROR_EXPANDING hides the spinner; other
			// statuses change nothing.
			if (!"com.mivorio.dev396765.app388447.Radio164200.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev396765.app388447.Radio164200.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.STATUS");
				if (status != null) {
					switch (PlaylistStatus.valueOf(status)) {
						case ERROR_EXPANDING:
							hideRefreshItem();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Request codes match the REQUEST_* values given to requestPermissions; a grant sets the sound
	 * for pendingTrackIndex, and the pending values are cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_RINGTONE:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			case REQUEST_NOTIFICATION_SOUND:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_ALARM_SOUND:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		}
		pendingType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Stores the request, then either acts at once when storage permission is held, shows a
	 * rationale dialog, or asks for the permission directly; the grant comes back through
	 * onRequestPermissionsResult.
	 */
	private void requestRingtone(int requestCode, int index) {
		pendingType = requestCode;
		pendingTrackIndex = index;
		String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					permission)) {

				// Show an explanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.
				DialogInterface.OnClickListener sonClick = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// pendingType is used as the request code so the result maps back
								// to the right sound type.
								ActivityCompat.requestPermissions(Radio164200.this,
										new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingType);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
								pendingType = -1;
								pendingTrackIndex = -1;
								break;

							default:
								pendingType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener sonCancel = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingTrackIndex = -1;
					}
				};
				String dialogText = getString(R.string.file_save_permission_request);
				showConfirmDialog(dialogText, sonClick, sonCancel);

			} else {

				// Permission has not been granted yet. Request it directly.
				ActivityCompat.requestPermissions(this,
						new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);

			}
		} else {
			// Permission has already been granted
			switch (requestCode) {
				case REQUEST_RINGTONE:
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_NOTIFICATION_SOUND:
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_ALARM_SOUND:
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * The write-settings screen returns no useful result code, so the permission is checked again
	 * before continuing the stored request.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS:

				if (canWriteSettings()) {
					if (pendingType != -1 && pendingTrackIndex != -1) {
						requestRingtone(pendingType, pendingTrackIndex);
					}
				} else {
					// Permission not granted.
					pendingType = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Keeps the request pending while the user visits the system screen; any outcome other than OK
	 * clears it.
	 */
	private void requestWriteSettings(int requestCode, int index) {
		pendingType = requestCode;
		pendingTrackIndex = index;
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev396765.app388447"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
					default:
						pendingType = -1;
						pendingTrackIndex = -1;
				}
			}
		};

		final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingType = -1;
				pendingTrackIndex = -1;
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
	}

	/**
	 * Before Android 6.0 writing system settings needs no runtime grant.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}


	/**
	 * Both buttons share one click listener, which tells them apart by the which argument.
	 */
	private void showConfirmDialog(String text, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(text)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private static boolean isStorageMounted() {
		final String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	// Reconciles the cache state of each track with the files and the player.
	final class CacheUpdateTask extends AsyncTask<Object, Integer, Boolean> {

		Radio164200 activity;

		@Override
		protected Boolean doInBackground(Object... args) {
			boolean updateProgress = false;
			if (activity.playlist != null && activity.cacheService != null) {
				boolean hasConnection = NetworkState.isConnected();
				if (activity.playerService != null) {
					// When the service plays another playlist, AudioItem.empty() is used as the
					// comparison item for isSameItem.
					boolean matchingPlaylist = activity.playlist.isSamePlaylist(activity.playerService.getPlaylist());
					AudioItem currentItem = matchingPlaylist
							? activity.playerService.getCurrentItem()
							: AudioItem.empty();
					int count = activity.playlist.size();
					updateProgress = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String key = item.uri;
						boolean isCurrentItem = item.isSameItem(currentItem);
						// Reconcile the item status with network status.
						if (activity.cacheService.isComplete(key)) {
							CacheItem cacheItem = activity.cacheService.getCacheItem(key);
							// A pinned item whose file is gone loses its flag; a DOWNLOADED item
							// is flagged when its file exists and reset to NONE when it doesn't.
							if (cacheItem.pinned) {
								// A file's existence is checked on disk.
								boolean exists = activity.cacheService != null
										&& cacheItem.fileName != null && cacheItem.fileName.length() > 0
										&& new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
								if (!exists) {
									activity.cacheService.setItemFlag(key, false);
									updateProgress = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean exists = activity.cacheService != null
										&& cacheItem.fileName != null && cacheItem.fileName.length() > 0
										&& new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
								if (exists) {
									activity.cacheService.setItemFlag(key, true);
								} else {
									activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
								}
								updateProgress = true;
							}
							// Restart downloads when conditions allow.
							CacheItem.CacheState state = cacheItem.state;
							// Queued downloads restart only with a network connection and only for
							// downloadable, non-live items.
							if (hasConnection && state == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.cacheService.download(item.uri);
								}
							} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
								// If the audio player is stopped or playing another track,
								// stop the item.
								if (!matchingPlaylist || !isCurrentItem) {
									activity.cacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
									updateProgress = true;
								}
							}
						}
						// The current track's state is then set from the player: STREAMING or
						// PLAYING while playing, PAUSED when paused.
						if (matchingPlaylist && isCurrentItem) {
							if (activity.playerService.isPlaying()) {
								if (activity.playerService.isStreaming()) {
									activity.cacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
								} else {
									activity.cacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
								}
								updateProgress = true;
							} else if (activity.playerService.isPaused()) {
								activity.cacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
								updateProgress = true;
							}
						}
					}
				} else {  // playerService == null
					int count = activity.playlist.size();
					updateProgress = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String key = item.uri;
						// Reconcile the item status with network status.
						if (activity.cacheService.isComplete(key)) {
							boolean exists;
							CacheItem cacheItem = activity.cacheService.getCacheItem(key);
							if (cacheItem.pinned) {
								exists = activity.cacheService != null
										&& cacheItem.fileName != null && cacheItem.fileName.length() > 0
										&& new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
								if (!exists) {
									activity.cacheService.setItemFlag(key, false);
									updateProgress = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								exists = activity.cacheService != null
										&& cacheItem.fileName != null && cacheItem.fileName.length() > 0
										&& new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
								if (exists) {
									activity.cacheService.setItemFlag(key, true);
								} else {
									activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
								}
								updateProgress = true;
							}
						}
					}
				}
			}
			return updateProgress;
		}

		@Override
		protected void onCancelled() {
		}

		/**
		 * Runs on the main thread and redraws the list only if the pass finished and changed
		 * something.
		 */
		@Override
		protected void onPostExecute(Boolean updateProgress) {
			if (!isCancelled() && updateProgress && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}


	}

	// Blinks the elapsed time while playback is paused.
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	private boolean blinkOn = false;

	/**
	 * These views are looked up lazily and set to null in onStop, so any use must allow for null.
	 */
	private SeekBar seekBar;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private String statusText;

}
