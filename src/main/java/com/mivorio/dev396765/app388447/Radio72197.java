/*
 * Drives a radio-station screen that lists tracks in a RecyclerView and controls playback through
 * a bound AudioService, while a bound AudioCacheService keeps per-track download state. The
 * playlist is either built at once from resource arrays or, when those arrays call for expansion,
 * loaded or expanded by the Radio72197_PlaylistManager service, whose local broadcasts deliver the
 * finished list back to this activity. onStart binds both services and registers three local
 * receivers, and onStop undoes all of that and saves the playlist. AudioService broadcasts and a
 * one-second progress runnable keep the title, time, seek bar and play/pause buttons current.
 * Context-menu actions start share intents, track-info dialogs, cache downloads, and a permission
 * chain that ends in setting a track as ringtone, notification or alarm sound.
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

public class Radio72197 extends MivorioActivity
		implements View.OnClickListener, TrackListAdapter.TrackClickListener,
				   TrackListAdapter.ContextMenuListener {
	private static boolean firstRun = true;
	/**
	 * Static, so one checker is shared by every instance of this activity; only isParentReachable
	 * uses it.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	private int toolbarColor;
	private String statusText;

	private static final String PLAYLIST_ID = "Radio72197/radio_playlist_3";
	private static final String PLAYLIST_FILENAME = "Radio72197_playlist.json";
	private static final String PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev396765.app388447.Radio72197.PlaylistManager";
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. onRestart passes it as the maximum playlist
	 * age to startPlaylistLoad, and onCreate uses the same product written out.
	 */
	private static final long AUTO_REFRESH_MILLISECS = 24 * 60 * 60 * 1000L;

	/**
	 * The trackInfo fields hold the text shown by the track-info dialog (id 2). setTrackInfo fills
	 * them, onPrepareDialog copies them into trackInfoView, and onSaveInstanceState/onCreate carry
	 * them across recreation together with the scroll offset in trackInfoScrollY.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;

	private static final String CACHE_FILE = "audio_cache.dat";
	private static final String DOWNLOAD_CACHE_FILE = "Radio72197_cache.dat";

	private boolean alarmAllowed = false;
	private boolean notificationAllowed = false;
	private boolean ringtoneAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuEnabled = true;

	private boolean needRefresh;
	private boolean playlistExpandable;

	/**
	 * -1 in both fields means no ringtone request is waiting. Otherwise they hold the ringtone
	 * code (1 ringtone, 2 notification, 3 alarm) and the track position while the
	 * storage-permission or write-settings screens are open. Every dialog cancel, refusal and
	 * permission result resets both to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	private PlayerMode playerMode = PlayerMode.STREAM;
	/**
	 * Set true when the framework asks for a non-configuration instance and false again in
	 * onPause.
	 */
	private boolean retaining;

	/**
	 * Stays -1 unless onCreate can read the default display's rotation.
	 */
	private int displayRotation = -1;

	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * autoPlayTrack comes from the "AutoPlayTrack" intent extra and is consumed once: by
	 * onServiceConnected if the service connects after the playlist exists, or by setupAdapter if
	 * the playlist arrives after the service. Both places reset it to -1. autoPlayPending asks for
	 * track 0 when no index is given.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack = -1;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	private Playlist playlist;
	private View trackInfoView;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private MenuItem refreshMenuItem;
	private AudioService audioService;
	/**
	 * serviceBound turns true only in the connection callback. bindRequested turns true as soon as
	 * bindService is called, so a second onStart before the callback does not bind twice. onStop
	 * clears both when it unbinds.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	boolean showingTrackInfo;
	/**
	 * Set when hideRefreshAction runs before the options menu exists. onCreateOptionsMenu then
	 * expands the refresh item as soon as it is found.
	 */
	private boolean progressWanted;
	private final Handler handler = new Handler();
	private Toast toast = null;
	/**
	 * The one running track-info loader, if any. The progress dialog's cancel listener and
	 * onDestroy cancel it, and showTrackInfo clears it once a result is ready.
	 */
	TrackInfoLoader infoTask;
	/**
	 * A URL that hasNewHtml treats as having no fresh info. It is saved under "LastBad7Html" so
	 * the value survives recreation.
	 */
	volatile String lastBadHtml;
	/**
	 * The item whose info is being fetched. The context menu's track-info action sets it before
	 * showDialog(3), and onSaveInstanceState parcels it so a recreated activity still counts the
	 * info dialog as wanted.
	 */
	AudioItem pendingItem;
	private TrackInfoTask bindTask;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private CacheSyncTask cacheTask;

	/**
	 * Starting toolbar colour. applyToolbarColors replaces it with the theme's primary colour or a
	 * swatch text colour, and toolbarTint starts as the same value.
	 */
	private int toolbarColorValue = 0xDFFFFFFF;
	private int toolbarTint = toolbarColorValue;

	/**
	 * -1 until onCreate asks StationNameResolver for a station index. Share messages pass it back
	 * to StationNameResolver to name the station.
	 */
	int appColor = -1;

	/**
	 * Runs while playback is paused so the elapsed-time text blinks. The Paused state starts it,
	 * and the Playing, Stopped and Preparing states and onStop stop it.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				// Shows or hides by the current flag and then flips it. blinkVisible starts false,
				// so the first tick hides the time and the second shows it again.
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	private boolean blinkVisible = false;

	/**
	 * Copies the service position into the seek bar (when present) and the time text, then reposts
	 * itself one second later only while the service reports playing. A pause or stop therefore
	 * ends the loop on its own. updateNowPlayingState starts the loop again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int progress = audioService.getPosition();
					// getPosition returns -1 when there is no position. The time text then shows
					// "0:00" instead of a formatted value.
					if (progress != -1) {
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormatter.format(progress));
					} else {
						seekBar.setProgress(progress);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int progress = audioService.getPosition();
					if (progress != -1) {
						setCurrentTimeText(TimeFormatter.format(progress));
					} else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Receives the AudioService binder and reconciles the service's playlist with this screen's
	 * list before any pending auto-play runs.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder carries the service through serviceRef, so this reference can be
			// null if the service has already gone. That is why every later use below is
			// null-checked.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			// Refreshes title, time and buttons at once. If the connected service is paused on
			// this list, the blinking time is also restarted, because no state broadcast would
			// arrive to start it.
			updateNowPlayingState();
			if (audioService != null) {
				if (isPlayingCurrentPlaylist()) {
					if (audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			}
			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no tracks is simply given this list. If it holds the same logical
				// playlist, this activity adopts the service's instance so the rows show the
				// service's current index and state. A service busy with another list is left
				// alone.
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// Pending auto-play is served here only when both playlist and service exist. A
				// specific index wins over the play-from-start request, and both flags are cleared
				// so setupAdapter does not start the track a second time.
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
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference and the null checks
			// elsewhere still pass.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// After binding, the cache service is pointed at the audio cache file and the download
			// cache file is preloaded. Only then does CacheSyncTask start, because it reads cache
			// entries for every playlist item.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			audioCacheService.selectFile(CACHE_FILE);
			audioCacheService.preloadFile(DOWNLOAD_CACHE_FILE);
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Radio72197.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			bindTask = null;
		}
	};

	/**
	 * ringtoneType is the menu's 1/2/3 code. It doubles as the storage-permission request code so
	 * onRequestPermissionsResult can map the answer back. With WRITE_EXTERNAL_STORAGE granted it
	 * applies at once; otherwise it shows a rationale dialog or requests the permission directly.
	 * The code and index are stored first so both the dialog and the permission callback can reach
	 * them.
	 */
	private void setRingtoneWithPermission(int ringtoneType, int trackIndex) {
		pendingRequestCode = ringtoneType;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new Dialog.OnClickListener() {
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Radio72197.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
									default:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							public final void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						ringtoneType);
			}
		} else {
			// Maps the menu code to the RingtoneManager type that applyRingtone and
			// getRingtoneTypeName expect. For example, code 2 becomes TYPE_NOTIFICATION. Any other
			// code falls through with nothing applied.
			switch (ringtoneType) {
				case 1:
					applyRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					applyRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					applyRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Both buttons share one click listener, so callers tell OK from Cancel by the which argument.
	 * The cancel listener covers back-press and outside taps, which fire neither button.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Request code 50 is the system write-settings screen opened by
	 * requestWriteSettingsPermission. The result code is ignored and canWriteSettings is asked
	 * again. If access is now allowed and a request is still pending, the flow resumes at the
	 * storage-permission step; if not, the pending request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
						setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
					}
				} else {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Share is forced into the toolbar or removed, depending on shareMenuEnabled. Refresh is kept
	 * only when needRefresh is set, which happens for expandable playlists, and its MenuItem is
	 * remembered so the progress helpers can expand or collapse it later.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuEnabled) {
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
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// A refresh that started before the menu existed is shown now that the item can be
			// found.
			if (progressWanted) {
				hideRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		Intent playIntent = null;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(Radio72197.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			// The list position is saved before the manager rebuilds the list, so setupAdapter can
			// scroll back to it when the expanded playlist is broadcast.
			case R.id.refresh: {
				saveListState();
				startPlaylistExpand();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Refresh", "Radio72197");
				Analytics.logEvent("Radio", "Refresh", null);
				handled = true;
				break;
			}
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.share: {
				String message = "";
				// The share text prefers the service's now-playing text, skipping the placeholder
				// no_track string, and appends the item URI for web links. Without a service track
				// it uses the list's current item. If both give nothing, it falls back to the
				// station name.
				if ((audioService != null) && audioService.hasCurrentTrack()) {
					String trackText = audioService.getNowPlayingText();
					if ((trackText != null) && (trackText.length() > 0) &&
							!trackText.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, trackText);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if ((audioItem != null) && audioItem.isWebLink()) {
						if (message.length() > 0) {
							message += " ";
						}
						message += audioItem.uri;
					}
				} else {
					if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
						message = buildTrackLabel(playlist.getCurrentItem());
					}
				}
				if (message.length() == 0) {
					message = getString(R.string.listening_to, StationNameResolver.getStationName(Radio72197.this, appColor));
				}
				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
				startActivity(shareIntent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.stop:
				if (audioService != null) {
					// Playback commands are sent as startService intents whose action string comes
					// from the service itself, not as direct method calls.
					playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

					startService(playIntent);
				}
				handled = true;
				break;
			default:
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Runs in this order: inflate the controls stub and wire buttons, set up the list, restore
	 * saved state, read the auto-play extra, then get a playlist. When the manager is idle, an
	 * expandable playlist is requested from the saved file and a plain one is built here. When the
	 * manager is already loading, its broadcast will deliver the list, and only an expansion in
	 * progress needs the refresh progress shown.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		boolean wasShowingTrackInfo = false;
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio72197_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// With View.NO_ID, the inflated root keeps the id from the radio_controls layout
			// instead of taking the stub's id.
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

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appColor == -1) {
			appColor = StationNameResolver.getStationIndex(this);
		}
		if (savedInstanceState != null) {
			// A parcelled pendingItem also counts as an info dialog in progress. That flag picks
			// the maximum age for the playlist load below.
			showingTrackInfo = wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				wasShowingTrackInfo = true;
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
			progressWanted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent startIntent = getIntent();
		if (startIntent != null) {
			autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
			startIntent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		if (!Radio72197_PlaylistManager.isLoading(Radio72197.this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio72197_track_types, R.array.Radio72197_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// The maximum age is 0 while the info dialog was showing, and one day (86,400,000
				// ms) otherwise. The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
				// broadcast, which PlaylistManagerReceiver handles.
				startPlaylistLoad((showingTrackInfo || wasShowingTrackInfo) ? 0 : (24 * 60 * 60 * 1000));
			} else {
				// Build the playlist directly from the track resources
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Radio72197.this);
				expander.name = PLAYLIST_ID;
				expander = expander.withResources(this, R.array.Radio72197_track_files, R.array.Radio72197_track_titles,
						  R.array.Radio72197_track_descriptions, R.array.Radio72197_track_types);
				// A directly built list starts with repeat OFF and the saved shuffle mode.
				// ownerClassName records this activity's class name.
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClassName = Radio72197.this.getClass().getName();
				playlist = expander.build();
				setupAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				// Only a fresh launch recomputes expandability. After recreation the saved
				// "PlaylistIsExpandable" and "NeedRefreshAction" values already hold the answer.
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio72197_track_types, R.array.Radio72197_track_files);
				if (playlistExpandable) {
					needRefresh = true;
				}
			}
			if (Radio72197_PlaylistManager.isExpanding(Radio72197.this)) {
				hideRefreshAction();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).
				getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 asks applyToolbarColors to take the colour from the toolbar theme attribute.
		applyToolbarColors(-1);
	}

	/**
	 * Dialog 2 is the track-info sheet. Its inflated view is kept in trackInfoView so
	 * onPrepareDialog can fill it each time it is shown, and both close paths clear
	 * showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose cancel stops the loader
	 * and removes the dialog, so the next request builds a new one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case 2: {
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView =
						inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new Dialog.OnClickListener() {
									public final void onClick(DialogInterface dialog,
											int which) {
										showingTrackInfo = false;
									}
								})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(Radio72197.this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public final void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Called before each display. Case 2 copies the stored fields into the sheet; case 3 starts
	 * whichever loader suits the pending item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:  // Track info
				// Skips filling when the sheet is not meant to be showing or the view was never
				// inflated.
				if ((!showingTrackInfo) || (trackInfoView == null)) {
					break;
				}
				TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (text != null) {
					text.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
							trackInfoTitle : getString(R.string.track_has_no_title));
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				text = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// For each optional section, a non-empty value shows its heading, divider line and
				// text. An empty or null value hides all three, so setTrackInfo's empty artist,
				// album and year leave those sections out.
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);

						final ScrollView scrollView =
								(ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll restore is posted so it runs after the dialog lays out
							// the new description text.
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
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				break;
			case 3:  // Getting track info
				// With no pending item there is nothing to fetch. A Radio72197$18 built with this
				// activity is posted instead, and the error is logged.
				if (pendingItem == null) {
					if (handler != null) {
						handler.post(new Radio72197$18(Radio72197.this));
					}
					Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
					break;
				}
				// Live streams use RemoteTrackInfoTask on the stream URL, unless the URL equals
				// lastBadHtml, in which case empty info is shown at once. Other items use
				// AssetInfoTask for bundled assets or HtmlFetchTask for remote files.
				if (pendingItem.type.isLiveStream()) {
					if (hasNewHtml(pendingItem.uri)) {
						AudioItem item = pendingItem;
						Radio72197$15 listener =
								new Radio72197$15(Radio72197.this, item);
						RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
						infoTask = remoteTask;
						remoteTask.execute(new String[]{item.uri});
					} else {
						showTrackInfo(pendingItem, TrackInfo.empty());
					}
				} else {
					AudioItem item = pendingItem;
					Radio72197$16 listener = new Radio72197$16(Radio72197.this, item);
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						infoTask = assetTask;
						try {
							String filename = item.uri;
							String folder = (playlist != null) ? playlist.folder : null;
							// Assets live under the playlist folder when one is set. For example,
							// folder "radio" and URI "a.mp3" open "radio/a.mp3", while an empty
							// folder opens "a.mp3".
							if ((folder != null) && !"".equals(folder)) {
								filename = folder + "/" + filename;
							}
							AssetFileDescriptor fd = getAssets().openFd(filename);
							assetTask.execute(new AssetFileDescriptor[]{fd});
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Radio72197$17(Radio72197.this, item));
							}
						}
					} else {
						HtmlFetchTask fetchTask = new HtmlFetchTask(listener);
						infoTask = fetchTask;
						fetchTask.execute(new String[]{item.uri});
					}
				}
				break;
		}
	}

	/**
	 * Clears the loader state right away, then posts the dialog swap through handler. The handler
	 * was created with the activity, so removing dialog 3 and showing dialog 2 run on the main
	 * thread whatever thread calls this. The scroll offset resets to 0 for new info, and the log
	 * records whether the URL differed from lastBadHtml.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo info) {
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					Radio72197.this.removeDialog(3);
					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					Radio72197.this.showDialog(2);
					Analytics.logEvent("Radio", "Show Track Info",
							hasNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

	/**
	 * Real info makes the title two paragraphs, item title and then the song title, and builds a
	 * five-line block: online status, current/unique listeners, peak, maximum and bitrate. Empty
	 * info (compared by reference with TrackInfo.empty()) keeps just the item title and an empty
	 * block. Artist, album and year are always set empty here, so the sheet hides those sections.
	 */
	private void setTrackInfo(AudioItem item, TrackInfo info) {
		String shoutcastText;
		if ((info != null) && (info != TrackInfo.empty())) {
			String newline = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0 ?
					item.title + newline + newline + info.getSongTitle() : item.title;
			shoutcastText = new StringBuilder()
					.append(getString(info.status != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(newline)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
					.append(newline)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(info.peakListeners))).append(newline)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(info.maxListeners))).append(newline)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(info.bitrate))).toString();
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	@Override
	public void onDestroy() {
		// Cancelling the loader stops it from reaching this activity's dialogs after destruction.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The scroll position, playback state and current index are written on every pause, so
		// they persist even if the process is later killed.
		saveListState();
		retaining = false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Returning to a stopped activity re-checks the manager's status. An expanded list is
		// expanded again, and a saved one is reloaded if it is at most one day old.
		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus status = Radio72197_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				startPlaylistExpand();
			} else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(AUTO_REFRESH_MILLISECS);
			}
		}
	}

	/**
	 * The mode is written to both the local and the service playlist objects, which may be the
	 * same object. It is then committed to preferences so getPlaylistMode returns it later. A
	 * toast appears only for non-empty messages, so the menu items, which pass null, change the
	 * mode silently.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}

		SharedPreferences settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * One Toast is created lazily and reused, so quick repeated taps replace its text instead of
	 * stacking toasts.
	 */
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(Radio72197.this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * The service gets the new mode through its setter, the local list by field. The preference
	 * written here is what PlaylistManagerReceiver reapplies to every newly loaded list.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	private void saveListState() {
		if (layoutManager != null) {
			// NO_POSITION, which occurs for an empty or not yet laid-out list, is stored as 0.
			// These values go to this activity's own preferences, separate from the named file
			// returned by getPrefs.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences settings = getPreferences(0);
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

	private void restoreListScroll() {
		SharedPreferences settings = getPreferences(0);
		if (settings != null) {
			int listIndex = settings.getInt("listIndex", 0);
			if (layoutManager != null) {
				// Scrolls to the last saved first-visible row, or row 0 when nothing was saved.
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Named preferences file that holds PLAYLIST_MODE and REPEAT_MODE.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev396765.app388447.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The saved preference wins. Otherwise the mode comes from the local list, then the service,
	 * and finally SEQUENTIAL. An unknown saved name makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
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
	 * Returns OFF when nothing is saved. Like the shuffle lookup, an unknown name throws from
	 * valueOf.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences prefs = getPrefs();
		String name = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
		return name != null ? Playlist.RepeatMode.valueOf(name) : Playlist.RepeatMode.OFF;
	}

	/**
	 * Play hands this list to the service and starts it at the list's current index, or 0 without
	 * a list. Prev and next go through the service only when it holds this list; otherwise they
	 * just move the local current index and redraw the rows. The shuffle indicator toggles, and
	 * the repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with a
	 * toast.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		final Intent playIntent;
		switch (view.getId()) {
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.mivorio.dev396765.app388447.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.mivorio.dev396765.app388447.extra.PLAYER_TYPE", 3);

					startService(playIntent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio72197");
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

					startService(playIntent);
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

					startService(playIntent);
				}
				break;
			case R.id.prev:
				if (isPlayingCurrentPlaylist()) {
					playIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

					startService(playIntent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Radio72197.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.next:
				if (isPlayingCurrentPlaylist()) {
					playIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

					startService(playIntent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Radio72197.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			// Click handlers for indicator views
			case R.id.indicator_shuffle:
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
				break;
			case R.id.indicator_repeat:
				// With no playlist the current mode is taken as OFF, so a tap asks for ONE_TRACK.
				switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
				}
				break;
		}
	}

	@Override
	public void onTrackClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio72197");
	}

	/**
	 * The list's current index is set first, so the adapter and the service agree on the chosen
	 * row. The adapter item is only checked for existence, and without a service nothing is
	 * started. trackTitleView is cleared because updateNowPlayingState copies the service title
	 * only when that field is null. If the service is not bound yet, binding with the same intent
	 * lets onServiceConnected do the refresh.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			final Intent playIntent =
					new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev396765.app388447.extra.TRACK_INDEX", trackIndex);

			startService(playIntent);
			trackTitleView = null;
			if (!serviceBound) {
				bindRequested = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateNowPlayingState();
			}
		}
	}

	/**
	 * The group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 info) and
	 * the item id carries the track position, which onContextItemSelected reads back. The ringtone
	 * entry also needs a device with a phone radio.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if ((playlist == null) || !playlist.isValidIndex(position)) {
			return;
		}
		AudioItem audioItem = playlist.getItem(position);
		if (audioItem != null) {
			menu.setHeaderTitle(audioItem.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneAllowed && hasPhoneService()) {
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

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Item id -1 carries no track position, so such items go to the base class.
		int trackIndex = item.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}
		Intent playIntent;
		switch (item.getGroupId()) {
			// The ringtone actions need the system write-settings access first. Without it, the
			// settings screen is opened and onActivityResult resumes the same request afterwards.
			case 1:  // Ringtone
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(1, trackIndex);
					} else {
						requestWriteSettingsPermission(1, trackIndex);
					}
				}
				break;
			case 2:  // Notification sound
				if (notificationAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(2, trackIndex);
					} else {
						requestWriteSettingsPermission(2, trackIndex);
					}
				}
				break;
			case 3:  // Alarm sound
				if (alarmAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(3, trackIndex);
					} else {
						requestWriteSettingsPermission(3, trackIndex);
					}
				}
				break;
			case 4:  // Share
				if (shareAllowed) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							String message = buildTrackLabel(audioItem);
							if (message.length() == 0) {
								message = getString(R.string.listening_to,
										StationNameResolver.getStationName(Radio72197.this, appColor));
							}
							shareIntent = new Intent(android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
						} else {
							Toast.makeText(Radio72197.this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(Radio72197.this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			case 6:  // Show track info
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						pendingItem = audioItem;
						showDialog(3);
					}
				}
				break;
			// Builds a play intent that names this list's id, the manager prefix, the title and a
			// PendingIntent for reloading the saved playlist file. It is wrapped in a
			// PendingIntent and handed to the download, directly to the bound cache service or in
			// a DOWNLOAD intent with AUTOPLAY true. Each PendingIntent gets a fresh
			// RequestCodeGenerator code so it does not replace one already pending.
			case 11:  // Download audio data item
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						int requestCode = RequestCodeGenerator.next();
						Playlist playlistForPlay = playlist;
						String title = audioItem.title;
						playIntent = new Intent("com.mivorio.dev396765.app388447.audio.action.PLAY", null, this,
								AudioService.class);
						playIntent.putExtra("com.mivorio.dev396765.app388447.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.mivorio.dev396765.app388447.extra.PLAYER_TYPE", 3);
						if (playlistForPlay != null) {
							playIntent.putExtra("com.mivorio.dev396765.app388447.extra.PLAYLIST_ID", playlistForPlay.id);
						}
						playIntent.putExtra("com.mivorio.dev396765.app388447.extra.PLAYLIST_MANAGER_PREFIX",
								Radio72197_PlaylistManager.getPrefix());
						if ((title != null) && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev396765.app388447.extra.TITLE", title);
						}
						Intent loadIntent = Radio72197_PlaylistManager.newLoadIntent(this,
								PLAYLIST_FILENAME);
						playIntent.putExtra("com.mivorio.dev396765.app388447.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodeGenerator.next(),
										loadIntent, 0));
						PendingIntent playPending =
								PendingIntent.getService(this, requestCode, playIntent, 0);
						if (playPending != null) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem.uri, false, true, playPending);
							} else {
								Intent downloadIntent = new Intent("com.mivorio.dev396765.app388447.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev396765.app388447.extra.FROM_URI",
										audioItem.uri);
								downloadIntent.putExtra("com.mivorio.dev396765.app388447.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev396765.app388447.extra.AUTOPLAY_INTENT", playPending);
								startService(downloadIntent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
							Analytics.logEvent("Radio", "Play", "Radio72197");
						} else {
							Toast.makeText(Radio72197.this,
									R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Download without playback, through the bound cache service or a DOWNLOAD intent with
			// AUTOPLAY false. Live streams and non-downloadable items are skipped.
			case 12:  // Download audio data only
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri);
						} else {
							playIntent =
									new Intent("com.mivorio.dev396765.app388447.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
							playIntent.putExtra("com.mivorio.dev396765.app388447.extra.FROM_URI",
									audioItem.uri);
							playIntent.putExtra("com.mivorio.dev396765.app388447.extra.AUTOPLAY", false);
							startService(playIntent);
						}
					}
				}
				break;
			case 13:  // Cancel the download
				if ((playlist != null) && (audioCacheService != null)) {
					AudioItem audioItem =
							playlist.getItem(trackIndex);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 14:
			case 15:
				playTrack(trackIndex);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio72197");
				break;
			// Pause and stop act only when the service holds this list and the chosen row is its
			// current track, so a stale menu cannot stop some other playback.
			case 16:  // Pause the current track
				if ((audioService != null) && (playlist != null)) {
					Playlist servicePlaylist =
							audioService.getPlaylist();
					if (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(trackIndex)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						playIntent =
								new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

						startService(playIntent);
					}
				}
				break;
			case 17:  // Stop the current track
				if ((audioService != null) && (playlist != null)) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(trackIndex)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						playIntent =
								new Intent(audioService.getStopAction(), null, this, audioService.getClass());

						startService(playIntent);
					}
				}
				break;
			// For the current track, playback is stopped directly and its cache priority dropped
			// to 0. For any other track only the priority changes, and that needs the bound cache
			// service. The rows are redrawn whenever something changed.
			case 18:  // Stop and delete
				if ((audioService != null) && (playlist != null)) {
					boolean changed = false;
					Playlist servicePlaylist = audioService.getPlaylist();
					if (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(trackIndex)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (audioCacheService != null) {
							audioCacheService.setItemPriority(playlist.getUri(trackIndex), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemPriority(playlist.getUri(trackIndex), 0);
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
			// Deletes the cached copy, through the bound service if present or else with a DELETE
			// intent.
			case 19:  // Clear audio cache
				if (playlist != null) {
					AudioItem audioItem =
							playlist.getItem(trackIndex);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCached(audioItem.uri);
						} else {
							playIntent =
									new Intent("com.mivorio.dev396765.app388447.AudioCache.action.DELETE",
											null, getApplicationContext(), AudioCacheService.class);
							playIntent.putExtra("com.mivorio.dev396765.app388447.extra.FROM_URI",
									audioItem.uri);
							startService(playIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}

		// Every group handled above counts as consumed, even when its guard skipped the action.
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * The info sheet's scroll offset is read only while it is showing, because only then does the
	 * view hold a meaningful offset. All keys here mirror the ones onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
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
		outState.putBoolean("StartProgressWhenActionReady", progressWanted);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * The player mode is re-read each start. Both services are bound together inside one guarded
	 * block. Each receiver is registered only if the field is null, and onStop nulls it after
	 * unregistering, so a start/stop cycle leaves one registration at most. The final refresh uses
	 * any service reference still held from before.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerMode = PodcastPreferences.getPlayerMode(this);

		if (!serviceBound && !bindRequested) {
			bindRequested = true;

			final Intent playIntent = new Intent("com.mivorio.dev396765.app388447.audio.action.START", null, this,
											  AudioService.class);
			playIntent.putExtra("com.mivorio.dev396765.app388447.extra.PLAYER_TYPE", 3);

			bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
			// The cache service is bound without a start intent; its connection callback starts
			// CacheSyncTask.
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app388447.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev396765.app388447.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev396765.app388447.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev396765.app388447.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev396765.app388447.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app388447.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev396765.app388447.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		if (playlistReceiver == null) {
			// Action names are the manager prefix plus ".broadcast." and a suffix, matching the
			// strings PlaylistManagerReceiver compares against.
			String action = PLAYLIST_MANAGER_PREFIX + ".broadcast.";
			IntentFilter intentFilter = new IntentFilter(action + "PLAYLIST_LOADED");
			intentFilter.addAction(action + "PLAYLIST_NOT_LOADED");
			intentFilter.addAction(action + "PLAYLIST_SAVED");
			intentFilter.addAction(action + "PLAYLIST_EXPANDED");
			intentFilter.addAction(action + "ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		updateNowPlayingState();
	}

	/**
	 * Undoes onStart. It stops the blink, saves an expandable playlist unless the manager is
	 * already saving, cancels the cache sync, unbinds both services, and unregisters all three
	 * receivers. Cached views are dropped so they are looked up again later, and any refresh
	 * progress is collapsed.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (blinkTimer != null) {
			blinkTimer.stop();
		}

		if (playlistExpandable) {
			if (Radio72197_PlaylistManager.isSaving(Radio72197.this) == false) {
				savePlaylist();
			}
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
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
		trackTitleView = null;
		seekBar = null;
		showRefreshAction();
	}

	/**
	 * The playlist is handed over through the manager's setCurrentPlaylist before the SAVE intent
	 * starts it; the intent carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(PLAYLIST_MANAGER_PREFIX + ".action.SAVE", null, this,
				Radio72197_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Radio72197_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Accepts only the three RingtoneManager types and throws for anything else. Callers pass the
	 * converted type, never the menu's 1/2/3 code.
	 */
	private String getRingtoneTypeName(int type) {
		int nameId = 0;

		switch (type) {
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
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(nameId);
	}

	/**
	 * Before Android 6.0 (API 23) writing system settings needs no runtime grant, so the answer is
	 * true.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(Radio72197.this);
		}
		return canWrite;
	}

	/**
	 * A missing TelephonyManager counts as having phone service. Only an explicit PHONE_TYPE_NONE
	 * reports none.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null) ||
				(telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * The code and index are stored before the dialog opens. OK opens the system write-settings
	 * screen for this package with request code 50, and onActivityResult picks up from there.
	 * Cancel or dismissal clears them.
	 */
	private void requestWriteSettingsPermission(final int ringtoneType,
												final int trackIndex) {
		pendingRequestCode = ringtoneType;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new Dialog.OnClickListener() {
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								String packageName = "package:com.mivorio.dev396765.app388447";
								intent.setData(Uri.parse(packageName));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Checks run in order: external storage mounted, a playlist exists, the index is valid, the
	 * item is not a live stream, and ringtones need a phone radio. Each failure shows a toast and
	 * stops. The work itself is left to SetRingtoneService, which gets the item, the playlist
	 * folder and the RingtoneManager type.
	 */
	private void applyRingtone(int trackIndex, int ringtoneType) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(Radio72197.this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
			return;
		}

		Playlist listPlaylist = playlist;
		if (listPlaylist == null) {
			Toast.makeText(Radio72197.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem audioItem = null;
		if (listPlaylist.isValidIndex(trackIndex)) {
			audioItem = listPlaylist.getItem(trackIndex);
		}
		if (audioItem != null) {
			if (audioItem.type.isLiveStream()) {
				Toast.makeText(Radio72197.this,
						getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
						Toast.LENGTH_LONG).show();
			} else {
				if (!hasPhoneService() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
					Toast.makeText(Radio72197.this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					return;
				}
				Intent intent = new Intent(Radio72197.this, SetRingtoneService.class);
				intent.putExtra("com.mivorio.dev396765.app388447.SetRingtoneService.AUDIO_ITEM", audioItem);
				intent.putExtra("com.mivorio.dev396765.app388447.SetRingtoneService.AUDIO_FOLDER", listPlaylist.folder);
				intent.putExtra("com.mivorio.dev396765.app388447.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(intent);
			}
		} else {
			Toast.makeText(Radio72197.this, R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[],
										   int[] grantResults) {
		// Request codes 1 to 3 are the ringtone codes from setRingtoneWithPermission, and the
		// track comes from pendingTrackIndex saved then. An empty grantResults array, as when the
		// request is interrupted, applies nothing. Pending state is cleared on every path.
		switch (requestCode) {
			case 1:
				if ((grantResults.length > 0) &&
						(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					applyRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if ((grantResults.length > 0) &&
						(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					applyRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if ((grantResults.length > 0) &&
						(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					applyRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Expands the refresh item's action view while the manager works. Without a menu item the
	 * request stays in progressWanted until onCreateOptionsMenu can apply it.
	 */
	private void hideRefreshAction() {
		progressWanted = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressWanted = false;
		}
	}

	/**
	 * Collapses the refresh action view and drops any request still waiting for the menu.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWanted = false;
	}

	private String buildTrackLabel(AudioItem audioItem) {
		// Build the string for displaying the name of the track
		String currentTrack = "";

		// Start with the track title
		if ((audioItem != null) &&
				(audioItem.title != null) &&
				(audioItem.title.length() > 0)) {
			// Extra details are joined by ", " inside parentheses in artist, album, year order,
			// skipping empty ones. For example, title "Song", artist "A", no album and year "1999"
			// give "Song (A, 1999)". A web link then gets a space and its URI. With no title the
			// URI alone is used. The result is always wrapped in the listening_to string.
			currentTrack = audioItem.title;
			boolean hasArtist = (audioItem.artist != null) && (audioItem.artist.length() > 0);
			boolean hasAlbum =  (audioItem.album != null) && (audioItem.album.length() > 0);
			boolean hasYear =   (audioItem.year != null) && (audioItem.year.length() > 0);

			// Now see if there's other info to display
			if (hasArtist || hasAlbum || hasYear) {
				currentTrack += " (";

				// Add the info we found
				if (hasArtist) {
					currentTrack += audioItem.artist;
					if (hasAlbum) {
						currentTrack += ", " + audioItem.album;
						if (hasYear) {
							currentTrack += ", " + audioItem.year;
						}
					} else if (hasYear) {
						currentTrack += ", " + audioItem.year;
					}
				} else {
					if (hasAlbum) {
						currentTrack += audioItem.album;
						if (hasYear) {
							currentTrack += ", " + audioItem.year;
						}
					} else if (hasYear) {
						currentTrack += audioItem.year;
					}
				}
				currentTrack += ")";
			}
			if (audioItem.isWebLink()) {
				if (currentTrack.length() > 0) {
					currentTrack += " ";
				}
				currentTrack += audioItem.uri;
			}
		} else if ((audioItem != null) &&
				(audioItem.uri != null) &&
				(audioItem.uri.length() > 0)) {
			currentTrack = audioItem.uri;
		}
		return getString(R.string.listening_to, currentTrack);
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Update play and pause buttons; we keep them in separate image views and hide one of
		// them, depending on the play state.
		boolean playingSelected = playing;
		// A playing flag counts only when the service holds this list. Another list playing
		// therefore shows the play button here.
		if (playingSelected) {
			playingSelected = isPlayingCurrentPlaylist();
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playingSelected) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playingSelected) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True whenever the service holds the same logical playlist, whether or not audio is actually
	 * playing.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null) && (playlist != null) &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private void setTrackTitle(final String title) {
		// statusText keeps the title even if the view cannot be found, and onSaveInstanceState
		// stores it so onCreate can show it again.
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String serviceState;

			// Broadcasts are dropped unless the service holds this list, so another screen's
			// playback does not change this one's controls.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			// Need to handle state changes here, so we can update the icons
			if ("com.mivorio.dev396765.app388447.broadcast.STATE_CHANGED".equals(action)) {
				serviceState = intent.getStringExtra("com.mivorio.dev396765.app388447.extra.STATE");
				intent.getIntExtra("com.mivorio.dev396765.app388447.extra.PLAYER_TYPE", 0);

				// The state name comes as a string extra and is turned back into the enum.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(serviceState);

				switch (state) {
					case Playing:
						updateNowPlayingState();
						updatePlayPauseButtons(true);
						if ((blinkTimer != null) && (currentTimeView != null)) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;

					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;

					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if ((blinkTimer != null) && (currentTimeView != null)) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// After a stop the title is cleared, unless it already shows the no_track
						// placeholder.
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if ((blinkTimer != null) && (currentTimeView != null)) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
				}
				// Each state change redraws the rows, so the adapter can mark the current track's
				// new state.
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
				String trackTitle = intent.getStringExtra("com.mivorio.dev396765.app388447.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. Non-empty text arriving while the service is
				// stopped becomes blank instead, unless no_track is already shown.
				if ((trackTitle == null) || (trackTitle.length() == 0)) {
					trackTitle = getString(R.string.no_track);
				} else {
					if ((audioService != null) &&
							(audioService.getState() == AudioService.PlaybackState.Stopped)) {
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
							trackTitle = "";
						}
					}
				}
				setTrackTitle(trackTitle);
			} else if ("com.mivorio.dev396765.app388447.broadcast.ERROR".equals(action)) {
				final String message = intent.getStringExtra("com.mivorio.dev396765.app388447.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Reconciles cache entries with the playlist off the main thread and reports whether anything
	 * changed. For complete entries, a pinned one whose file is gone loses its flag, and an
	 * unpinned DOWNLOADED one is flagged or reset to NONE depending on whether its file exists.
	 * With the service bound, queued downloads restart when a network is connected, stale
	 * PLAYING/STREAMING states become STOPPED, and the active item takes the service's state.
	 */
	@SuppressWarnings("unchecked")
	final class CacheSyncTask extends AsyncTask {
		Radio72197 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;

			if ((activity.playlist != null) && (activity.audioCacheService != null)) {
				boolean downloadsAllowed = NetworkState.isConnected();
				String uri;
				Playlist listPlaylist = activity.playlist;
				int trackCount;
				AudioItem audioItem;
				boolean onItemActive;

				if (activity.audioService != null) {
					boolean playingCurrentPlaylist = listPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service holds another list, onItemActive below is false for every
					// item because of the playingCurrentPlaylist test.
					AudioItem currentItem = playingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					trackCount = listPlaylist.size();
					for (int trackIndex = 0; trackIndex < trackCount; ++trackIndex) {
						if (isCancelled()) {
							break;
						}
						audioItem = listPlaylist.getItem(trackIndex);
						if (audioItem == null) {
							continue;
						}
						uri = audioItem.uri;
						boolean isCurrentItem = audioItem.isSameItem(currentItem);
						onItemActive = playingCurrentPlaylist && isCurrentItem;
						if (activity.audioCacheService.isComplete(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
							if (cacheItem.pinned) {
								boolean fileExists = false;
								// The file is checked on disk whatever the network state, so only a
								// missing file marks the entry not downloaded.
								if ((activity.audioCacheService != null) &&
										(cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
									String path = activity.audioCacheService.getFilePath(cacheItem.fileName);
									File file = new File(path);
									fileExists = file.exists();
								}
								if (!fileExists) {
									activity.audioCacheService.setItemFlag(uri, false);
									changed = true;
								}
							} else {
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = false;
									if ((activity.audioCacheService != null) &&
											(cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
										String path = activity.audioCacheService.getFilePath(cacheItem.fileName);
										File file = new File(path);
										fileExists = file.exists();
									}
									if (fileExists) {
										activity.audioCacheService.setItemFlag(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
							CacheItem.CacheState state = cacheItem.state;
							// A queued entry is restarted only when a network is connected and the
							// item is a downloadable non-stream. Playing or streaming marks on any
							// item other than the active one are reset to STOPPED.
							if (downloadsAllowed && (state == CacheItem.CacheState.QUEUED)) {
								if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
									activity.audioCacheService.download(audioItem.uri);
								}
							} else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
									&& !onItemActive) {
								activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
						if (onItemActive) {
							CacheItem.CacheState state;
							// The active item gets STREAMING or PLAYING while audio runs and
							// PAUSED when paused. In any other service state its entry is left as
							// it is.
							if (activity.audioService.isPlaying()) {
								state = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING
										: CacheItem.CacheState.PLAYING;
							} else if (activity.audioService.isPaused()) {
								state = CacheItem.CacheState.PAUSED;
							} else {
								continue;
							}
							activity.audioCacheService.setItemStatus(uri, state);
							changed = true;
						}
					}
				} else {
					// Without a bound player service, only the file-existence checks run, because
					// there is no playback state to copy.
					trackCount = listPlaylist.size();
					for (int trackIndex = 0; trackIndex < trackCount; ++trackIndex) {
						if (isCancelled()) {
							break;
						}
						audioItem = listPlaylist.getItem(trackIndex);
						if (audioItem == null) {
							continue;
						}
						uri = audioItem.uri;
						if (activity.audioCacheService.isComplete(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
							if (cacheItem.pinned) {
								boolean fileExists = false;
								if ((activity.audioCacheService != null) &&
										(cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
									String path = activity.audioCacheService.getFilePath(cacheItem.fileName);
									File file = new File(path);
									fileExists = file.exists();
								}
								if (!fileExists) {
									activity.audioCacheService.setItemFlag(uri, false);
									changed = true;
								}
							} else {
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = false;
									if ((activity.audioCacheService != null) &&
											(cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
										String path = activity.audioCacheService.getFilePath(cacheItem.fileName);
										File file = new File(path);
										fileExists = file.exists();
									}
									if (fileExists) {
										activity.audioCacheService.setItemFlag(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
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
		protected final void onPostExecute(Object result) {
			// doInBackground always returns a Boolean, so the cast holds. The rows are redrawn
			// only when an entry changed and the task was not cancelled.
			boolean changed = (Boolean)result;
			if (!isCancelled()) {
				if (changed && (activity.recyclerView != null)) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	// Brings the audio service's playlist in line with the newly loaded list
	private void syncServicePlaylist(Playlist listPlaylist) {
		// With no service playlist, the new list is handed over at once. A service holding an
		// unrelated list is left untouched. For the same logical list held as another object, the
		// service's current item is found in the new list, by item and then by URI, and made
		// current. For example, if the service is at index 4 but that row now holds a different
		// item, the item is searched for instead. The service's playback state is copied to the
		// list before the service gets it.
		if ((audioService != null) && (listPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.isSameObject(playlist)) {
					if (!servicePlaylist.isSamePlaylist(listPlaylist)) {
						// The two lists are unrelated
						return;
					}
					// Synchronize the playlists
					int currentIndex = servicePlaylist.getCurrentIndex();
					if ((currentIndex == -1) ||
							!AudioItem.areSame(servicePlaylist.getItem(currentIndex),
									audioService.getCurrentItem())) {
						// Look for the service's current track in the new list
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = listPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = listPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					if (listPlaylist.isValidIndex(currentIndex)) {
						listPlaylist.setCurrentIndex(currentIndex);
					}
				}
				listPlaylist.state = audioService.getState();
			}
			audioService.setPlaylist(listPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * LOADED and EXPANDED both adopt the manager's list, reapply the saved repeat and shuffle
	 * modes, sync the service and rebuild the adapter. NOT_LOADED starts an expansion instead.
	 * EXPANDED and ERROR_EXPANDING both end the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ((PLAYLIST_MANAGER_PREFIX + ".broadcast.PLAYLIST_LOADED").equals(action)) {

				// Computed before playlist is replaced, so the service is compared against the
				// list this screen showed before.
				boolean syncAudioService = (audioService != null) &&
						((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();

				Playlist.ShuffleMode playlistMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio72197_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;

					syncServicePlaylist(playlist);

					setupAdapter();
					// A loaded list is saved back through the manager. The expanded case skips
					// this because the expand intent already sets SAVE_AFTER_EXPANDING.
					savePlaylist();
					if (syncAudioService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateNowPlayingState();
					// If the service is paused on this list, the blink is restarted, since no
					// state broadcast will come to start it.
					if (audioService != null) {
						if (isPlayingCurrentPlaylist()) {
							if (audioService.getState() == AudioService.PlaybackState.Paused) {
								if (blinkTimer != null) {
									blinkTimer.start();
								}
							}
						}
					}
				}
			} else if ((PLAYLIST_MANAGER_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
				startPlaylistExpand();
			} else if ((PLAYLIST_MANAGER_PREFIX + ".broadcast.PLAYLIST_EXPANDED").equals(action)) {
				boolean syncAudioService = (audioService != null) &&
						((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();

				Playlist.ShuffleMode playlistMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio72197_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;

					syncServicePlaylist(playlist);

					setupAdapter();
					if (syncAudioService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				showRefreshAction();
			} else if ((PLAYLIST_MANAGER_PREFIX + ".broadcast.ERROR").equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							showRefreshAction();
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Does anything only when the service holds this list. The title is copied only while
	 * trackTitleView is null, which is at first use or after playTrack/onStop cleared it. The time
	 * shows the formatted position or "0:00", and the one-second progress loop starts only while
	 * playing.
	 */
	private void updateNowPlayingState() {
		if ((audioService != null) &&
				isPlayingCurrentPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int progress = audioService.getPosition();
				setCurrentTimeText((progress != -1) ? TimeFormatter.format(progress) : "0:00");

				if (audioService.isPlaying() && (currentTimeView != null)) {
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private static String getAnalyticsEventName() {
		// Returns "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio72197_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	/**
	 * A null URL, or one equal to lastBadHtml, is reported as having no fresh info.
	 */
	private boolean hasNewHtml(String url) {
		return (url != null) && !url.equals(lastBadHtml);
	}

	/**
	 * A template playlist with this activity's id, shuffle mode and repeat OFF is placed with the
	 * manager. The intent carries the four track resource array ids and the save file name.
	 * Refresh progress is shown until the EXPANDED or error broadcast arrives.
	 */
	private void startPlaylistExpand() {
		final Intent intent =
				new Intent(PLAYLIST_MANAGER_PREFIX + ".action.EXPAND", null,
						getApplicationContext(), Radio72197_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Radio72197.this);
		expander.name = PLAYLIST_ID;
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = Radio72197.this.getClass().getName();
		Radio72197_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.FILES_RES_ID", R.array.Radio72197_track_files);
		intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio72197_track_titles);
		intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio72197_track_descriptions);
		intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio72197_track_types);
		intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		hideRefreshAction();
	}

	/**
	 * The manager compares the saved file's age with ageInMillisecs. It answers with
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes the receiver expand afresh.
	 */
	private void startPlaylistLoad(long ageInMillisecs) {
		final Intent intent =
				new Intent(PLAYLIST_MANAGER_PREFIX + ".action.LOAD", null,
						Radio72197.this, Radio72197_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.MAX_AGE_MILLISECS", ageInMillisecs);
		startService(intent);
	}

	private void setupAdapter() {
		// The adapter is created once with this activity as track and context-menu listener; later
		// lists are swapped into it. The saved scroll position is restored each time.
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new TrackListAdapter(Radio72197.this,
					Radio72197.this, Radio72197.this, playlist,
					R.layout.audio_list_row_radio72197));
		} else {
			TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListScroll();

		if ((playlist == null) || (audioService == null)) {
			return;
		}
		// Auto-play starts only if the service is stopped, or paused on another list, so active
		// playback is not interrupted. The request is cleared either way, so it runs at most once.
		if (autoPlayTrack >= 0) {
			boolean syncAudioService = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !syncAudioService)) {
				playTrack(autoPlayTrack);
			}
			autoPlayTrack = -1;
			autoPlayPending = false;
			return;
		}
		if (autoPlayPending) {
			boolean syncAudioService = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !syncAudioService)) {
				playTrack(0);
			}
			autoPlayPending = false;
		}
	}

	/**
	 * -1 means the primary colour comes from the toolbar theme attribute. If that attribute is 0,
	 * the previous toolbarColorValue stays. The tint is then derived from the theme's secondary
	 * colour. The final colour tints the play, pause and stop buttons and the title and time text.
	 */
	private void applyToolbarColors(int swatchTitleTextColor) {
		if (swatchTitleTextColor == -1) {
			int theme = ThemeUtils.resolveAttr(this,
					R.attr.toolbar_theme);
			if (theme != 0) {
				swatchTitleTextColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
				toolbarColorValue = swatchTitleTextColor;
			}
		} else {
			toolbarColorValue = swatchTitleTextColor;
		}
		toolbarTint = toolbarColorValue;

		int theme = ThemeUtils.resolveAttr(this,
				R.attr.toolbar_theme);
		if (theme != 0) {
			toolbarTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), toolbarColorValue);
		}
		ImageView playButton = (ImageView) findViewById(R.id.play);

		if (playButton != null) {
			playButton.setColorFilter(toolbarColorValue, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);

		if (pauseButton != null) {
			pauseButton.setColorFilter(toolbarColorValue, PorterDuff.Mode.SRC_IN);
		}
		TextView titleText = (TextView) findViewById(R.id.track_title);

		if (titleText != null) {
			titleText.setTextColor(toolbarColorValue);
		}
		TextView currentTimeText = (TextView) findViewById(R.id.time_current);

		if (currentTimeText != null) {
			currentTimeText.setTextColor(toolbarColorValue);
		}
		ImageView stopButton = (ImageView) findViewById(R.id.stop);

		if (stopButton != null) {
			stopButton.setColorFilter(toolbarColorValue, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// A swatch of -1 keeps the controls' background. The text colour is always forwarded, and
		// -1 there falls back to the theme lookup.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout contatinerView = (LinearLayout) findViewById(R.id.music_controls);
			if (contatinerView != null) {
				contatinerView.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(textColor);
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
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static checker with the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The class names come from the activity_000_classes string-array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
}
