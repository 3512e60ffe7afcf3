/*
 * Runs a radio screen that lists the station's tracks, binds to a playback service and a cache
 * service, and drives playback by sending start-service intents to the playback service. The
 * playlist is built from resource arrays or loaded and expanded by a playlist manager service. The
 * manager's results arrive as local broadcasts that replace the activity's playlist, which is then
 * handed to the playback service. Playback state reaches the screen through receivers that onStart
 * registers and onStop removes, alongside binding and unbinding. Context menu actions set
 * ringtones after a write-settings step and a storage-permission step, share, manage cached
 * downloads, or open a track info dialog. That dialog is loaded by async tasks while a progress
 * dialog (id 3) is up, and then shown as dialog id 2.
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
import android.content.res.AssetManager;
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
 * Acts as the click listener for the control buttons and as both adapter callbacks: row taps
 * arrive in onTrackClick, and row context menus are built in onCreateTrackContextMenu.
 */
public class Radio75966 extends MivorioActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.ContextMenuListener {
	private static boolean firstRun = true;
	/**
	 * Static, so one checker is shared by every instance; isParentReachable queries it with the
	 * "material" key.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	/**
	 * -1 means not resolved yet; onCreate replaces it with StationNameResolver.getStationIndex,
	 * and the value is passed to getStationName when a share text needs the station name as a
	 * fallback.
	 */
	int defaultColor = -1;
	/**
	 * Display rotation captured at the end of onCreate; stays -1 if no display was returned.
	 */
	private int rotation = -1;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
	 */
	private boolean configRetained;
	protected RecyclerView trackList;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	private LocalBroadcastManager broadcastManager;
	private int toolbarColor;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private String statusText;
	/**
	 * Action id (1 ringtone, 2 notification, 3 alarm) and track index kept while permission
	 * dialogs and system screens are open, because the callbacks that finish the action run later;
	 * -1 in either means nothing is pending, and every finishing or cancelling path puts both back
	 * to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingRingtoneType = -1;
	/**
	 * Refresh action item from the last options menu; null when the menu has not been built or the
	 * item was removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records that the spinner was requested while refreshMenuItem did not exist yet, so
	 * onCreateOptionsMenu can expand it later; it is also saved in the instance state.
	 */
	private boolean refreshSpinning;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item at all.
	 */
	private boolean needRefresh;
	/**
	 * Reloaded from PodcastPreferences on every onStart.
	 */
	private PlayerMode playerType = PlayerMode.STREAM;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private Toast toast = null;
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * serviceBound and cacheBound follow the two service connections; bindRequested stops onStart
	 * from binding again while a bind is still outstanding, and onStop clears it only after
	 * unbinding the audio service.
	 */
	private boolean serviceBound = false;
	private boolean cacheBound = false;
	private boolean bindRequested = false;
	/**
	 * These flags gate both whether onCreateTrackContextMenu adds an entry and whether
	 * onContextItemSelected acts on it.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	private TextView titleView;
	private boolean playlistExpandable;
	/**
	 * When set, the first track (index 0) is played as soon as the service and the playlist are
	 * both available; onCreate resets it.
	 */
	private boolean startPlaybackPending;
	/**
	 * Alternates on each blinkRunner tick to hide and show the elapsed time.
	 */
	private boolean timeBlinkVisible = false;
	/**
	 * Created while the activity is constructed, so posts run on that thread's looper;
	 * showTrackInfo and the error paths post dialog and toast work through it.
	 */
	private final Handler mainHandler = new Handler();
	/**
	 * Track index taken from the launching intent's "AutoPlayTrack" extra; whichever of
	 * onServiceConnected or updateTrackList gets to it first plays it once and sets it back to -1.
	 */
	private int autoPlayTrack = -1;
	private TextView currentTimeView;
	private SeekBar seekBar;
	private TrackInfoTask pendingInfoLoader;
	private Radio75966.TrackCacheTask cacheTask;
	private View trackInfoView;
	// -------------------------------------------------------------------------------
	// Audio service binding
	// -------------------------------------------------------------------------------
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		// Picks the service out of the binder, refreshes the controls and restarts the blinking
		// clock when the service is paused on this playlist. It then reconciles playlists: an
		// empty service list is given ours, and a service list equal to ours is adopted in place
		// of ours, so the service and the adapter share one object. Finally it starts a pending
		// autoplay track, or track 0 if playback was requested without an index.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			syncPlaybackUi();
			// Paused playback shows a blinking clock, the same as the Paused branch in
			// AudioServiceReceiver.
			if (audioService != null && isPlaybackActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkRunner != null)
					blinkRunner.start();
			}
			if (playlist != null) {
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					// A service with no tracks gets this playlist, but autoplay is turned off so
					// nothing starts without a request.
					if (servicePlaylist == null || servicePlaylist.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
					} else {
						// Taking the service's instance means index and state changes the service
						// makes later also show in this list; a different playlist is left
						// untouched in the service.
						if (playlist.isSamePlaylist(servicePlaylist)) {
							playlist = servicePlaylist;
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							TrackListAdapter adapter = (TrackListAdapter) trackList.getAdapter();
							if (adapter != null)
								adapter.setPlaylist(servicePlaylist);
						}
					}
					// A specific track from the intent wins over the generic start request, and
					// both flags are cleared so playback is started only once.
					if (autoPlayTrack >= 0) {
						Radio75966.this.playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						startPlaybackPending = false;
					} else if (startPlaybackPending) {
						Radio75966.this.playTrack(0);
						startPlaybackPending = false;
					}
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag changes; the audioService reference is kept until onDestroy clears it.
			serviceBound = false;
		}
	};
	/**
	 * When the cache service connects, it selects the cache file and preloads this station's file,
	 * then starts a TrackCacheTask that reconciles cache entries with the playlist. The task's
	 * owner must be set before execute, because doInBackground reads every field through it.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.preloadFile("Radio75966_cache.dat");
			cacheTask = new TrackCacheTask();
			cacheTask.owner = Radio75966.this;
			cacheTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// Drops the info loader reference together with the binding.
			pendingInfoLoader = null;
		}
	};
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	// -------------------------------------------------------------------------------
	// Current time blinker
	// -------------------------------------------------------------------------------
	private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});
	/**
	 * Copies the service position into the seek bar and the time text, then reposts itself one
	 * second later only while the service is still playing, so the loop ends on its own once
	 * playback stops or pauses. A position of -1 is shown as "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int dur = audioService.getPosition();
					if (dur != -1) {
						seekBar.setProgress(dur);
						setCurrentTimeText(TimeFormatter.format(dur));
					} else {
						seekBar.setProgress(dur);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				} else {
					int dur = audioService.getPosition();
					if (dur != -1) {
						setCurrentTimeText(TimeFormatter.format(dur));
					} else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
						currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
	/**
	 * Stores the pending action, then makes sure write-external-storage is granted. If it is not
	 * granted, it either shows a rationale dialog whose OK button requests it, or requests it at
	 * once. The request code is the action id, so onRequestPermissionsResult receives 1, 2 or 3.
	 * If it is already granted, the action runs right away and the pending values are cleared.
	 */
	private void requestStoragePermission(int actionId, int trackIndex) {
		pendingRequestCode = actionId;
		pendingRingtoneType = trackIndex;
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// The rationale dialog comes first when the platform says the user should be told
				// why before being asked again.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Radio75966.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
										break;
									// The Cancel button also lands here, since showConfirmDialog
									// wires both buttons to this listener; any answer other than
									// OK abandons the pending action.
									default:
										pendingRequestCode = -1;
										pendingRingtoneType = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, actionId);
			}
		} else {
			// Maps action ids to RingtoneManager types: 1 gives TYPE_RINGTONE, 2 gives
			// TYPE_NOTIFICATION and 3 gives TYPE_ALARM; any other id does nothing.
			switch (actionId) {
				case 1:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}
	/**
	 * Asks the playlist manager service to load this station's JSON playlist, passing
	 * maxAgeMilliseconds on to it; the outcome returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast to PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		Intent intent = new Intent("com.mivorio.dev396765.app388447.Radio75966.PlaylistManager.action.LOAD", null, this,
				Radio75966_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.FILENAME", "Radio75966_playlist.json");
		intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}
	/**
	 * State of the track info dialog; onSaveInstanceState stores it and onCreate restores it, so
	 * the dialog can be refilled after the activity is recreated.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * Item whose info is being fetched while progress dialog 3 is shown; it is saved as a
	 * parcelable so a recreated activity can detect the unfinished fetch.
	 */
	AudioItem pendingAudioItem;
	/**
	 * Running info loader; cancelled when progress dialog 3 is cancelled and in onDestroy.
	 */
	TrackInfoLoader infoTask;
	/**
	 * URL that isNewBadHtml compares against; it is volatile because loader callbacks may touch it
	 * off the main thread.
	 */
	volatile String lastBadHtml;

	/**
	 * Builds the share text for an item: the title, then album, artist and year in that order
	 * inside parentheses with ", " between them, followed by the URI for web links. For example,
	 * title "Song", album "A", no artist and year "1999" gives "Song (A, 1999)". With no title,
	 * the URI alone is used. The result always goes through R.string.listening_to, even when the
	 * label is empty.
	 */
	private String buildTrackLabel(AudioItem item) {
		String track = "";
		if (item != null) {
			String trackName = item.title;
			if (trackName != null && trackName.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Parentheses are added only when at least one of the three details exists; a bare
				// title has none.
				if (hasAlbum || hasArtist || hasYear) {
					track = trackName + " (";
					if (hasAlbum) {
						track += album;
						if (hasArtist)
							track += ", " + artist;
						if (hasYear)
							track += ", " + year;
					} else if (hasArtist) {
						track += artist;
						if (hasYear)
							track += ", " + year;
					} else if (hasYear) {
						track += year;
					}
					track += ")";
				} else {
					track = trackName;
				}
				// Web links also carry their address; a space separates it from the label when the
				// label is not empty.
				if (item.isWebLink()) {
					if (track.length() > 0)
						track = track + " ";
					track = track + item.uri;
				}
			} else {
				String path = item.uri;
				if (path != null && path.length() > 0) {
					track = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, track);
	}

	/**
	 * Called when an info loader finishes. It clears the loader and the pending item at once, then
	 * does the dialog work on mainHandler: it closes progress dialog 3, fills the fields, resets
	 * the scroll to the top and opens dialog 2. It also logs whether the item's URL differs from
	 * lastBadHtml.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
		infoTask = null;
		pendingAudioItem = null;
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					applyTrackInfo(item, trackInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// showDialog(2) leads to onPrepareDialog, which copies the fields just set
					// into the dialog views, so applyTrackInfo must run first.
					showDialog(2);
					boolean validUrl = isNewBadHtml(item.uri);
					Analytics.logEvent("Radio", "Show Track Info", validUrl ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

	/**
	 * Writes the mode into both the activity's playlist and the service's, because the two can be
	 * different objects. It then saves the mode name under PLAYLIST_MODE, where getPlaylistMode
	 * reads it first, and shows the message only when it is non-empty: menu items pass null, while
	 * the shuffle indicator passes a confirmation text.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so a getPlaylistMode call right after sees the new
				// value.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Applies the repeat mode through the service's setter and to the activity's playlist, then
	 * saves it under REPEAT_MODE, which getSavedRepeatMode restores when a playlist is loaded or
	 * expanded; the toast follows the same null or empty rule as setShuffleMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Fills the dialog fields from the item and the fetched info. A null info, or the identical
	 * TrackInfo.empty() instance, leaves only the item title. Otherwise the song title is appended
	 * after a blank line, and the shoutcast block gets five lines: online or offline (status
	 * non-zero means online), current and unique listeners, peak, max and bitrate. Artist, album
	 * and year are cleared on both paths, so onPrepareDialog hides those rows.
	 */
	private void applyTrackInfo(AudioItem item, TrackInfo trackInfo) {
		if (trackInfo == null || trackInfo == TrackInfo.empty()) {
			trackInfoTitle = item.title;
			trackInfoArtist = "";
			trackInfoAlbum = "";
			trackInfoYear = "";
			trackInfoShoutcast = "";
		} else {
			String separator = System.getProperty("line.separator");
			if (trackInfo.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + separator + separator + trackInfo.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			trackInfoArtist = "";
			trackInfoAlbum = "";
			trackInfoYear = "";
			trackInfoShoutcast = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
					+ separator
					+ getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners)
					+ separator
					+ getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
					+ separator
					+ getString(R.string.metadata_max_listeners, trackInfo.maxListeners)
					+ separator
					+ getString(R.string.metadata_bitrate, trackInfo.bitrate);
		}
		trackInfoDescription = item.description;
	}

	/**
	 * True only for a non-null URL that differs from lastBadHtml; onPrepareDialog uses it to
	 * decide whether a live stream's metadata is fetched at all.
	 */
	private boolean isNewBadHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Both buttons report to confirmListener, which tells them apart by the which argument;
	 * cancelListener covers back presses and outside touches, which call neither button.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener confirmListener,
								   DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, confirmListener)
				.setNegativeButton(android.R.string.cancel, confirmListener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * Stores the pending action first, so it survives the trip to the system screen. OK opens the
	 * system write-settings page for this package with request code 50, and onActivityResult
	 * continues from there; Cancel, or dismissing the dialog, abandons the action.
	 */
	private void requestWriteSettingsPermission(int actionId, int trackIndex) {
		pendingRequestCode = actionId;
		pendingRingtoneType = trackIndex;
		DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev396765.app388447"));
						startActivityForResult(intent, 50);
						break;
					default:
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), onClick, onCancel);
	}

	/**
	 * Request code 50 is the write-settings screen. If the permission is now granted and an action
	 * is pending, the chain moves on to the storage-permission step with the stored values; if it
	 * is still missing, the pending action is dropped. Every code is still passed to super.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
						requestStoragePermission(pendingRequestCode, pendingRingtoneType);
					}
				} else {
					pendingRequestCode = -1;
					pendingRingtoneType = -1;
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Hands a newly loaded list to the service while keeping the service's playing position. If
	 * the service holds a list that is neither our object nor the same playlist, it returns and
	 * leaves the service alone. Otherwise the service's current index is reused when it still
	 * points at the service's current item. If not, that item is looked up in the new list, first
	 * as an item and then by URI. For example, index 4 still matching the current item makes the
	 * new list's index 4, while a stale index with the item found at 6 makes it 6.
	 */
	private void syncPlaylistToService(Playlist servicePlaylist) {
		if (audioService != null && servicePlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.prepare();
				if (!currentPlaylist.isSameObject((Object) playlist)) {
					if (!currentPlaylist.isSamePlaylist(servicePlaylist)) {
						// A different playlist is playing, so it is not replaced.
						return;
					}
					int playingIndex = currentPlaylist.getCurrentIndex();
					if (playingIndex == -1
							|| !AudioItem.areSame(currentPlaylist.getItem(playingIndex), audioService.getCurrentItem())) {
						AudioItem trackItem = audioService.getCurrentItem();
						if (trackItem != null) {
							playingIndex = servicePlaylist.indexOf(trackItem);
							if (playingIndex == -1)
								playingIndex = servicePlaylist.indexOfUri(trackItem.uri);
						} else {
							playingIndex = -1;
						}
					}
					// A lookup that found nothing gives -1, and then the new list keeps its own
					// index.
					boolean isIndexValid = servicePlaylist.isValidIndex(playingIndex);
					if (isIndexValid)
						servicePlaylist.setCurrentIndex(playingIndex);
				}
				// The service's playback state is copied whenever the service already had a list,
				// so the new list reports the same state to saveScrollPosition and the adapter.
				servicePlaylist.state = audioService.getState();
			}
			// Reached also when the service had no list, which simply receives this one.
			audioService.setPlaylist(servicePlaylist);
			audioService.playerType = 3;
		}
	}
	/**
	 * False only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing manager
	 * counts as capable. This hides and refuses the ringtone action on devices without a phone
	 * radio.
	 */
	private boolean isPhoneCapable() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	/**
	 * Reuses one Toast, so rapid messages replace each other instead of queueing; null or empty
	 * messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	/**
	 * The view is looked up once and cached; if the layout lacks it the text is dropped, and the
	 * cache stays null so the next call tries again.
	 */
	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(timeText);
	}
	/**
	 * A swatch of -1 means the color comes from the toolbar_theme attribute's primary color; if
	 * that attribute resolves to 0, primaryColor keeps its previous value. The secondary color is
	 * derived from the primary when the theme exists. The play, pause and stop icons are tinted
	 * with SRC_IN, so only their shapes take the color, and the title and time texts are colored
	 * the same.
	 */
	private void applyToolbarColors(int swatchColor) {
		if (swatchColor == -1) {
			int defStyleRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (defStyleRes != 0) {
				primaryColor = swatchColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, defStyleRes));
			}
		} else {
			primaryColor = swatchColor;
		}
		secondaryColor = primaryColor;
		int defStyleRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (defStyleRes != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, defStyleRes), primaryColor);
		}
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(primaryColor);
		}
		ImageView stopView = (ImageView) findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream and, for the ringtone type only, the device can make calls. Each
	 * failed check shows its own toast. When all pass, SetRingtoneService receives the item, the
	 * playlist folder and the type, and its result arrives at SetRingtoneReceiver.
	 */
	private void setAsRingtone(int position, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem = null;
				// An invalid index, including -1 from a cleared pending value, leaves audioItem
				// null and leads to the "could not get selected item" toast.
				if (playlist.isValidIndex(position)) {
					audioItem = playlist.getItem(position);
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneLabel(type)),
								Toast.LENGTH_LONG).show();
					} else if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev396765.app388447.SetRingtoneService.AUDIO_ITEM", audioItem);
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(type)),
					Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Stores the text in statusText, which is saved across recreation and compared against the
	 * no-track placeholder, and shows it in the title view, which is looked up lazily.
	 */
	private void setTrackTitle(String titleText) {
		statusText = titleText;
		if (titleView == null)
			titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(titleText);
	}
	/**
	 * Moves the playlist cursor and then reads the item from the adapter, so the adapter must
	 * already show this playlist. Nothing more happens without an item or a service. Otherwise the
	 * service gets the playlist and a play intent carrying TRACK_INDEX; if it is not bound yet,
	 * the same intent is used to bind, and onServiceConnected finishes the setup.
	 */
	private void playTrack(int position) {
		if (playlist != null)
			playlist.setCurrentIndex(position);
		TrackListAdapter adapter = (TrackListAdapter) trackList.getAdapter();
		AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev396765.app388447.extra.TRACK_INDEX", position);
			startService(intent);
			// Clearing the cached title view makes syncPlaybackUi take the now-playing text from
			// the service again, since it only sets the title when titleView is null.
			titleView = null;
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				syncPlaybackUi();
			}
		}
	}
	/**
	 * Returns the display name used in the error toasts; any type other than the three
	 * RingtoneManager constants throws IllegalArgumentException, and the callers here only pass
	 * those three.
	 */
	private String getRingtoneLabel(int type) {
		int nameId;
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
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return getString(nameId);
	}
	/**
	 * One private preferences file holds both PLAYLIST_MODE and REPEAT_MODE.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.mivorio.dev396765.app388447.AudioActivity", Context.MODE_PRIVATE);
	}
	/**
	 * A saved mode wins; without one it falls back to the activity's playlist, then the service,
	 * then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw.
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
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Missing preferences or a missing key give OFF; an unknown stored name makes valueOf throw.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences prefs = getAudioPreferences();
		String name = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
		return name != null ? Playlist.RepeatMode.valueOf(name) : Playlist.RepeatMode.OFF;
	}
	@Override
	public final void onTrackClick(int position) {
		if (position < 0)
			return;

		playTrack(position);
		analyticsEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio75966");
	}
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = null;
			audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && isPhoneCapable())
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled) {
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;
		int trackIndex = item.getItemId();
		if (trackIndex != View.NO_ID) {
			switch (item.getGroupId()) {
				case 1:
					if (ringtoneEnabled) {
						// Write-settings comes first; once it is granted, requestStoragePermission
						// handles storage and then sets the sound.
						if (canWriteSettings()) {
							requestStoragePermission(1, trackIndex);
						} else {
							requestWriteSettingsPermission(1, trackIndex);
						}
					}
					break;
				case 2:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(2, trackIndex);
						} else {
							requestWriteSettingsPermission(2, trackIndex);
						}
					}
					break;
				case 3:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(3, trackIndex);
						} else {
							requestWriteSettingsPermission(3, trackIndex);
						}
					}
					break;
				case 4:
					if (shareEnabled) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null) {
								// The share text is the same label the options-menu share builds
								// for a playlist item.
								String track = buildTrackLabel(audioItem);
								if (track.length() == 0)
									track = getString(R.string.listening_to, StationNameResolver.getStationName(this, defaultColor));
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, track);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null)
							startActivity(intent);
					}
					break;
				case 11:
					// Queues a download that starts playback when it finishes. The play intent
					// carries the track, player type, playlist id, manager action prefix, title
					// and a PendingIntent to reload this playlist, and it is wrapped in its own
					// PendingIntent. Both PendingIntents use fresh request codes from
					// RequestCodeGenerator because PendingIntents for the same component and
					// action that differ only in extras would otherwise be the same one.
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							int requestCode = RequestCodeGenerator.next();
							Playlist listCopy = playlist;
							String trackTitle = audioItem.title;
							Intent intent = new Intent("com.mivorio.dev396765.app388447.audio.action.PLAY", null, this, AudioService.class);
							intent.putExtra("com.mivorio.dev396765.app388447.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.mivorio.dev396765.app388447.extra.PLAYER_TYPE", 3);
							if (listCopy != null)
								intent.putExtra("com.mivorio.dev396765.app388447.extra.PLAYLIST_ID", listCopy.id);
							intent.putExtra("com.mivorio.dev396765.app388447.extra.PLAYLIST_MANAGER_PREFIX",
									Radio75966_PlaylistManager.getActionPrefix());
							if (trackTitle != null && !trackTitle.isEmpty())
								intent.putExtra("com.mivorio.dev396765.app388447.extra.TITLE", trackTitle);
							Intent listIntent = Radio75966_PlaylistManager.createLoadIntent(this, "Radio75966_playlist.json");
							intent.putExtra("com.mivorio.dev396765.app388447.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, RequestCodeGenerator.next(), listIntent, 0));
							PendingIntent pending = PendingIntent.getService(this, requestCode, intent, 0);
							if (pending != null) {
								// The bound cache service is called directly; when it is not
								// bound, the same request is sent as a DOWNLOAD start intent with
								// AUTOPLAY set.
								if (audioCacheService != null) {
									audioCacheService.startDownload(audioItem.uri, false, true, pending);
								} else {
									intent = new Intent("com.mivorio.dev396765.app388447.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev396765.app388447.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.mivorio.dev396765.app388447.extra.AUTOPLAY", true);
									intent.putExtra("com.mivorio.dev396765.app388447.extra.AUTOPLAY_INTENT", pending);
									startService(intent);
								}
								analyticsEventName();
								getActivityTitleForAnalytics();
								Analytics.logEvent("Radio", "Play", "Radio75966");
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case 12:
					// Same download without autoplay; live streams and non-downloadable items are
					// ignored.
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (audioCacheService == null) {
								Intent intent = new Intent("com.mivorio.dev396765.app388447.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev396765.app388447.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev396765.app388447.extra.AUTOPLAY", false);
								startService(intent);
							} else {
								audioCacheService.download(audioItem.uri);
							}
						}
					}
					break;
				case 13:
					// Cancelling needs the bound cache service; there is no intent fallback here.
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				case 14:
				case 15:
					playTrack(trackIndex);
					analyticsEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio75966");
					break;
				case 16:
					// Pausing acts only on the row that is the service's current track in this
					// playlist, so pausing from any other row does nothing.
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case 17:
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case 18:
					// For the current track, playback is stopped and the cache priority is reset
					// to 0; for other rows only the priority is reset, and only when the cache
					// service is bound. The list is redrawn if either happened.
					if (audioService != null && playlist != null) {
						boolean changed = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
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
							RecyclerView.Adapter adapter = trackList.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;
				case 19:
					// Deletes the cached file, directly or through a DELETE intent when the cache
					// service is not bound.
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							if (audioCacheService == null) {
								Intent intent = new Intent("com.mivorio.dev396765.app388447.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev396765.app388447.extra.FROM_URI", audioItem.uri);
								startService(intent);
							} else {
								audioCacheService.deleteCached(audioItem.uri);
							}
						}
					}
					break;
				case 6:
					// Remembers the item and opens progress dialog 3; onPrepareDialog starts the
					// actual loader.
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							pendingAudioItem = audioItem;
							showDialog(3);
						}
					}
					break;
				default:
					handled = super.onContextItemSelected(item);
					break;
			}
			return handled;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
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
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio75966_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID the inflated layout keeps the id from its own layout file.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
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
		trackList = (RecyclerView) findViewById(R.id.recycler);
		trackList.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);
		// Resolved only once, because the field starts at -1.
		if (defaultColor == -1)
			defaultColor = StationNameResolver.getStationIndex(this);
		boolean expandIfNeeded = false;
		// Restore saved state
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingAudioItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// An info fetch that was still running when the activity was destroyed makes the
			// playlist load below pass 0 instead of one day as the maximum age.
			if (pendingAudioItem != null)
				expandIfNeeded = true;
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
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent startIntent = getIntent();
		if (startIntent != null) {
			autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
			startIntent.getBooleanExtra("fromNotification", false);
		}
		startPlaybackPending = false;
		if (!Radio75966_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio75966_track_types, R.array.Radio75966_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				loadPlaylist(showingTrackInfo || expandIfNeeded ? 0 : DateUtils.DAY_IN_MILLIS);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Radio75966/radio_playlist_13";
				expander = expander.withResources(this, R.array.Radio75966_track_files, R.array.Radio75966_track_titles,
						R.array.Radio75966_track_descriptions, R.array.Radio75966_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClassName = getClass().getName();
				// Playlists that cannot be expanded are built here from resource arrays and shown
				// at once, without the manager service.
				playlist = expander.build();
				updateTrackList();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio75966_track_types, R.array.Radio75966_track_files);
				needRefresh = playlistExpandable;
			}
			if (Radio75966_PlaylistManager.isExpanding(this)) {
				showRefreshSpinner();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display currentDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (currentDisplay != null) {
			rotation = currentDisplay.getRotation();
		}
		// -1 makes the toolbar theme supply the color until onToolbarSwatchReady provides one.
		applyToolbarColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialogInterface, int which) {
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						}).create();
				break;
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingAudioItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Scrolls to the row saved by saveScrollPosition in this activity's own preferences; the
	 * default is row 0.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(0);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}
	/**
	 * Saves the first fully visible row, or 0 when no row is fully visible, together with the
	 * playlist's state name and current index; it runs from onPause and before a manual refresh.
	 */
	private void saveScrollPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(0);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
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
	 * True only when the service exists and holds the same playlist as this activity; the
	 * receivers and UI updates use it so broadcasts about another playlist leave this screen
	 * alone.
	 */
	private boolean isPlaybackActive() {
		boolean active = audioService != null && playlist != null;
		if (active) {
			active = playlist.isSamePlaylist(audioService.getPlaylist());
		}
		return active;
	}
	/**
	 * Exactly one of play and pause is visible; a playing flag counts only when the service is
	 * playing this playlist.
	 */
	private void updatePlayButtons(boolean playing) {
		boolean isPlaying = playing && isPlaybackActive();
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			if (isPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			if (isPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
	}

	/**
	 * Before Android M, writing system settings needs no runtime grant, so this is always true
	 * there.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else
			return true;
	}
	/**
	 * Expands the refresh item's action view if the menu exists; otherwise it records the request
	 * so onCreateOptionsMenu can expand it.
	 */
	private void showRefreshSpinner() {
		boolean startSpinner = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startSpinner = false;
		}
		refreshSpinning = startSpinner;
	}
	private void hideRefreshSpinner() {
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		refreshSpinning = false;
	}
	/**
	 * Does nothing unless the service is on this playlist. It sets the title from the service only
	 * when the title view is not cached, shows the elapsed time (or "0:00" without a track or
	 * position), starts the progress loop after one second while playing, and updates the buttons.
	 */
	private void syncPlaybackUi() {
		if (audioService != null && isPlaybackActive()) {
			if (audioService.hasCurrentTrack()) {
				if (titleView == null)
					setTrackTitle(audioService.getNowPlayingText());
				int dur = audioService.getPosition();
				setCurrentTimeText(dur != -1 ? TimeFormatter.format(dur) : "0:00");
				if (audioService.isPlaying()) {
					if (currentTimeView != null) {
						currentTimeView.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
					}
				}
			} else {
				setCurrentTimeText("0:00");
			}
			updatePlayButtons(audioService.isPlaying());
		}
	}
	/**
	 * The playlist is handed to the manager through a static setter before the SAVE intent, which
	 * names only the file.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev396765.app388447.Radio75966.PlaylistManager.action.SAVE", null, this,
				Radio75966_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.FILENAME", "Radio75966_playlist.json");
		Radio75966_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	/**
	 * Registers a freshly built playlist with the manager, this time without the resource arrays
	 * that onCreate uses, then sends those array ids with EXPAND and asks for a save afterwards.
	 * The spinner runs until PLAYLIST_EXPANDED, or an ERROR broadcast with ERROR_EXPANDING, hides
	 * it.
	 */
	private void refreshPlaylistFromService() {
		Intent requestIntent = new Intent("com.mivorio.dev396765.app388447.Radio75966.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio75966_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Radio75966/radio_playlist_13";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio75966_PlaylistManager.setCurrentPlaylist(expander.build());
		requestIntent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio75966_track_files);
		requestIntent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio75966_track_titles);
		requestIntent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio75966_track_descriptions);
		requestIntent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio75966_track_types);
		requestIntent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.FILENAME", "Radio75966_playlist.json");
		requestIntent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(requestIntent);
		showRefreshSpinner();
	}
	/**
	 * Creates the adapter the first time and swaps the playlist into it afterwards, then restores
	 * the scroll. A pending autoplay track, or the generic start request as track 0, plays only if
	 * the service is stopped, or paused on a different playlist. For example, a service paused on
	 * this same playlist keeps its paused track.
	 */
	private void updateTrackList() {
		if (trackList == null)
			return;
		boolean hadAdapter = trackList.getAdapter() != null;
		if (!hadAdapter)
			trackList.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio75966));
		else {
			TrackListAdapter adapter = (TrackListAdapter) trackList.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		restoreScrollPosition();
		if (playlist != null && audioService != null) {
			boolean samePlaylist;
			if (autoPlayTrack >= 0) {
				samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// The && binds tighter than ||, so a stopped service always qualifies and a paused
				// one only when it holds another playlist.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// With nothing pending it returns before the flag reset below, which is harmless
				// because the flag is already false.
				if (!startPlaybackPending)
					return;
				samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
					playTrack(0);
			}
			startPlaybackPending = false;
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	private static String analyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio75966_activity_title);
	}

	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerMode(this);
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent serviceIntent = new Intent("com.mivorio.dev396765.app388447.audio.action.START", null, this, AudioService.class);
			// Binding uses a START action intent carrying the same player type value that this
			// class uses elsewhere.
			serviceIntent.putExtra("com.mivorio.dev396765.app388447.extra.PLAYER_TYPE", 3);
			bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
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
			IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app388447.Radio75966.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev396765.app388447.Radio75966.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev396765.app388447.Radio75966.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev396765.app388447.Radio75966.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev396765.app388447.Radio75966.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}
		syncPlaybackUi();
	}
	@Override
	public void onResume() {
		super.onResume();
	}
	@Override
	public void onPause() {
		super.onPause();
		saveScrollPosition();
		configRetained = false;
	}
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	@Override
	public void onStop() {
		super.onStop();
		if (blinkRunner != null) {
			blinkRunner.stop();
		}
		if (playlistExpandable) {
			if (!Radio75966_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			// Resetting bindRequested lets the next onStart bind again.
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
		titleView = null;
		seekBar = null;
		hideRefreshSpinner();
	}
	@Override
	public void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingAudioItem = null;
		audioService = null;
		super.onDestroy();
	}
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (pendingAudioItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingAudioItem);
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View vg = trackInfoView.findViewById(R.id.scrollview);
			if (vg != null) {
				trackInfoScrollY = vg.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus playlistState = Radio75966_PlaylistManager.readStatus(this);
			if (playlistState == PlaylistStatus.EXPANDED) {
				refreshPlaylistFromService();
			}
			else if (playlistState == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (showShareAction) {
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
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning)
				showRefreshSpinner();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			case R.id.refresh:
				saveScrollPosition();
				refreshPlaylistFromService();
				handled = true;
				analyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Refresh", "Radio75966");
				Analytics.logEvent("Radio", "Refresh", null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				handled = playlist != null;
				if (handled)
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				break;
			case R.id.repeat_mode_single:
				handled = playlist != null;
				if (handled)
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				break;
			case R.id.repeat_mode_all:
				handled = playlist != null;
				if (handled)
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				break;
			case R.id.goto_current_track:
				// This item always shows the "no current track" toast.
				handled = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.share:
				handled = true;
				String shareText = "";
				// Prefers the service's now-playing text unless it is the no-track placeholder,
				// adding the URI for web links. Without a service track it uses the label of the
				// playlist's current item, and the station name is the last fallback when both
				// give nothing.
				if (audioService != null && audioService.hasCurrentTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, title);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isWebLink()) {
						if (shareText.length() > 0)
							shareText += " ";
						shareText += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = buildTrackLabel(playlist.getCurrentItem());
				}
				if (shareText.length() == 0)
					shareText = getString(R.string.listening_to, StationNameResolver.getStationName(this, defaultColor));
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(sendIntent);
				break;
			default:
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev396765.app388447.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev396765.app388447.extra.PLAYER_TYPE", 3);
					startService(intent);
					analyticsEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio75966");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev) {
				if (isPlaybackActive()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlaybackActive()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// The toggle reads the effective mode from getPlaylistMode, so a saved preference
				// decides the current state.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a playlist
				// it starts from OFF.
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
	 * Reconciles cache entries with the playlist in the background, reading the activity's fields
	 * through owner. For items whose cache entry is complete it checks files, starts queued
	 * downloads while connected and resets stale PLAYING or STREAMING entries to STOPPED. When the
	 * service plays this playlist, the current item's entry then gets PLAYING, STREAMING or
	 * PAUSED. The result is true when anything was changed, and onPostExecute then redraws the
	 * list.
	 */
	final class TrackCacheTask extends AsyncTask {
		Radio75966 owner;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean result = false;
			Playlist playlist = owner.playlist;
			if (playlist != null && owner.audioCacheService != null) {
				boolean connected = NetworkState.isConnected();
				if (owner.audioService != null) {
					boolean isServicePlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					// When the service plays another playlist, the current item is
					// AudioItem.empty(), and isServicePlaylist being false already skips the
					// current-item updates below.
					AudioItem currentAudioItem = isServicePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int size = owner.playlist.size();
					for (int i = 0; i < size; i++) {
						if (isCancelled())
							break;
						AudioItem audioItem = owner.playlist.getItem(i);
						if (audioItem != null) {
							String path = audioItem.uri;
							boolean isCurrent = audioItem.isSameItem(currentAudioItem);
							if (owner.audioCacheService.isComplete(path)) {
								CacheItem cacheItem = owner.audioCacheService.getCacheItem(path);
								// A kept item whose file is not found loses its keep flag.
								if (cacheItem.pinned) {
									boolean fileExists = false;
									if (owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
										File file = new File(owner.audioCacheService.getFilePath(cacheItem.fileName));
										fileExists = file.exists();
									}
									if (!fileExists) {
										owner.audioCacheService.setItemFlag(path, false);
										result = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = false;
									if (owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
										File file = new File(owner.audioCacheService.getFilePath(cacheItem.fileName));
										fileExists = file.exists();
									}
									if (fileExists) {
										owner.audioCacheService.setItemFlag(path, true);
									} else {
										owner.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
									}
									result = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued items start downloading while connected if they can be
								// cached and are not live streams.
								if (connected && state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										owner.audioCacheService.download(audioItem.uri);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									// Only the service's current item of this playlist may stay
									// PLAYING or STREAMING.
									if (!isServicePlaylist || !isCurrent) {
										owner.audioCacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
										result = true;
									}
								}
							}
							if (isServicePlaylist) {
								if (isCurrent) {
									CacheItem.CacheState state;
									if (owner.audioService.isPlaying()) {
										if (owner.audioService.isStreaming())
											state = CacheItem.CacheState.STREAMING;
										else
											state = CacheItem.CacheState.PLAYING;
									} else if (owner.audioService.isPaused()) {
										state = CacheItem.CacheState.PAUSED;
									} else {
										// A stopped service writes no state for the current item.
										continue;
									}
									owner.audioCacheService.setItemStatus(path, state);
									result = true;
								}
							}
						}
					}
				} else {
					// Without the audio service only the file checks run; download and playback
					// states are left as they are.
					int size = owner.playlist.size();
					for (int i = 0; i < size; i++) {
						if (isCancelled())
							break;
						AudioItem audioItem = owner.playlist.getItem(i);
						if (audioItem != null) {
							String path = audioItem.uri;
							if (owner.audioCacheService.isComplete(path)) {
								CacheItem cacheItem = owner.audioCacheService.getCacheItem(path);
								if (cacheItem.pinned) {
									boolean fileExists = false;
									if (owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
										File file = new File(owner.audioCacheService.getFilePath(cacheItem.fileName));
										fileExists = file.exists();
									}
									if (!fileExists) {
										owner.audioCacheService.setItemFlag(path, false);
										result = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = false;
									if (owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
										File file = new File(owner.audioCacheService.getFilePath(cacheItem.fileName));
										fileExists = file.exists();
									}
									if (fileExists) {
										owner.audioCacheService.setItemFlag(path, true);
									} else {
										owner.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
									}
									result = true;
								}
							}
						}
					}
				}
			} else if (owner.playlist != null) {
				AudioCacheService service = owner.audioCacheService;
			}
			return result;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean doRefresh = (Boolean) result;
			// A cancelled task never touches the list; onStop cancels it, and then onPostExecute
			// is not called anyway.
			if (!isCancelled() && doRefresh) {
				if (owner.trackList != null) {
					RecyclerView.Adapter adapter = owner.trackList.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(toolbarColor);
		}
		applyToolbarColors(titleColor);
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Allowed parent activities come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				if (showingTrackInfo) {
					if (trackInfoView != null) {
						TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
						if (titleText != null) {
							if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
								titleText.setText(getString(R.string.track_has_no_title));
							} else {
								titleText.setText(trackInfoTitle);
							}
						}
						View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
						View artistLine = trackInfoView.findViewById(R.id.artist_line);
						TextView artistValue = (TextView) trackInfoView.findViewById(R.id.artist_text);
						if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
							if (artistLabel != null)
								artistLabel.setVisibility(View.VISIBLE);
							if (artistLine != null)
								artistLine.setVisibility(View.VISIBLE);
							if (artistValue != null) {
								artistValue.setText(trackInfoArtist);
								artistValue.setVisibility(View.VISIBLE);
							}
						} else {
							if (artistLabel != null)
								artistLabel.setVisibility(View.GONE);
							if (artistLine != null)
								artistLine.setVisibility(View.GONE);
							if (artistValue != null)
								artistValue.setVisibility(View.GONE);
						}
						View albumLabel = trackInfoView.findViewById(R.id.album_heading);
						View albumLine = trackInfoView.findViewById(R.id.album_line);
						TextView albumValue = (TextView) trackInfoView.findViewById(R.id.album_text);
						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
							if (albumLabel != null)
								albumLabel.setVisibility(View.VISIBLE);
							if (albumLine != null)
								albumLine.setVisibility(View.VISIBLE);
							if (albumValue != null) {
								albumValue.setText(trackInfoAlbum);
								albumValue.setVisibility(View.VISIBLE);
							}
						} else {
							if (albumLabel != null)
								albumLabel.setVisibility(View.GONE);
							if (albumLine != null)
								albumLine.setVisibility(View.GONE);
							if (albumValue != null)
								albumValue.setVisibility(View.GONE);
						}
						View yearLabel = trackInfoView.findViewById(R.id.year_heading);
						View yearLine = trackInfoView.findViewById(R.id.year_line);
						TextView yearValue = (TextView) trackInfoView.findViewById(R.id.year_text);
						if (trackInfoYear != null && trackInfoYear.length() > 0) {
							if (yearLabel != null)
								yearLabel.setVisibility(View.VISIBLE);
							if (yearLine != null)
								yearLine.setVisibility(View.VISIBLE);
							if (yearValue != null) {
								yearValue.setText(trackInfoYear);
								yearValue.setVisibility(View.VISIBLE);
							}
						} else {
							if (yearLabel != null)
								yearLabel.setVisibility(View.GONE);
							if (yearLine != null)
								yearLine.setVisibility(View.GONE);
							if (yearValue != null)
								yearValue.setVisibility(View.GONE);
						}
						View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
						View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
						TextView shoutcastValue = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
							if (shoutcastLabel != null)
								shoutcastLabel.setVisibility(View.VISIBLE);
							if (shoutcastLine != null)
								shoutcastLine.setVisibility(View.VISIBLE);
							if (shoutcastValue != null) {
								shoutcastValue.setText(trackInfoShoutcast);
								shoutcastValue.setVisibility(View.VISIBLE);
							}
						} else {
							if (shoutcastLabel != null)
								shoutcastLabel.setVisibility(View.GONE);
							if (shoutcastLine != null)
								shoutcastLine.setVisibility(View.GONE);
							if (shoutcastValue != null)
								shoutcastValue.setVisibility(View.GONE);
						}
						View descLabel = trackInfoView.findViewById(R.id.description_heading);
						View descLine = trackInfoView.findViewById(R.id.description_line);
						TextView descValue = (TextView) trackInfoView.findViewById(R.id.description_text);
						if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
							if (descLabel != null)
								descLabel.setVisibility(View.VISIBLE);
							if (descLine != null)
								descLine.setVisibility(View.VISIBLE);
							if (descValue != null) {
								descValue.setText(trackInfoDescription);
								descValue.setVisibility(View.VISIBLE);
								final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
								if (scrollView != null) {
									// The scroll is posted so it runs after the dialog has laid
									// out its text; scrolling earlier would have no height to
									// scroll into.
									scrollView.post(new Runnable() {
										@Override
										public final void run() {
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
								}
							}
						} else {
							if (descLabel != null)
								descLabel.setVisibility(View.GONE);
							if (descLine != null)
								descLine.setVisibility(View.GONE);
							if (descValue != null)
								descValue.setVisibility(View.GONE);
						}
					}
				}
				break;
			case 3:
				if (pendingAudioItem != null) {
					// Live streams fetch remote metadata only when their URL differs from
					// lastBadHtml; otherwise empty info is shown at once, without a network call.
					if (pendingAudioItem.type.isLiveStream()) {
						boolean showMetadata = isNewBadHtml(pendingAudioItem.uri);
						if (showMetadata) {
							final AudioItem item = pendingAudioItem;
							final PlayerListener listener = new PlayerListener(this, item);
							RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
							infoTask = task;
							task.execute(new String[]{item.uri});
						} else {
							showTrackInfo(pendingAudioItem, TrackInfo.empty());
						}
					} else {
						final AudioItem item = pendingAudioItem;
						final TrackInfoListener listener = new TrackInfoListener(this, item);
						// Assets are opened relative to the playlist folder when one is set, so
						// folder "radio" and uri "a.mp3" open "radio/a.mp3".
						if (item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(listener);
							infoTask = task;
							AssetFileDescriptor afd;
							try {
								String filePath = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								if (folder != null && !"".equals(folder))
									filePath = folder + "/" + filePath;
								AssetManager am = getAssets();
								afd = am.openFd(filePath);
								task.execute(new AssetFileDescriptor[]{afd});
							} catch (IOException e) {
								e.printStackTrace();
								infoTask = null;
								pendingAudioItem = null;
								if (mainHandler != null)
									mainHandler.post(new TrackInfoErrorHandler(this, item));
							}
						} else {
							// Anything else goes to an HTML fetch of the item's URI.
							HtmlFetchTask task = new HtmlFetchTask(listener);
							infoTask = task;
							task.execute(new String[]{item.uri});
						}
					}
				} else {
					// A null pending item, for example after a fetch that already finished, posts
					// a toast and logs the error.
					if (mainHandler != null)
						mainHandler.post(new UnableToGetTrackInfoToast(this));
					Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
				}
				break;
			default:
				break;
		}
	}
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Ignores every broadcast unless the service plays this playlist. STATE_CHANGED resets or
		 * refreshes the time, seek bar, buttons, blinker and title for the new state and then
		 * redraws the list. POSITION_CHANGED shows the new position, NOW_PLAYING_TEXT_CHANGED
		 * updates the title, and ERROR puts the message in the title.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean isPlaying = isPlaybackActive();
			if (!isPlaying)
				return;
			if ("com.mivorio.dev396765.app388447.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev396765.app388447.extra.STATE");
				intent.getIntExtra("com.mivorio.dev396765.app388447.extra.PLAYER_TYPE", 0);
				// valueOf throws if the STATE extra is missing or not a PlaybackState name.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
				switch (playbackState) {
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayButtons(false);
						if (blinkRunner != null && currentTimeView != null) {
							blinkRunner.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// On stop the title is cleared, unless it already shows the no-track
						// placeholder.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Preparing:
						if (audioService != null) {
							String trackTitle = audioService.getNowPlayingText();
							setTrackTitle(trackTitle);
						}
						updatePlayButtons(true);
						if (blinkRunner != null && currentTimeView != null) {
							blinkRunner.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					case Playing:
						syncPlaybackUi();
						updatePlayButtons(true);
						if (blinkRunner != null && currentTimeView != null) {
							blinkRunner.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updatePlayButtons(false);
						if (blinkRunner != null) {
							blinkRunner.start();
						}
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.mivorio.dev396765.app388447.broadcast.POSITION_CHANGED".equals(action)) {
				String silentPlaying = null;
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev396765.app388447.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					silentPlaying = TimeFormatter.format(seekPosition);
					setCurrentTimeText(silentPlaying);
				} else {
					int seekPosition = intent.getIntExtra("com.mivorio.dev396765.app388447.extra.SEEK_POSITION", 0);
					silentPlaying = TimeFormatter.format(seekPosition);
					setCurrentTimeText(silentPlaying);
				}
			} else if ("com.mivorio.dev396765.app388447.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String trackText = intent.getStringExtra("com.mivorio.dev396765.app388447.extra.NOW_PLAYING_TEXT");
				// An empty text shows the placeholder. A real text that arrives while stopped
				// blanks the title, unless the title already shows the placeholder, so for example
				// a late track name after stop does not reappear.
				if (trackText == null || trackText.length() == 0) {
					trackText = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							trackText = "";
						}
					}
				}
				setTrackTitle(trackText);
			} else if ("com.mivorio.dev396765.app388447.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev396765.app388447.broadcast.ERROR".equals(action)) {
				String errorString = intent.getStringExtra("com.mivorio.dev396765.app388447.extra.ERROR_MESSAGE");
				if (errorString != null)
					setTrackTitle(errorString);
			}
		}
	}
	/**
	 * Handles playlist manager results. A loaded or expanded playlist replaces the activity's
	 * playlist with the saved repeat mode and the current shuffle mode, and goes to the service
	 * if the service had none or held the same playlist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev396765.app388447.Radio75966.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the playlist field is replaced, so it compares the service's list
				// with the old playlist; a service with no list counts as a match.
				boolean samePlaylist = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedList = Radio75966_PlaylistManager.getCurrentPlaylist();
				if (loadedList != null) {
					playlist = loadedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistToService(playlist);
					updateTrackList();
					// A freshly loaded playlist is saved back right away.
					savePlaylist();
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					syncPlaybackUi();
					if (audioService != null && isPlaybackActive()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkRunner != null)
								blinkRunner.start();
						}
					}
				}
			} else if ("com.mivorio.dev396765.app388447.Radio75966.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A failed load falls back to expanding from the resource arrays.
				refreshPlaylistFromService();
			} else if ("com.mivorio.dev396765.app388447.Radio75966.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean samePlaylist = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedList = Radio75966_PlaylistManager.getCurrentPlaylist();
				if (loadedList != null) {
					playlist = loadedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistToService(playlist);
					updateTrackList();
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The spinner is hidden even when the manager returned no playlist.
				hideRefreshSpinner();
			} else if ("com.mivorio.dev396765.app388447.Radio75966.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev396765.app388447.Radio75966.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusText = intent.getStringExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// Only ERROR_EXPANDING hides the spinner; other statuses are ignored, and an
					// unknown status name makes valueOf throw.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshSpinner();
							break;
						default:
							break;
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
}
