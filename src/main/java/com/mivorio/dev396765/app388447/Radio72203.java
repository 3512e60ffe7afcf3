/*
 * Shows a radio track list, controls a bound audio playback service by sending it intents, and
 * keeps its own buttons, title and time display in step with the service's broadcasts. On start it
 * binds to the audio service and the cache service and registers three local broadcast receivers;
 * on stop it saves an expandable playlist, cancels the cache sync task, unbinds and unregisters.
 * The playlist is either built at once from resource arrays or loaded or expanded by the playlist
 * manager service, whose result comes back as a broadcast and is then handed to the audio service.
 * Context menu actions lead to sound setting (after write-settings and storage permission steps),
 * sharing, track info dialogs and cache downloads. Most methods read the shared `playlist` and
 * `audioService` fields and check each for null first.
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

/**
 * Registers itself as the click listener for the play, pause and stop buttons, and as the track
 * list adapter's click and context-menu listener, so all user actions come through the methods of
 * this class.
 */
public class Radio72203 extends MivorioActivity
	implements
		View.OnClickListener,
		TrackListAdapter.TrackClickListener,
		TrackListAdapter.ContextMenuListener {

	private static boolean firstLaunch = true;

	/**
	 * Holds -1 until onCreate asks StationNameResolver for the station index; the share actions
	 * use it to find the station name when there is no track text.
	 */
	int themeId = -1;
	/**
	 * Static, so every instance of this screen uses the same checker; isParentReachable passes it
	 * the key "material".
	 */
	private static ParentChecker parentChecker = new ParentChecker();
	private LocalBroadcastManager broadcastManager;
	/**
	 * Together with pendingTrackIndex, holds a context-menu sound request (1 ringtone, 2
	 * notification, 3 alarm) while the permission dialogs and the settings screen are open; -1
	 * means nothing is pending, and every completion or cancel path sets both back to -1.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private Playlist playlist;
	private AudioService audioService;
	private AudioCacheService cacheService;
	/**
	 * True from onServiceConnected until onStop unbinds or the service disconnects; playTrack
	 * binds again when it is false.
	 */
	private boolean serviceBound = false;
	/**
	 * Set as soon as a bind is issued, so a second onStart before the connection arrives does not
	 * bind a second time; onStop clears it together with serviceBound.
	 */
	private boolean bindRequested = false;
	private boolean cacheBound;
	private TrackInfoTask trackInfoFetcher;
	private View trackInfoView;
	private int toolbarColor = -536870913;
	private int toolbarTextColor = -536870913;
	private TextView trackTitleView;
	/**
	 * Read again from PodcastPreferences on every onStart.
	 */
	private PlayerMode playerMode = PlayerMode.STREAM;
	private int swatchColor;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	/**
	 * A single Toast is created lazily and reused, so each new message replaces the text of the
	 * previous one.
	 */
	private Toast toast = null;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Flipped on each blink timer tick to alternate the time view between visible and invisible.
	 */
	private boolean titleVisible = false;
	private AudioServiceReceiver audioReceiver;
	/**
	 * Created on the thread that builds the activity; showTrackInfo and the fetch error paths post
	 * dialog work through it.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Last text passed to setTrackTitle; saved in the instance state and restored in onCreate, and
	 * the stopped-state handling compares it against the no_track string.
	 */
	private String statusText;
	private CacheSyncTask cacheTask;
	/**
	 * Together with the trackInfo strings below, holds what track info dialog 2 shows;
	 * showTrackInfo writes them, onPrepareDialog reads them, and onSaveInstanceState and onCreate
	 * carry them across recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched for progress dialog 3; it is saved as a parcelable, and
	 * after restore onCreate also treats a non-null value as "track info showing".
	 */
	AudioItem pendingItem;
	/**
	 * The running info fetch task, kept so that cancelling the progress dialog or onDestroy can
	 * cancel it.
	 */
	TrackInfoLoader infoTask;
	/**
	 * isNewTrackInfoHtml compares a stream URI with this value; a live stream whose URI matches
	 * skips the remote fetch. Marked volatile so that every thread reads its latest write.
	 */
	volatile String lastBadHtml;
	/**
	 * Result of Playlist.isExpandable on the track type and file arrays; decides whether the
	 * playlist goes through the manager's load, expand and save path or is built at once from
	 * resources.
	 */
	private boolean playlistExpandable;
	/**
	 * When true and the service is known, the first track (index 0) is played; onCreate sets it to
	 * false and each autoplay path clears it after use.
	 */
	private boolean autoPlayPending;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingConfig;
	/**
	 * The refresh menu item while it exists; startProgressWhenReady records a refresh animation
	 * that was asked for before the menu was built, and needRefreshAction decides whether the
	 * refresh item is kept at all.
	 */
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	/**
	 * onPrepareDialog fills the dialog 2 views only while this is true; the dialog's OK button and
	 * cancel clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra; -1 means no autoplay, and the
	 * first path that uses it resets it to -1.
	 */
	private int autoPlayTrack = -1;

	private String buildListeningText(AudioItem item) {
		// Builds "name (artist, album, year)", followed by the URI for remote items.
		String listeningText = "";
		if (item != null) {
			String name = item.title;
			if (name != null && name.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				// Example: title "Song", artist empty, album "LP", year "1999" gives "Song (LP,
				// 1999)"; with only artist "A" set it gives "Song (A)"; with none of the three it
				// is just the title.
				if (hasArtist || hasAlbum || hasYear) {
					String albumInfo = name + " (";
					if (hasArtist) {
						albumInfo = albumInfo + artist;
						if (hasAlbum) {
							albumInfo = albumInfo + ", " + album;
						}
						if (hasYear) {
							albumInfo = albumInfo + ", " + year;
						}
					} else if (album != null && album.length() > 0) {
						albumInfo = albumInfo + album;
						if (hasYear) {
							albumInfo = albumInfo + ", " + year;
						}
					} else if (year != null && year.length() > 0) {
						albumInfo = albumInfo + year;
					}
					listeningText = albumInfo + ")";
				} else {
					listeningText = item.title;
				}
				// Web link items get their URI after a space, for example "Song (A) " followed by
				// the URI.
				if (item.isWebLink()) {
					if (listeningText.length() > 0) {
						listeningText += " ";
					}
					listeningText += item.uri;
				}
			} else if (item.uri != null && item.uri.length() > 0) {
				listeningText = item.uri;
			}

		}
		return getString(R.string.listening_to, listeningText);
	}

	/**
	 * Second permission step for setting a sound: remembers the request, then asks for
	 * WRITE_EXTERNAL_STORAGE if needed. The permission request code is the menu type (1, 2 or 3),
	 * so onRequestPermissionsResult can tell which sound was wanted. When the permission is
	 * already held, the sound is set at once.
	 */
	private void applyRingtoneWithPermission(int ringtoneType, int trackIndex) {
		pendingPermissionType = ringtoneType;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
			PackageManager.PERMISSION_GRANTED) {
			// When the platform says a rationale is due, a confirm dialog explains the request
			// first, and only its OK button triggers the system request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
								case Dialog.BUTTON_POSITIVE:
									// The request code passed here is pendingPermissionType, which
									// matches the cases in onRequestPermissionsResult.
									ActivityCompat.requestPermissions(Radio72203.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
									break;

								default:
									// Cancel on the rationale dialog drops the pending request, so
									// later results cannot act on stale values.
									pendingPermissionType = -1;
									pendingTrackIndex = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							pendingPermissionType = -1;
							pendingTrackIndex = -1;
						}
					});
				// Returns here so that no second system request fires while the rationale dialog
				// is showing.
				return;
			}
			ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneType);
		} else {

			// Maps menu types to the sound type codes that getRingtoneTypeName knows: 1 stays 1
			// (ringtone), 2 stays 2 (notification), 3 becomes 4 (alarm).
			switch (ringtoneType) {
				case 1:
					setRingtoneFromItem(trackIndex, 1);
					break;
				case 2:
					setRingtoneFromItem(trackIndex, 2);
					break;
				case 3:
					setRingtoneFromItem(trackIndex, 4);
					break;
			}

			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist if it is no older than
	 * maxAgeMs; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
	 * PlaylistManagerReceiver.
	 */
	private void startPlaylistLoad(long maxAgeMs)
	{
		Intent msg = new Intent("com.mivorio.dev396765.app388447.Radio72203.PlaylistManager.action.LOAD", null,
				this, Radio72203_PlaylistManager.class);
		msg.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.FILENAME", "Radio72203_playlist.json");
		msg.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
		startService(msg);
	}

	/**
	 * Receives the result of a track info fetch, clears the fetch state and posts to the handler
	 * so the dialog work runs on the handler's thread: progress dialog 3 is removed, the dialog
	 * fields are filled and dialog 2 is shown.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo info) {
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					removeDialog(3);
					String status = "";

					// TrackInfo.empty() is compared by reference and counts the same as no
					// metadata; in that case only the title and description are shown.
					if (info != null && info != TrackInfo.empty()) {
						String NEWLINE = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							// The stream's current song title goes below the item title, separated
							// by two line separators.
							trackInfoTitle = item.title + NEWLINE + NEWLINE + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

						// Joins the online status, the current and unique listener counts, the
						// peak and maximum listener counts and the bitrate, one per line, into the
						// text of the status section.
						status = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + NEWLINE
							+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + NEWLINE
							+ getString(R.string.metadata_peak_listeners, info.peakListeners) + NEWLINE
							+ getString(R.string.metadata_max_listeners, info.maxListeners) + NEWLINE
							+ getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = status;
					// Artist, album and year are blanked, so onPrepareDialog hides those sections
					// for this item.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// Resets the scroll so that the newly shown info starts at the top;
					// onPrepareDialog scrolls to this value.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					Analytics.logEvent("Radio", "Show Track Info", isNewTrackInfoHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

	/**
	 * Applies the shuffle mode to this screen's playlist and to the service's playlist, which may
	 * be a separate object, then stores the mode name under PLAYLIST_MODE, the key getPlaybackMode
	 * checks first. commit writes synchronously before the toast appears.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist svcPlaylist = null;
		if (audioService != null) {
			svcPlaylist = audioService.getPlaylist();
		}
		if (svcPlaylist != null) {
			svcPlaylist.shuffleMode = mode;
		}
		SharedPreferences audioPrefs = getAudioPreferences();
		if (audioPrefs != null) {
			SharedPreferences.Editor edit = audioPrefs.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", mode.name());
				edit.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Same pattern for repeat mode: the service, the local playlist and the REPEAT_MODE preference
	 * are all updated; getSavedRepeatMode reads that key when a loaded or expanded playlist
	 * arrives.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences audioPrefs = getAudioPreferences();
		if (audioPrefs != null) {
			SharedPreferences.Editor edit = audioPrefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", mode.name());
				edit.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private void syncServicePlaylist(Playlist newPlaylist) {
		// Keeps the service's current track when the loaded playlist replaces the one it is playing.
		if (audioService != null && newPlaylist != null) {
			// Steps in this method: if the service's playlist is another object for the same
			// playlist, the new playlist's current index is set to the service's current track; if
			// it is a different playlist, the method returns and the service keeps it. The new
			// playlist then takes the service state and is installed in the service.
			Playlist svcPlaylist = audioService.getPlaylist();
			if (svcPlaylist != null) {
				Playlist.prepare();
				// When the service already holds this screen's own playlist object, no index
				// matching is needed.
				if (!svcPlaylist.isSameObject(playlist)) {
					if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
						// A different playlist is playing, so the service is left untouched and
						// keeps playing it.
						return;
					}
					int svcTrackIndex = svcPlaylist.getCurrentIndex();
					boolean validTrackIndex = false;
					// Example: service index 4 whose item equals the service's current item keeps
					// 4; otherwise the current item is looked up in the new playlist, first by
					// equality, then by URI.
					if (svcTrackIndex != -1) {
						AudioItem svcItem = svcPlaylist.getItem(svcTrackIndex);
						AudioItem currentItem = audioService.getCurrentItem();
						validTrackIndex = AudioItem.areSame(svcItem, currentItem);
					}
					if (!validTrackIndex) {
						AudioItem svcCurrentItem = audioService.getCurrentItem();
						if (svcCurrentItem != null) {
							svcTrackIndex = newPlaylist.indexOf(svcCurrentItem);
							if (svcTrackIndex == -1) {
								svcTrackIndex = newPlaylist.indexOfUri(svcCurrentItem.uri);
							}
						} else {
							svcTrackIndex = -1;
						}
					}
					// A -1 or out-of-range result leaves the new playlist's own current index as
					// it is.
					if (newPlaylist.isValidIndex(svcTrackIndex)) {
						newPlaylist.setCurrentIndex(svcTrackIndex);
					}
				}
				// Copies the service's playback state, so the list can show the current track as
				// playing or paused.
				newPlaylist.state = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * False when the cache service is unbound or the name is null or empty; otherwise checks
	 * whether the file exists at the path the cache service gives for that name.
	 */
	private boolean cachedFileExists(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
			&& new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * The same click listener serves both buttons, so each listener checks for BUTTON_POSITIVE and
	 * treats any other button as a refusal; back or an outside touch goes to the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Pause is shown only when the service is playing and the playlist it plays is this one;
	 * otherwise play is shown. The button views are looked up lazily, because the fields can still
	 * be null when this runs.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean playing = isPlaying && this.isPlayingThisPlaylist();
		if (this.playButton == null) {
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (playing) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (playing) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False for a null URI or one equal to lastBadHtml; for example, with lastBadHtml null any
	 * non-null URI returns true.
	 */
	private boolean isNewTrackInfoHtml(String uri) {
		return !(uri == null || uri.equals(lastBadHtml));
	}

	/**
	 * First permission step for setting a sound on devices that restrict system settings: OK opens
	 * the system write-settings screen for this package with request code 50, and onActivityResult
	 * continues with the storage step once writing is allowed.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
		pendingPermissionType = ringtoneType;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case Dialog.BUTTON_POSITIVE:
							Intent manageIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							manageIntent.setData(Uri.parse("package:com.mivorio.dev396765.app388447"));
							startActivityForResult(manageIntent, 50);
							break;

						default:
							pendingPermissionType = -1;
							pendingTrackIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	/**
	 * Ignores null or empty text; a duration of 0 is Toast.LENGTH_SHORT.
	 */
	private void showToast(String text) {
		if (text == null || text.length() <= 0) {
			return;
		}
		if (toast == null) {
			toast = Toast.makeText(this, "", 0);
		}
		if (toast != null) {
			toast.setText(text);
			toast.show();
		}
	}

	/**
	 * With -1, the colour is taken from the toolbar theme's primary colour; otherwise the given
	 * value is used. The text colour field is then set to the theme's secondary colour derived
	 * from that colour. Play, pause and stop are tinted, and the title and time text take
	 * toolbarColor. If the theme attribute is missing and -1 is passed, toolbarColor keeps its
	 * previous value.
	 */
	private void applyToolbarColors(int toolbarTextColor) {
		if (toolbarTextColor == -1) {
			int attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (attr != 0) {
				toolbarTextColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, attr));
				toolbarColor = toolbarTextColor;
			}
		} else {
			toolbarColor = toolbarTextColor;
		}
		this.toolbarTextColor = toolbarColor;
		int attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (attr != 0) {
			this.toolbarTextColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, attr), toolbarColor);
		}

		ImageView imageView = (ImageView)this.findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)this.findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)this.findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(toolbarColor);
		}
		textView = (TextView)this.findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(toolbarColor);
		}
		imageView = (ImageView)this.findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks in order: storage is mounted, a playlist exists, the index is valid, the item is not
	 * a live stream, and a ringtone (type 1) also needs telephony. Each failure shows a long
	 * toast. On success SetRingtoneService receives the item, the playlist folder and the type,
	 * and reports back through SetRingtoneReceiver's actions.
	 */
	private void setRingtoneFromItem(int trackIndex, int ringtoneType) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (this.playlist != null) {
			AudioItem item = null;
			if (this.playlist.isValidIndex(trackIndex)) {
				item = this.playlist.getItem(trackIndex);
			}
			if (item != null) {
				if (item.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
				} else if (!this.hasTelephony() && ringtoneType == 1) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				} else {
					Intent serviceIntent = new Intent(this, SetRingtoneService.class);
					serviceIntent.putExtra("com.mivorio.dev396765.app388447.SetRingtoneService.AUDIO_ITEM", item);
					serviceIntent.putExtra("com.mivorio.dev396765.app388447.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
					serviceIntent.putExtra("com.mivorio.dev396765.app388447.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					this.startService(serviceIntent);
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Looks up the time view lazily, because onStop and the first calls can find the field null.
	 */
	private void setTimeText(String s) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(s);
		}
	}

	/**
	 * Connection to the audio service; its binder holds a reference to the service.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;
			// Refreshes the controls first, then starts the blink timer if this playlist is
			// paused, so a paused track blinks as soon as the screen comes back.
			updatePlaybackUi();
			if (audioService != null) {
				if (isPlayingThisPlaylist()) {
					if (audioService.getState() == AudioService.PlaybackState.Paused
						&& blinkTimer != null) {
						blinkTimer.start();
					}
				}
			}

			if (playlist != null && audioService != null) {
				Playlist svcPlaylist = audioService.getPlaylist();
				// True when the service has no playlist or an empty one; in that case it is given
				// this screen's playlist with autoplay off.
				boolean isUserPlaylist = svcPlaylist == null || svcPlaylist.size() == 0;

				if (isUserPlaylist) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(svcPlaylist)) {
					// For the same playlist, this screen adopts the service's instance, so the
					// current index and state changes are seen by both and the adapter shows the
					// live object.
					playlist = svcPlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					TrackListAdapter listAdapter = (TrackListAdapter)recyclerView.getAdapter();
					if (listAdapter != null) {
						listAdapter.setPlaylist(svcPlaylist);
					}
				}

				// A specific autoplay track takes priority over autoPlayPending, and both are
				// cleared; the early return skips the index 0 branch.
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

	private ServiceConnection cacheConnection = new ServiceConnection() {

		// On connect, selects and preloads the cache files, then starts CacheSyncTask to check the
		// cache records against this playlist.
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;
			cacheService.selectFile("audio_cache.dat");
			cacheService.preloadFile("Radio72203_cache.dat");
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Radio72203.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			trackInfoFetcher = null;
		}
	};

	/**
	 * Tick action for the paused state: alternately hides and shows the time text. It is started
	 * for the Paused state and stopped for Playing, Preparing, Stopped and in onStop.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
				titleVisible = !titleVisible;
			}
		}
	});

	private TextView timeCurrentView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;

	/**
	 * Shows the playback position, with "0:00" when the service reports -1, and moves the seek bar
	 * if present. It reposts itself every 1000 ms only while the service is playing, so the loop
	 * ends on its own once playback stops.
	 */
	private Runnable progressRunnable = new Runnable() {

		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int ms = audioService.getPosition();
					if (ms != -1) {
						seekBar.setProgress(ms);
						setTimeText(TimeFormatter.format(ms));
					} else {
						seekBar.setProgress(ms);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					int ms = audioService.getPosition();
					if (ms != -1) {
						setTimeText(TimeFormatter.format(ms));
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
	 * Also stores the title in statusText, so it survives recreation through the instance state.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Accepts only the sound type codes 1, 2 and 4 and throws IllegalArgumentException for any
	 * other value; menu type 3 is turned into 4 before it reaches here.
	 */
	private String getRingtoneTypeName(int type) {
		int resId;
		switch (type) {
			case 1:
				resId = R.string.ringtone;
				break;
			case 2:
				resId = R.string.notification_sound;
				break;
			case 4:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(resId);
	}

	/**
	 * Returns "radio_event"; callers compute it without using it.
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Stores a playlist shell (name, shuffle mode from preferences, repeat OFF, owner class) as
	 * the manager's current playlist, then asks the manager service to expand it from the four
	 * resource arrays and save it to the JSON file. The result arrives as PLAYLIST_EXPANDED; the
	 * refresh animation started here stops on that broadcast or on ERROR_EXPANDING.
	 */
	private void expandPlaylist() {
		Intent msg = new Intent("com.mivorio.dev396765.app388447.Radio72203.PlaylistManager.action.EXPAND", null,
								getApplicationContext(), Radio72203_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Radio72203/" + "radio_playlist_6";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaybackMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Playlist playlist = expander.build();
		Radio72203_PlaylistManager.setCurrentPlaylist(playlist);
		msg.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.FILES_RES_ID", R.array.Radio72203_track_files);
		msg.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio72203_track_titles);
		msg.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio72203_track_descriptions);
		msg.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio72203_track_types);
		msg.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.FILENAME", "Radio72203_playlist.json");
		msg.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(msg);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on the first call and otherwise swaps the playlist into it, then
	 * restores the saved scroll position before any autoplay.
	 */
	private void updatePlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new TrackListAdapter(this, this,
														 this, playlist, R.layout.audio_list_row_radio72203));
		} else {
			TrackListAdapter listAdapter = (TrackListAdapter)recyclerView.getAdapter();
			if (listAdapter != null) {
				listAdapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				Playlist svcPlaylist = audioService.getPlaylist();
				boolean isSamePlaylist = playlist.isSamePlaylist(svcPlaylist);
				// Autoplay starts only when the service is stopped, or paused on another playlist,
				// so a track that is already playing or paused on this playlist is not restarted;
				// autoPlayTrack is used up either way.
				if (audioService.isStopped() ||
					(audioService.isPaused() && !isSamePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				Playlist svcPlaylist = audioService.getPlaylist();
				boolean isSamePlaylist = playlist.isSamePlaylist(svcPlaylist);
				if (audioService.isStopped() ||
					(audioService.isPaused() && !isSamePlaylist)) {
					playTrack(0);
				}
			} else {
				// Nothing is pending, so there is nothing to clear.
				return;
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Private preferences file that holds PLAYLIST_MODE and REPEAT_MODE, separate from the
	 * per-screen preferences used for the list position.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.mivorio.dev396765.app388447.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Order of precedence: saved preference, then this playlist's mode, then the service's mode,
	 * and SEQUENTIAL when none exists. A saved name must match a ShuffleMode constant, because
	 * Enum.valueOf throws otherwise.
	 */
	private Playlist.ShuffleMode getPlaybackMode() {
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
	 * Returns OFF when no repeat mode was saved.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences prefs = getAudioPreferences();
		String name = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
		return name != null ? Playlist.RepeatMode.valueOf(name) : Playlist.RepeatMode.OFF;
	}

	/**
	 * Scrolls to the first fully visible index saved by saveListPosition, or to 0 when none was
	 * saved.
	 */
	private void restoreListPosition() {
		SharedPreferences pref = getPreferences(android.content.Context.MODE_PRIVATE);
		if (pref != null) {
			int index = pref.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// RecyclerView.NO_POSITION means no row is fully visible, so the saved index falls
			// back to 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences pref = getPreferences(android.content.Context.MODE_PRIVATE);
			if (pref != null) {
				SharedPreferences.Editor editor = pref.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						// Also records the playlist's state name and current track under
						// playerState and currentTrack.
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Used throughout to gate UI updates, so the controls only reflect the service when it plays
	 * this screen's playlist.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * From API 23 writing system settings needs a separate user grant, which
	 * Settings.System.canWrite reports; earlier versions have no such check, so true is returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Phone type 0 is TelephonyManager.PHONE_TYPE_NONE; a missing telephony manager is treated as
	 * having telephony.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != 0;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * If the refresh menu item does not exist yet, the request is stored in startProgressWhenReady
	 * and applied in onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Also clears the stored request, so a later menu build does not restart the animation.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Does nothing unless the service plays this playlist. The title is fetched only when
	 * trackTitleView is null, which playTrack and onStop set to force a refresh. While playing,
	 * the progress loop is started one second later.
	 */
	private void updatePlaybackUi() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.postDelayed(progressRunnable, 1000);
				}

			} else {
				setTimeText("0:00");
			}

			boolean isPlaying = audioService.isPlaying();
			updatePlayPauseButtons(isPlaying);
		}
	}

	/**
	 * Makes this screen's playlist the manager's current one, then asks the manager service to
	 * save it to the JSON file.
	 */
	private void savePlaylist() {
		Intent msg = new Intent("com.mivorio.dev396765.app388447.Radio72203.PlaylistManager.action.SAVE", null,
			this, Radio72203_PlaylistManager.class);
		msg.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.FILENAME", "Radio72203_playlist.json");
		Radio72203_PlaylistManager.setCurrentPlaylist(playlist);
		startService(msg);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	@Override
	public void onTrackClick(final int index) {
		// Play the selected track.
		if (index < 0) {
			return;
		}
		// A negative index is ignored above; the track is played, then a Play analytics event is
		// logged.
		playTrack(index);
		String eventName = getEventName();
		String eventCategory = getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio72203");
	}

	/**
	 * Sets the playlist index, then reads the item through the adapter and stops if there is none.
	 * Otherwise it hands the playlist to the service and sends the service's play action with the
	 * track index. trackTitleView is cleared so updatePlaybackUi fetches the new title. When
	 * audioService is null only the index moves.
	 */
	private void playTrack(final int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		TrackListAdapter listAdapter = (TrackListAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if (listAdapter != null) {
			item = (AudioItem)listAdapter.getItem(index);
		}
		if (item == null) {
			return;
		}
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra("com.mivorio.dev396765.app388447.extra.TRACK_INDEX", index);
			startService(serviceIntent);
			trackTitleView = null;
			// After onServiceDisconnected the start intent is also used to bind again; the
			// connection callback then refreshes the UI.
			if (!serviceBound) {
				bindRequested = true;
				bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * The menu group id names the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track
	 * info) and the item id carries the track index; onContextItemSelected reads both. The
	 * ringtone entry also needs telephony.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int index) {
		if (playlist != null) {
			if (playlist.isValidIndex(index)) {
				AudioItem selectedItem = playlist.getItem(index);
				if (selectedItem != null) {
					menu.setHeaderTitle(selectedItem.title);
					menu.add(6, index, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (ringtoneEnabled && this.hasTelephony()) {
					menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
				}

				if (notificationEnabled) {
					menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
				}

				if (alarmEnabled) {
					menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
				}

				if (shareEnabled) {
					menu.add(4, index, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio72203_activity_title);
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
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request 50 returns from the write-settings screen: if writing is now allowed and a request
	 * is pending, the storage permission step follows; otherwise the pending request is dropped.
	 * super is called for every request code.
	 */
	@Override
	public void onActivityResult(int request, int result, Intent data) {
		if (request == 50) {
			if (this.canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
					applyRingtoneWithPermission(pendingPermissionType, pendingTrackIndex);
				}
			} else {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(request, result, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the control buttons. Play sends the playlist's current index, or 0 without a
	 * playlist. Previous and next go to the service when it plays this playlist, and otherwise
	 * only move the local index and redraw the list.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {
			Intent svcIntent;
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				svcIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				svcIntent.putExtra("com.mivorio.dev396765.app388447.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				svcIntent.putExtra("com.mivorio.dev396765.app388447.extra.PLAYER_TYPE", 3);
				startService(svcIntent);
				String eventName = getEventName();
				String eventCategory = getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio72203");
			}
		} else if (id == R.id.pause) {
			Intent svcIntent;
			if (audioService != null) {
				svcIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(svcIntent);
			}
		} else if (id == R.id.stop) {
			Intent svcIntent;
			if (audioService != null) {
				svcIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(svcIntent);
			}
		} else if (id == R.id.prev) {
			if (this.isPlayingThisPlaylist()) {
				Intent svcIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(svcIntent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (this.isPlayingThisPlaylist()) {
				Intent svcIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(svcIntent);
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceMode.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE based on the effective mode, which may come
			// from preferences rather than this playlist.
			Playlist.ShuffleMode shuffleMode = this.getPlaybackMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, starting from OFF when there is
			// no playlist.
			Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					return;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					return;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
			}
		}
	}

	/**
	 * The menu item id is the track index; -1 and unknown groups go to super. Every handled group
	 * returns true, even when its enable flag stopped the action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId != -1) {
			switch (item.getGroupId()) {
				// Groups 1 to 3 first need the write-settings grant
				// (requestWriteSettingsPermission) and then the storage permission
				// (applyRingtoneWithPermission).
				case 1:
					if (this.ringtoneEnabled) {
						if (this.canWriteSettings()) {
							applyRingtoneWithPermission(1, itemId);
						} else {
							requestWriteSettingsPermission(1, itemId);
						}
					}
					break;
				case 2:
					if (this.notificationEnabled) {
						if (this.canWriteSettings()) {
							applyRingtoneWithPermission(2, itemId);
						} else {
							requestWriteSettingsPermission(2, itemId);
						}
					}
					break;
				case 3:
					if (this.alarmEnabled) {
						if (this.canWriteSettings()) {
							applyRingtoneWithPermission(3, itemId);
						} else {
							requestWriteSettingsPermission(3, itemId);
						}
					}
					break;
				case 4:
					if (this.shareEnabled) {
						Intent intent = null;
						if (this.playlist != null) {
							AudioItem shareItem = this.playlist.getItem(itemId);
							if (shareItem != null) {
								String listeningText = buildListeningText(shareItem);
								// Falls back to the station name when the built text is empty.
								if (listeningText.length() == 0) {
									listeningText = getString(R.string.listening_to, StationNameResolver.getStationName(Radio72203.this, themeId));
								}

								intent = new Intent("android.intent.action.SEND");
								intent.setType("text/plain");
								intent.putExtra("android.intent.extra.TEXT", listeningText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				// Stores the item and shows progress dialog 3; onPrepareDialog starts the actual
				// fetch from pendingItem.
				case 6:
					if (this.playlist != null) {
						AudioItem trackInfoItem = this.playlist.getItem(itemId);
						if (trackInfoItem != null) {
							this.pendingItem = trackInfoItem;
							showDialog(3);
						}
					}
					break;
				// Download-and-play for downloadable non-stream items: builds a play intent (track
				// index, player type, playlist id, manager prefix, title, and a pending intent
				// that reloads the playlist) and passes it as a PendingIntent to the cache
				// download, so playback can start once the download is done.
				case 11:
					if (this.playlist != null) {
						AudioItem selectedItem = this.playlist.getItem(itemId);
						if (selectedItem != null) {
							if (selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
								// Each PendingIntent gets its own request code from
								// RequestCodeGenerator, so the play and load pending intents stay
								// distinct instead of matching each other.
								int requestCode = RequestCodeGenerator.next();
								Playlist currentPlaylist = this.playlist;
								String itemTitle = selectedItem.title;
								Intent play = new Intent("com.mivorio.dev396765.app388447.audio.action.PLAY", null, this, AudioService.class);
								play.putExtra("com.mivorio.dev396765.app388447.extra.TRACK_INDEX", itemId);
								play.putExtra("com.mivorio.dev396765.app388447.extra.PLAYER_TYPE", 3);
								if (currentPlaylist != null) {
									play.putExtra("com.mivorio.dev396765.app388447.extra.PLAYLIST_ID", currentPlaylist.id);
								}
								play.putExtra("com.mivorio.dev396765.app388447.extra.PLAYLIST_MANAGER_PREFIX", Radio72203_PlaylistManager.getActionPrefix());
								if (itemTitle != null && !itemTitle.isEmpty()) {
									play.putExtra("com.mivorio.dev396765.app388447.extra.TITLE", itemTitle);
								}
								Intent loadIntent = Radio72203_PlaylistManager.createLoadIntent(this, "Radio72203_playlist.json");
								play.putExtra("com.mivorio.dev396765.app388447.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
								PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, play, 0);
								if (autoPlayIntent != null) {
									// With the cache service unbound, the download goes as a
									// DOWNLOAD intent; otherwise the bound service is called
									// directly.
									if (cacheService == null) {
										Intent cacheDownload = new Intent("com.mivorio.dev396765.app388447.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										cacheDownload.putExtra("com.mivorio.dev396765.app388447.extra.FROM_URI", selectedItem.uri);
										cacheDownload.putExtra("com.mivorio.dev396765.app388447.extra.AUTOPLAY", true);
										cacheDownload.putExtra("com.mivorio.dev396765.app388447.extra.AUTOPLAY_INTENT", autoPlayIntent);
										startService(cacheDownload);
									} else {
										cacheService.startDownload(selectedItem.uri, false, true, autoPlayIntent);
									}
									String eventName = getEventName();
									String eventCategory = getActivityTitleForAnalytics();
									Analytics.logEvent("Radio", "Play", "Radio72203");
								} else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
					break;
				// Download only, with AUTOPLAY false; live streams and non-downloadable items are
				// skipped.
				case 12:
					if (this.playlist != null) {
						AudioItem selectedItem = this.playlist.getItem(itemId);
						if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
							if (cacheService == null) {
								Intent cacheDownload = new Intent("com.mivorio.dev396765.app388447.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheDownload.putExtra("com.mivorio.dev396765.app388447.extra.FROM_URI", selectedItem.uri);
								cacheDownload.putExtra("com.mivorio.dev396765.app388447.extra.AUTOPLAY", false);
								startService(cacheDownload);
							} else {
								cacheService.download(selectedItem.uri);
							}
						}
					}
					break;
				// Cancelling needs the bound cache service; without it the request is ignored.
				case 13:
					if (this.playlist != null && cacheService != null) {
						AudioItem selectedItem = this.playlist.getItem(itemId);
						if (selectedItem != null) {
							cacheService.cancelDownload(selectedItem.uri);
						}
					}
					break;
				case 14:
				case 15:
					this.playTrack(itemId);
					String eventName = getEventName();
					String category = this.getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio72203");
					break;
				// Stop (17) and pause (16) act only when the service plays this playlist and the
				// chosen track is its current one.
				case 17:
					if (this.audioService != null) {
						if (this.playlist != null) {
							if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
								this.audioService.playerType = 3;
								this.audioService.setAutoPlay(false);
								Intent serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
								this.startService(serviceIntent);
							}
						}
					}
					break;
				case 16:
					if (this.audioService != null) {
						if (this.playlist != null) {
							if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
								this.audioService.playerType = 3;
								this.audioService.setAutoPlay(false);
								Intent serviceIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
								this.startService(serviceIntent);
							}
						}
					}
					break;
				// Group 18 resets the item's cache priority to 0, after stopping playback when it
				// is the current track, then redraws the list.
				case 18:
					if (this.audioService != null) {
						if (this.playlist != null) {
							boolean needNotify = false;
							if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
								this.audioService.playerType = 3;
								this.audioService.setAutoPlay(false);
								this.audioService.stopPlayback();
								if (this.cacheService != null) {
									this.cacheService.setItemPriority(this.playlist.getUri(itemId), 0);
								}
								needNotify = true;
							} else if (this.cacheService != null) {
								this.cacheService.setItemPriority(this.playlist.getUri(itemId), 0);
								needNotify = true;
							}
							if (needNotify) {
								RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						}
					}
					break;
				// Deletes the cached copy through a DELETE intent when the cache service is
				// unbound, otherwise by a direct call.
				case 19:
					if (this.playlist != null) {
						AudioItem selectedItem = this.playlist.getItem(itemId);
						if (selectedItem != null) {
							if (this.cacheService == null) {
								Intent cacheDownload = new Intent("com.mivorio.dev396765.app388447.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								cacheDownload.putExtra("com.mivorio.dev396765.app388447.extra.FROM_URI", selectedItem.uri);
								this.startService(cacheDownload);
							} else {
								this.cacheService.deleteCached(selectedItem.uri);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
		} else {
			return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// This local variable differs from the field of the same name: it is also set when a track
		// info fetch was pending, and it lets the playlist load below skip the cache age.
		boolean showingTrackInfo = false;
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio72203_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			// Inflates the radio controls into the stub; setInflatedId(-1) (View.NO_ID) lets the
			// inflated root keep its own id.
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(-1);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton)this.findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton)this.findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (themeId == -1) {
			themeId = StationNameResolver.getStationIndex(this);
		}

		if (savedInstanceState != null) {
			// Restores the dialog contents, the status text and the refresh and expand flags
			// written by onSaveInstanceState.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				showingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			// -1 when the launching intent has no AutoPlayTrack extra.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// Check if the playlist manager is loading, and load if necessary.
		if (Radio72203_PlaylistManager.isLoadingOrExpanding(this)) {
			// While the manager is busy, the flags come from the resources only on a fresh start;
			// after recreation they come from the saved state.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
								R.array.Radio72203_track_types,
								R.array.Radio72203_track_files);
			}
			if (Radio72203_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this,
							R.array.Radio72203_track_types,
							R.array.Radio72203_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Max age 0 forces a fresh load while track info is showing; otherwise
				// 1000*60*60*24 = 86,400,000 ms, so a saved playlist up to one day old is used.
				startPlaylistLoad(this.showingTrackInfo || showingTrackInfo ? 0 : 1000 * 60 * 60 * 24);
			} else {
				// Non-expandable playlists are built at once from the four resource arrays, with
				// shuffle mode from preferences and repeat OFF.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Radio72203/" + "radio_playlist_6";
				expander = expander.withResources(this, R.array.Radio72203_track_files,
						R.array.Radio72203_track_titles,
						R.array.Radio72203_track_descriptions,
						R.array.Radio72203_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getPlaybackMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				updatePlaylistView();
			}
		}
		// Makes the hardware volume keys adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, layout);

		WindowManager manager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = manager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 means the toolbar colours come from the theme.
		applyToolbarColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 2 is the track info box and dialog 3 the progress box shown while info is
		// fetched.
		switch (id) {
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
				// its children.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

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
					})
					.create();
			case 3: {
					ProgressDialog progress = new ProgressDialog(this);
					progress.setMessage(getString(R.string.getting_track_info));
					progress.setIndeterminate(true);
					// Cancelling the progress box cancels the fetch and removes the dialog, so it
					// is rebuilt fresh for the next item.
					progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							if (infoTask != null) {
								infoTask.cancel(true);
								infoTask = null;
								pendingItem = null;
								removeDialog(3);
							}
						}
					});
					return progress;
				}

		}
		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// Keeps the share item always in the action bar with its icon, or removes it when sharing
		// is turned off.
		if (showShareAction) {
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
		// The refresh item exists only for expandable playlists; a refresh animation that was
		// asked for before the menu existed is started here.
		if (needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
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
		LinearLayout layout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, layout);
	}

	@Override
	public void onDestroy() {
		// Cancels a running info fetch so that it does not deliver to a destroyed activity.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			// The shuffle cases leave handled false, so super also receives these items.
			case R.id.shuffle_mode_on:
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setPlaylistMode(shuffleMode, null);
				break;
			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setPlaylistMode(shuffleMode, null);
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent svcIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(svcIntent);
				}
				handled = true;
				break;
			case R.id.goto_current_track:
				String message = getString(R.string.no_current_track);
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			// Share text prefers the service's now-playing text (unless it is the no_track
			// string), followed by the URI for web links; then the current playlist item; then the
			// station name.
			case R.id.share:
				String listeningText = "";
				if (this.audioService != null && this.audioService.hasCurrentTrack()) {
					String title = this.audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						listeningText = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = this.audioService.getCurrentItem();
					if (currentItem != null && currentItem.isWebLink()) {
						if (listeningText.length() > 0) {
							listeningText += " ";
						}

						listeningText += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					listeningText = buildListeningText(playlist.getCurrentItem());
				}
				if (listeningText.length() == 0) {
					listeningText = getString(R.string.listening_to, StationNameResolver.getStationName(Radio72203.this, themeId));
				}
				Intent shareIntent = new Intent("android.intent.action.SEND");
				shareIntent.setType("text/plain");
				shareIntent.putExtra("android.intent.extra.TEXT", listeningText);
				startActivity(shareIntent);

				handled = true;
				break;
			case R.id.refresh:
				// Saves the scroll position before expanding, so updatePlaylistView can restore it
				// when the expanded playlist arrives.
				saveListPosition();
				expandPlaylist();
				String eventName = getEventName();
				String eventCategory = getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Refresh", "Radio72203");
				Analytics.logEvent("Radio", "Refresh", null);
				handled = true;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saves the list position and the playlist state each time the screen leaves the
		// foreground.
		saveListPosition();
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Fills each section of dialog 2 and hides its heading, divider and text when the value is
		// empty; the scroll is posted so it runs after layout.
		if (id == 2) {
			if (showingTrackInfo) {
				if(trackInfoView != null) {
					TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
						titleText.setText(title);
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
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
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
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
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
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
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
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
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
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
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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

		} else if (id == 3) {
			// Starts the fetch for dialog 3 by item type: remote metadata for live streams, unless
			// the URI matches lastBadHtml, in which case empty info is shown at once; asset
			// metadata for bundled files; and an HTML fetch for anything else.
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNewTrackInfoHtml(item.uri)) {
						pendingItem = item;

						Downloader.DownloadListener listener = new Radio72203$15(this, item);
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
						infoTask = task;
						task.execute(new String[]{ item.uri });
					} else {
						showTrackInfo(item, TrackInfo.empty());
					}
				} else {
					pendingItem = item;

					MetadataCallback listener = new Radio72203$16(this, item);
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						infoTask = task;
						try {
							String uri = item.uri;
							// Note, use playlist folder rather than current from audio service.
							String audioFolder = playlist != null ? playlist.folder : null;
							if (audioFolder != null && !"".equals(audioFolder)) {
								// Example: folder "audio" and URI "a.mp3" open "audio/a.mp3" from
								// the assets.
								uri = audioFolder + "/" + uri;
							}
							AssetFileDescriptor afd = getAssets().openFd(uri);
							task.execute(new AssetFileDescriptor[]{ afd });
						} catch (IOException e) {
							// If the asset cannot be opened, the fetch state is cleared and a
							// runnable for this item is posted to the handler.
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Radio72203$17(this, item));
							}
						}
					} else {
						HtmlFetchTask task = new HtmlFetchTask(listener);
						infoTask = task;
						task.execute(new String[]{ item.uri });
					}
				}
			} else {
				if (handler != null) {
					// With no pending item, a runnable is posted and an error event is logged.
					handler.post(new Radio72203$18(this));
				}
				Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		// Codes 1 to 3 come from applyRingtoneWithPermission; a grant result of 0 is
		// PERMISSION_GRANTED, and type 3 is set as sound type 4. The pending fields are cleared
		// afterwards for every code, including those passed to super.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == 0) {
					setRingtoneFromItem(pendingTrackIndex, 1);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == 0) {
					setRingtoneFromItem(pendingTrackIndex, 2);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == 0) {
					setRingtoneFromItem(pendingTrackIndex, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		this.pendingPermissionType = -1;
		this.pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// For expandable playlists on return to the screen: an expanded status expands again, and
		// a saved status reloads with a one-day maximum age.
		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus status = Radio72203_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(1000 * 60 * 60 * 24);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Records that the activity is being recreated for a configuration change; onPause resets
		// it.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while dialog 2 is showing; otherwise
		// it is not saved and onCreate restores 0.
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
	public void onStart() {
		super.onStart();
		playerMode = PodcastPreferences.getPlayerMode(this);
		// Both services are bound in the same branch, once per start; onStop unbinds and resets
		// the flags.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent serviceIntent = new Intent("com.mivorio.dev396765.app388447.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev396765.app388447.extra.PLAYER_TYPE", 3);
			bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only when its field is null, and onStop unregisters it and
		// nulls the field, so repeated starts do not register twice.
		if (audioReceiver == null) {
			IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev396765.app388447.broadcast.STATE_CHANGED");
			broadcastFilter.addAction("com.mivorio.dev396765.app388447.broadcast.NOW_PLAYING_TEXT_CHANGED");
			broadcastFilter.addAction("com.mivorio.dev396765.app388447.broadcast.POSITION_CHANGED");
			broadcastFilter.addAction("com.mivorio.dev396765.app388447.broadcast.TRACK_CHANGED");
			broadcastFilter.addAction("com.mivorio.dev396765.app388447.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, broadcastFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter broadcastFilter = new IntentFilter(
																"com.mivorio.dev396765.app388447.SetRingtoneService.RINGTONE_SET");
			broadcastFilter.addAction("com.mivorio.dev396765.app388447.SetRingtoneService.ERROR");
			broadcastFilter.addCategory("android.intent.category.DEFAULT");
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, broadcastFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter broadcastFilter = new IntentFilter(
				"com.mivorio.dev396765.app388447.Radio72203.PlaylistManager.broadcast.PLAYLIST_LOADED");
			broadcastFilter.addAction("com.mivorio.dev396765.app388447.Radio72203.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			broadcastFilter.addAction("com.mivorio.dev396765.app388447.Radio72203.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcastFilter.addAction("com.mivorio.dev396765.app388447.Radio72203.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			broadcastFilter.addAction("com.mivorio.dev396765.app388447.Radio72203.PlaylistManager.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, broadcastFilter);
			}
		}
		// Brings the controls up to date with a service that may already be connected.
		updatePlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Teardown order: stop blinking, save the playlist unless the manager is already saving or
		// expanding, cancel cache sync, unbind, unregister receivers, drop cached views and stop
		// the refresh animation.
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		if (playlistExpandable) {
			if (!Radio72203_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound) {
			unbindService(audioConnection);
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
		this.seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int toolbarTextColor) {
		// A swatch colour of -1 is ignored and the controls background is left as it is.
		if (swatchColor != -1) {
			this.swatchColor = swatchColor;
			LinearLayout frame = (LinearLayout)this.findViewById(R.id.music_controls);
			if (frame != null) {
				frame.setBackgroundColor(this.swatchColor);
			}
		}

		applyToolbarColors(toolbarTextColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		/**
		 * Handles the playlist manager's results; PLAYLIST_SAVED needs no action.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev396765.app388447.Radio72203.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced, so the service receives the new instance
				// only if it had none or held the previous version of this playlist.
				boolean needUpdate = audioService != null
					&& (audioService.getPlaylist() == null
					|| audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeat = Radio72203.this.getSavedRepeatMode();
				Playlist.ShuffleMode shuffle = Radio72203.this.getPlaybackMode();
				final Playlist newPlaylist = Radio72203_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					// The saved repeat and shuffle modes override what the loaded playlist
					// carried.
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncServicePlaylist(playlist);
					Radio72203.this.updatePlaylistView();
					// A freshly loaded playlist is saved again at once; the expanded branch below
					// does not save it here.
					savePlaylist();
					if (needUpdate) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					if (Radio72203.this.audioService != null) {
						if (isPlayingThisPlaylist()) {
							if (audioService.getState() ==
								AudioService.PlaybackState.Paused && blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}

			} else if ("com.mivorio.dev396765.app388447.Radio72203.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Fall back to expanding the playlist from resources.
				expandPlaylist();
			} else if ("com.mivorio.dev396765.app388447.Radio72203.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean needUpdate = audioService != null
					&& (audioService.getPlaylist() == null
					|| audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeat = Radio72203.this.getSavedRepeatMode();
				Playlist.ShuffleMode shuffle = Radio72203.this.getPlaybackMode();
				final Playlist newPlaylist = Radio72203_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncServicePlaylist(playlist);
					Radio72203.this.updatePlaylistView();
					if (needUpdate) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// Stops the refresh animation even when the manager returned no playlist.
				Radio72203.this.stopRefreshAnimation();
			} else if (!"com.mivorio.dev396765.app388447.Radio72203.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "com.mivorio.dev396765.app388447.Radio72203.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING has an effect here: it stops the refresh animation started
				// by expandPlaylist.
				String statusName = intent.getStringExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							Radio72203.this.stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			AudioService.PlaybackState svcState = null;
			// Ignores every service broadcast unless the service is playing this screen's
			// playlist.
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.mivorio.dev396765.app388447.broadcast.STATE_CHANGED".equals(action)) {
				String stateText = intent.getStringExtra("com.mivorio.dev396765.app388447.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev396765.app388447.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState constant for valueOf to succeed.
				svcState = AudioService.PlaybackState.valueOf(stateText);
				switch (svcState) {
					case Playing:
						Radio72203.this.updatePlaybackUi();
						updatePlayPauseButtons(true);
						if (Radio72203.this.blinkTimer != null && Radio72203.this.timeCurrentView != null) {
							Radio72203.this.blinkTimer.stop();
							Radio72203.this.timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					case Preparing:
						if (Radio72203.this.audioService != null) {
							setTrackTitle(Radio72203.this.audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (Radio72203.this.blinkTimer != null && Radio72203.this.timeCurrentView != null) {
							Radio72203.this.blinkTimer.stop();
							Radio72203.this.timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					// Stopped resets the seek bar and time, and clears the title unless it already
					// shows the no_track string.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if (Radio72203.this.blinkTimer != null && Radio72203.this.timeCurrentView != null) {
							Radio72203.this.blinkTimer.stop();
							Radio72203.this.timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					// Paused starts the blink timer; the other states stop it and make the time
					// view visible again.
					case Paused:
						updatePlayPauseButtons(false);
						if (Radio72203.this.blinkTimer != null) {
							Radio72203.this.blinkTimer.start();
						}
						break;
					default:
						break;
				}
				// Each state change redraws the list, so row indicators follow the playback state.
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
				String title = intent.getStringExtra("com.mivorio.dev396765.app388447.extra.NOW_PLAYING_TEXT");
				// An empty title becomes the no_track string; while stopped, a real title is
				// blanked unless the status already reads no_track.
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				} else {
					if (Radio72203.this.audioService != null
						&& Radio72203.this.audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							title = "";
						}
					}
				}
				setTrackTitle(title);
			} else if (!"com.mivorio.dev396765.app388447.broadcast.TRACK_CHANGED".equals(action)
				&& "com.mivorio.dev396765.app388447.broadcast.ERROR".equals(action)) {
				// Shows the service's error message in the title area.
				String message = intent.getStringExtra("com.mivorio.dev396765.app388447.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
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

	/**
	 * Runs in the background to check each playlist item's cache record against the files on disk
	 * and against what the service is playing; it returns whether anything changed, and
	 * onPostExecute redraws the list only in that case.
	 */
	final class CacheSyncTask extends AsyncTask {

		/**
		 * Set by cacheConnection before execute.
		 */
		Radio72203 activity;

		@Override
		protected final Object doInBackground(Object... args) {
			boolean playlistUpdated = false;
			if (activity.playlist != null && activity.cacheService != null) {
				boolean connected = NetworkState.isConnected();
				if (activity.audioService != null) {
					boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// sameItem only counts together with samePlaylist, which the later status
					// checks also require.
					AudioItem svcItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int ii = 0;
					// The loop also stops early once the task is cancelled, which onStop does.
					for (int size = activity.playlist.size(); ii < size && !isCancelled(); ii++) {
						AudioItem item = activity.playlist.getItem(ii);
						if (item != null) {
							String uri = item.uri;
							boolean sameItem = item.isSameItem(svcItem);
							if (activity.cacheService.isComplete(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								// A pinned item whose file is gone loses its flag; a downloaded
								// item gets the flag when its file exists, or is reset to NONE
								// when it does not.
								if (cacheItem.pinned) {
									if (!activity.cachedFileExists(cacheItem.fileName)) {
										activity.cacheService.setItemFlag(uri, false);
										playlistUpdated = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (activity.cachedFileExists(cacheItem.fileName)) {
										activity.cacheService.setItemFlag(uri, true);
									} else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									playlistUpdated = true;
								}
								// Restart items that didn't complete downloading due to lost connection.
								CacheItem.CacheState state = cacheItem.state;
								// When the network is connected, queued downloads are started
								// again for downloadable non-stream items.
								if (connected && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.download(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
									&& (!samePlaylist || !sameItem)) {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									playlistUpdated = true;
								}
							}
							// The service's current item is marked STREAMING, PLAYING or PAUSED to
							// match the service; if the service is stopped, nothing is written.
							if (samePlaylist && sameItem) {
								AudioCacheService service;
								CacheItem.CacheState state;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										service = activity.cacheService;
										state = CacheItem.CacheState.STREAMING;
									} else {
										service = activity.cacheService;
										state = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									service = activity.cacheService;
									state = CacheItem.CacheState.PAUSED;
								}
								service.setItemStatus(uri, state);
								playlistUpdated = true;
							}

						}
					}
				} else {
					// Without the audio service only the file checks run: pinned items with files
					// and non-downloaded records are skipped.
					int ii = 0;
					for (int size = activity.playlist.size(); ii < size && !isCancelled(); ii++) {
						AudioItem item = activity.playlist.getItem(ii);
						if (item != null) {
							String uri = item.uri;
							if (!activity.cacheService.isComplete(uri)) {
								continue;
							}
							CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
							if (cacheItem.pinned) {
								if (activity.cachedFileExists(cacheItem.fileName)) {
									continue;
								}
								activity.cacheService.setItemFlag(uri, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (activity.cachedFileExists(cacheItem.fileName)) {
									activity.cacheService.setItemFlag(uri, true);
								} else {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
							}
							playlistUpdated = true;
						}
					}
				}
			}
			return Boolean.valueOf(playlistUpdated);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object obj) {
			Boolean playlistUpdated = (Boolean)obj;
			// Skipped when the task was cancelled or nothing changed, so the list is not redrawn
			// for nothing.
			if (!isCancelled() && playlistUpdated.booleanValue() && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
