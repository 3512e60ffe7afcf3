/*
 * Runs the screen for one radio station's track list: a RecyclerView of tracks, play, pause and
 * stop controls, a time display, and a title line. Playback goes through a bound AudioService, and
 * downloads go through a bound AudioCacheService. The list is either built at once from resource
 * arrays, or loaded and expanded by Radio113995_PlaylistManager, whose results come back as local
 * broadcasts to PlaylistManagerReceiver. AudioServiceReceiver updates the controls from playback
 * broadcasts, but only while the service is playing this activity's list. Context-menu actions
 * lead to a track-info dialog, to setting a track as a system sound after a chain of permission
 * steps, to sharing, and to cache commands. onStart binds the services and registers the
 * receivers, and onStop undoes both, so every service and receiver field must be null-checked.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Serves as the click listener for the control buttons and as both TrackListAdapter listener
 * types, so the adapter calls back into onTrackClick and onCreateTrackContextMenu.
 */
public class Radio113995 extends MivorioActivity implements View.OnClickListener,
    TrackListAdapter.TrackClickListener, TrackListAdapter.ContextMenuListener
{
	
	private static boolean firstLaunch = true;
	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable
	 * queries it.
	 */
	private static MivorioActivity.ParentChecker parentLookup = new MivorioActivity.ParentChecker();
	
	/**
	 * Preferences key that holds the ShuffleMode enum name; setShuffleMode writes it and
	 * getPlaylistMode reads it back with valueOf.
	 */
	private static final String SHUFFLE_MODE = "PLAYLIST_MODE";
	/**
	 * Preferences key that holds the RepeatMode enum name; setRepeatMode writes it and
	 * getSavedRepeatMode reads it.
	 */
	private static final String REPEAT_MODE = "REPEAT_MODE";
	
	// context menu groups
	private static final int CONTEXT_RINGTONE = 1;
	/**
	 * Each value is used as a menu group id, while the item id carries the track's list position;
	 * onContextItemSelected switches on the group and reads the position from getItemId.
	 */
	private static final int CONTEXT_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_ALARM_SOUND = 3;
	private static final int CONTEXT_SHARE = 4;
	private static final int CONTEXT_TEXT_TRACK_INFO = 6;
	/**
	 * The groups from here down are handled in onContextItemSelected, but onCreateTrackContextMenu
	 * adds only the track-info, ringtone, notification, alarm and share groups.
	 */
	private static final int CONTEXT_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_DOWNLOAD = 12;
	private static final int CONTEXT_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_PLAY_TRACK_BY_GROUP = 14;
	private static final int CONTEXT_PLAY_TRACK_BY_ITEM = 15;
	private static final int CONTEXT_PAUSE_TRACK = 16;
	private static final int CONTEXT_STOP_TRACK = 17;
	private static final int CONTEXT_CLEAR_QUEUE = 18;
	private static final int CONTEXT_DELETE_DOWNLOAD = 19;
	
	// request codes for permissions and other requests
	private static final int REQ_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE = 1;
	/**
	 * Codes 1 to 3 serve three roles: the permission request code, the pending type saved in
	 * pendingPermissionType, and the selector in requestStorageThenSet and
	 * onRequestPermissionsResult that picks which RingtoneManager type to set.
	 */
	private static final int REQ_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION = 2;
	private static final int REQ_WRITE_EXTERNAL_STORAGE_FOR_ALARM = 3;
	/**
	 * The startActivityForResult code for the system write-settings screen. It differs from codes
	 * 1 to 3, so onActivityResult cannot mistake it for a permission request.
	 */
	private static final int REQ_WRITE_SETTINGS = 50;
	
	/**
	 * The ids passed to showDialog; onCreateDialog builds each dialog once, and onPrepareDialog
	 * fills or starts work for it each time it is shown.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_PROGRESS = 3;
	
	/**
	 * Written to audioService.playerType and sent as the PLAYER_TYPE extra each time this activity
	 * hands its playlist to the service.
	 */
	private static final int RADIO_PLAYER_TYPE = 3;
	
	/**
	 * The file name given to the playlist manager for load, save and expand, so all three
	 * operations work on the same stored list.
	 */
	private static final String PLAYLIST_FILENAME = "Radio113995_playlist.json";
	
	/**
	 * Starting value for both accent fields; applyToolbarColor replaces it once a theme or swatch
	 * colour is known.
	 */
	private static final int DEFAULT_ACCENT_COLOR = 0xDFFFFFFF;
	
	private int toolbarColor;
	/**
	 * The last text given to setTrackTitle. It is saved across recreation, and it is compared with
	 * the no_track string to decide whether a stopped player should blank the title.
	 */
	private String statusText;
	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy, so it is null before the
	 * first connection; onStop unbinds but leaves it set.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * True between the cache connection and onStop or a disconnect; onStop unbinds only while this
	 * is true.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * The reconciliation pass started on each cache connection; onStop cancels it so it does not
	 * run against an unbound service.
	 */
	private CacheSyncTask cacheTask;
	private View trackInfoView; // for Track Info dialog
	
	// for Track Info dialog
	int trackInfoScrollY;
	/**
	 * The title, album, artist, year, stream-status and description texts for the Track Info
	 * dialog. fillTrackInfo sets them, onPrepareDialog reads them, and they survive recreation
	 * through the saved instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched behind the progress dialog. It is cleared once a result
	 * is shown or the fetch is cancelled, and it is saved as a Parcelable so a recreated activity
	 * asks for the dialog again.
	 */
	AudioItem pendingItem;
	/**
	 * The fetch task that is running, if any; the progress dialog's cancel listener and onDestroy
	 * cancel it.
	 */
	TrackInfoLoader infoTask;
	/**
	 * The URL of the last live stream whose info fetch reported an error; isNewBadHtml uses it to
	 * skip fetching that URL again. Being volatile, a write on one thread is visible to reads on
	 * another.
	 */
	volatile String lastBadHtml;
	
	/**
	 * True when the track resources need the playlist manager (load, expand, save) rather than a
	 * direct build; it gates saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	private boolean retainingConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Set when showRefreshButton runs before the options menu exists; onCreateOptionsMenu then
	 * expands the refresh item as soon as it is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps its refresh item; when false, onCreateOptionsMenu removes it.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the Track Info dialog is open; the dialog's OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * The list this activity shows. onServiceConnected and the playlist broadcasts may replace it
	 * with the instance the service holds, so both then share one object.
	 */
	private Playlist playlist;
	private TrackInfoTask cacheObserver;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * The value -1 means not yet resolved; onCreate looks the index up once, and the share text
	 * uses it to name the station when no track text exists.
	 */
	int stationId = -1;
	
	// fields for (re)setting ringtone
	private int pendingPermissionType = -1;
	/**
	 * Together with pendingPermissionType, this holds a set-as-sound request across the permission
	 * dialogs and the settings screen. The value -1 means nothing is pending, and each outcome
	 * path resets both fields.
	 */
	private int pendingPermissionTrack = -1;
	
	/**
	 * Reread from PodcastPreferences in each onStart.
	 */
	private PlayerMode playerType = PlayerMode.STREAM;
	/**
	 * A single Toast, created on first use, whose text is replaced, so quick taps on shuffle or
	 * repeat update one message instead of queuing several.
	 */
	private Toast toast = null;
	private int accentColor = DEFAULT_ACCENT_COLOR;
	private int accentDarkColor = DEFAULT_ACCENT_COLOR;
	private boolean serviceBound = false;
	/**
	 * Stops onStart from binding again while a bind is already pending; onStop resets it together
	 * with serviceBound when it unbinds.
	 */
	private boolean bindRequested = false;
	/**
	 * The ringtone, notification and alarm flags gate both the menu entries and their handlers;
	 * nothing in this class sets them true, so with these values only the share entry is offered.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	/**
	 * When true the toolbar share item is forced to show as an action with its own icon; when
	 * false it is removed from the menu.
	 */
	private boolean showShareInToolbar = true;
	/**
	 * The phase of the time-view blink; each blink tick shows or hides the view and then flips
	 * this.
	 */
	private boolean blinkVisible = true;
	/**
	 * Created with the activity, on its thread; the fetch callbacks post the dialog work through
	 * it.
	 */
	private final Handler handler = new Handler();
	/**
	 * The display rotation recorded in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * The track index from the launching intent's AutoPlayTrack extra, or -1 when there is none.
	 * It is consumed once, by whichever of onServiceConnected or refreshList acts first, and then
	 * reset to -1.
	 */
	private int autoPlayTrack = -1;
	
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder wraps a reference to the service. Later checks allow for a null result,
			// so the code after this line does not depend on the get succeeding.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			// Brings the controls in line with whatever the service is already doing before the
			// playlist is reconciled below.
			syncPlaybackUi();
			
			// keep the time blinking if another activity left the service paused
			if ((audioService != null) && isPlayingThisPlaylist() &&
				(audioService.getState() == AudioService.PlaybackState.Paused))
			{
				startBlinking();
			}
			
			// Reconciles the two lists. If the service holds a non-empty list that is the same
			// playlist, this activity adopts the service's instance. If the service holds none, or
			// an empty one, it receives ours. A different non-empty list is left untouched.
			if ((playlist != null) && (audioService != null))
			{
				Playlist tempPl = audioService.getPlaylist();
				if ((tempPl != null) && (tempPl.size() != 0))
				{
					if (playlist.isSamePlaylist(tempPl))
					{
						playlist = tempPl;
						audioService.playerType = RADIO_PLAYER_TYPE;
						audioService.setAutoPlay(false);
						TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							// Swaps the list inside the existing adapter, so scroll position and
							// row views are kept.
							adapter.setPlaylist(tempPl); // don't recreate
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = RADIO_PLAYER_TYPE;
					audioService.setAutoPlay(false);
				}
				
				// A track asked for by the launching intent takes priority; the return skips the
				// generic auto-play of track 0.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
				}
				if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}
		
		// called when the connection with the service disconnects unexpectedly
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared. audioService keeps its last value, and because
			// serviceBound is false the next playTrack binds again.
			serviceBound = false;
		}
	};
	
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service)
		{
			// The two file names are passed to the cache service as they stand before the
			// reconciliation task starts; each new connection starts a new task.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.preloadFile("Radio113995_cache.dat");
			cacheTask = new CacheSyncTask();
			// The task reads the playlist and both services through this field.
			cacheTask.activity = Radio113995.this;
			cacheTask.execute();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			cacheBound = false;
			cacheObserver = null;
		}
	};
	
	/**
	 * Each tick shows or hides the time view in turn; startBlinking and stopBlinking drive it
	 * while playback is paused.
	 */
	private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// flash the time view
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	/**
	 * Refreshes the seek bar and time, then posts itself again 1000 ms later for as long as the
	 * service reports playing, so the loop ends by itself once playback stops.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int pos = audioService.getPosition();
					// -1 from getPosition means no position is known, and the time shows 0:00.
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					}
					else
					{
						seekBar.setProgress(pos);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying())
					{
						// The runnable is posted on whichever view exists, preferring the seek
						// bar.
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
				else
				{
					int pos = audioService.getPosition();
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
						currentTimeView.postDelayed(progressRunnable, 1000L);
					}
				}
			}
		}
	};
	
	/**
	 * Logs a fixed Radio/Play analytics event; it is called after each user-started play.
	 */
	private void logAudioEvent()
	{
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio113995");
	}
	
	//
	// *** Support code ***
	//
	
	private String describeNowPlaying(AudioItem item)
	{
		String text = "";
		if ((item != null) && (item.title != null) && (item.title.length() > 0))
		{
			String album = item.album;
			String artist = item.artist;
			String year = item.year;
			boolean hasAlbum = ((album != null) && (album.length() > 0));
			boolean hasArtist = ((artist != null) && (artist.length() > 0));
			boolean hasYear = ((year != null) && (year.length() > 0));
			String desc = item.title;
			if (hasAlbum || hasArtist || hasYear)
			{
				desc += " (";
				if (hasAlbum)
				{
					desc += album;
					if (hasArtist)
					{
						desc += ", " + artist;
					}
					if (hasYear)
					{
						desc += ", " + year;
					}
				}
				else if (hasArtist)
				{
					desc += artist;
					if (hasYear)
					{
						desc += ", " + year;
					}
				}
				else if (hasYear)
				{
					desc += year;
				}
				desc += ")";
			}
			// Web links get their URI appended after a space, so the shared text carries the
			// address.
			if (item.isWebLink())
			{
				if (desc.length() > 0)
				{
					desc += " ";
				}
				desc += item.uri;
			}
			text = desc;
		}
		else if ((item != null) && (item.uri != null) && (item.uri.length() > 0))
		{
			text = item.uri;
		}
		return getString(R.string.listening_to, text);
	}
	
	/**
	 * From API 23 (Marshmallow) writing system settings needs a separate user grant; on earlier
	 * versions it is treated as granted.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}
	
	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only a phone type of NONE reports
		// false.
		return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}
	
	private static boolean isStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	/**
	 * The gate used throughout: the service exists, this activity has a list, and the service's
	 * list is the same playlist.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return ((audioService != null) &&
				(playlist != null) &&
				playlist.isSamePlaylist(audioService.getPlaylist()));
	}
	
	/**
	 * Maps a RingtoneManager type to its display name for messages; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type)
	{
		int id;
		switch (type)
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
		default:
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return getString(id);
	}
	
	/**
	 * Checks, in order, that external storage is mounted, that a playlist exists, that the index
	 * is valid, that the item is not a live stream, and that a ringtone target has telephony. Only
	 * then is the work handed to SetRingtoneService, whose results arrive as broadcasts to
	 * SetRingtoneReceiver.
	 */
	private void setAsSound(int index, int type)
	{
		if (isStorageMounted())
		{
			if (playlist != null)
			{
				// An out-of-range index yields null here and the error toast below, rather than an
				// exception from getItem.
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE))
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev396765.app388447.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev396765.app388447.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev396765.app388447.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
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
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * True for a non-null URL that differs from the last failed one; a null URL gives false, so it
	 * is never fetched.
	 */
	private boolean isNewBadHtml(String url)
	{
		return ((url != null) && !url.equals(lastBadHtml));
	}
	
	private boolean cachedFileExists(String fileName)
	{
		// Requires a bound cache service and a non-empty name; the file path comes from the cache
		// service and is then checked on disk.
		return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0) &&
				new File(audioCacheService.getFilePath(fileName)).exists();
	}
	
	private void startBlinking()
	{
		if (blinkRunnable != null)
		{
			blinkRunnable.start();
		}
	}
	
	/**
	 * Also forces the time view visible, so stopping in the middle of a blink does not leave it
	 * hidden; nothing happens while the view is still null.
	 */
	private void stopBlinking()
	{
		if ((blinkRunnable != null) && (currentTimeView != null))
		{
			blinkRunnable.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Looks the seek bar up lazily, because onStop clears the field.
	 */
	private void resetSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}
	
	// hands the given playlist to the audio service, keeping the current track where possible
	private void syncServicePlaylist(Playlist pl)
	{
		if ((audioService != null) && (pl != null))
		{
			Playlist tempPl = audioService.getPlaylist();
			if (tempPl != null)
			{
				Playlist.prepare();
				// When the service already holds this activity's own list object, there is no
				// index to carry over; only the state copy below applies.
				if (!tempPl.isSameObject((Object) playlist))
				{
					if (!tempPl.isSamePlaylist(pl))
					{
						return;
					}
					int index = tempPl.getCurrentIndex();
					if ((index == -1) ||
							!AudioItem.areSame(tempPl.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							index = pl.indexOf(item);
							if (index == -1)
							{
								index = pl.indexOfUri(item.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					if (pl.isValidIndex(index))
					{
						pl.setCurrentIndex(index);
					}
				}
				// Copies the playback state so the new list reports the same state as the list it
				// replaces.
				pl.state = audioService.getState();
			}
			audioService.setPlaylist(pl);
			audioService.playerType = RADIO_PLAYER_TYPE;
		}
	}
	
	@Override
	public void onTrackClick(int pos)
	{
		// Negative positions such as -1 are ignored.
		if (pos < 0)
		{
			return;
		}
		playTrack(pos);
		logAudioEvent();
	}
	
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int pos)
	{
		if ((playlist != null) && playlist.isValidIndex(pos))
		{
			AudioItem item = playlist.getItem(pos);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_TEXT_TRACK_INFO, pos, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs telephony, matching the check setAsSound makes later.
			if (ringtoneAllowed && hasTelephony())
			{
				menu.add(CONTEXT_RINGTONE, pos, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed)
			{
				menu.add(CONTEXT_NOTIFICATION_SOUND, pos, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed)
			{
				menu.add(CONTEXT_ALARM_SOUND, pos, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed)
			{
				menu.add(CONTEXT_SHARE, pos, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQ_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				if ((pendingPermissionType != -1) && (pendingPermissionTrack != -1))
				{
					requestStorageThenSet(pendingPermissionType, pendingPermissionTrack);
				}
			}
			else
			{
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * The last step of the set-as-sound chain. The pending fields are stored first, because the
	 * dialog and permission callbacks read them later. If storage writing is already granted, the
	 * sound is set at once and the pending state is cleared; otherwise the permission is requested
	 * with the type as its request code.
	 */
	private void requestStorageThenSet(int type, int pos)
	{
		pendingPermissionType = type;
		pendingPermissionTrack = pos;
		if (ContextCompat.
				checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
			PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.
					shouldShowRequestPermissionRationale(this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				
				// Show an explanation to the user asynchronously; after the user
				// sees the explanation, try again to request the permission.
				
				showChoiceDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
							case DialogInterface.BUTTON_POSITIVE:
								// The pending type is used as the request code, so
								// onRequestPermissionsResult knows which sound type to set.
								ActivityCompat.
										requestPermissions(Radio113995.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingPermissionType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
								break;
							}
						}
					}, new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingPermissionType = -1;
							pendingPermissionTrack = -1;
						}
					});
				
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.
						requestPermissions(this,
							new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
							type);
			}
		}
		else
		{ // permission for file write has been granted
			switch (type)
			{
			case REQ_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
				setAsSound(pos, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQ_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION:
				setAsSound(pos, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQ_WRITE_EXTERNAL_STORAGE_FOR_ALARM:
				setAsSound(pos, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingPermissionType = -1;
			pendingPermissionTrack = -1;
		}
	}
	
	// handle return from permission request
	@Override
	public void onRequestPermissionsResult(int requestCode,
		String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
		case REQ_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
			// If request is cancelled, the result arrays are empty.
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
			{
				setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
			} // else permission denied; do nothing
			break;
		case REQ_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
			{
				setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
			} // else permission denied; do nothing
			break;
		case REQ_WRITE_EXTERNAL_STORAGE_FOR_ALARM:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
			{
				setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
			} // else permission denied; do nothing
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}
	
	/**
	 * Saves the request, then offers to open the system write-settings page for this package. The
	 * result comes back through onActivityResult with REQ_WRITE_SETTINGS, and that callback
	 * continues with the storage step.
	 */
	private void requestWriteSettingsThen(final int type, final int pos)
	{
		pendingPermissionType = type;
		pendingPermissionTrack = pos;
		showChoiceDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev396765.app388447"));
						startActivityForResult(intent, REQ_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
						break;
					}
				}
			}, new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingPermissionType = -1;
					pendingPermissionTrack = -1;
				}
			});
	}
	
	/**
	 * One listener serves both buttons and tells them apart by the button id; dismissing by back
	 * or by touching outside goes to the cancel listener instead.
	 */
	private void showChoiceDialog(String message,
		DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}
	
	private void showToast(String message)
	{
		// Null or empty messages are not shown, which lets the menu paths pass null for a silent
		// change.
		if ((message != null) && (message.length() > 0))
		{
			if (toast == null)
			{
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
	 * -1 means no colour was given: the primary colour of the toolbar theme is used, and if that
	 * theme attribute resolves to 0 the accent stays as it was. The accent is then applied as a
	 * tint to the play, pause and stop icons and as the text colour of the title and time.
	 */
	private void applyToolbarColor(int color)
	{
		if (color == -1)
		{
			// no color given; take it from the toolbar theme
			int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
				accentColor = color;
			}
		}
		else
		{
			accentColor = color;
		}
		
		// The dark accent starts as the accent and is replaced by the theme's secondary colour
		// when the toolbar theme resolves.
		accentDarkColor = accentColor;
		int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (themeId != 0)
		{
			accentDarkColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), accentColor);
		}
		
		ImageView img = (ImageView) this.findViewById(R.id.play);
		if (img != null)
		{
			img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		img = (ImageView) this.findViewById(R.id.pause);
		if (img != null)
		{
			img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView text = (TextView) this.findViewById(R.id.track_title);
		if (text != null)
		{
			text.setTextColor(accentColor);
		}
		text = (TextView) this.findViewById(R.id.time_current);
		if (text != null)
		{
			text.setTextColor(accentColor);
		}
		
		img = (ImageView) this.findViewById(R.id.stop);
		if (img != null)
		{
			img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * The time view is looked up once and cached; if it is not in the layout, the call does
	 * nothing.
	 */
	private void setCurrentTime(String currentTime)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(currentTime);
		}
	}
	
	/**
	 * Moves the list cursor, takes the track from the adapter, and sends the service a play intent
	 * carrying the index. It needs recyclerView to be set and the service to exist; without a
	 * track or a service nothing is sent.
	 */
	private void playTrack(int pos)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(pos);
		}
		
		TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
		AudioItem track = (adapter != null) ? (AudioItem) adapter.getItem(pos) : null;
		if ((track != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = RADIO_PLAYER_TYPE;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev396765.app388447.extra.TRACK_INDEX", pos);
			startService(intent);
			// Clearing the cached title view makes syncPlaybackUi write the service's now-playing
			// text again, because it sets the title only while this field is null.
			trackTitleView = null;
			if (!serviceBound)
			{
				bindRequested = true;
				// When the service is not bound, bind now and return; onServiceConnected then runs
				// syncPlaybackUi.
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
				return;
			}
			syncPlaybackUi();
		}
	}
	
	private void setTrackTitle(String text)
	{
		// The text is kept even when the view is missing, so it is still saved with the instance
		// state.
		statusText = text;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}
	
	/**
	 * Returns the lowercase form of "Radio" followed by "_event".
	 */
	private static String getEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}
	
	/**
	 * Builds an empty playlist descriptor with the saved shuffle mode, repeat off and this class
	 * as owner, and stores it as the manager's current list. It then sends EXPAND with the
	 * resource arrays and asks the manager to save afterwards. PLAYLIST_EXPANDED in
	 * PlaylistManagerReceiver picks up the result.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev396765.app388447.Radio113995.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Radio113995_PlaylistManager.class);
		Playlist.PlaylistExpander b = new Playlist.PlaylistExpander(this);
		b.name = "Radio113995/radio_playlist_0";
		b.source = Playlist.PlaylistSource.AUTOMATIC;
		b.shuffleMode = getPlaylistMode();
		b.repeatMode = Playlist.RepeatMode.OFF;
		b.ownerClassName = getClass().getName();
		Radio113995_PlaylistManager.setCurrentPlaylist(b.build());
		intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.FILES_RES_ID", R.array.Radio113995_track_files);
		intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio113995_track_titles);
		intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio113995_track_descriptions);
		intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio113995_track_types);
		intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshButton(); // if ready; otherwise set "in progress" flag
	}
	
	/**
	 * Creates the adapter once and afterwards swaps the list into it, then restores the scroll
	 * position. A pending auto-play starts only if the service is stopped, or paused on another
	 * playlist, so a track already playing or paused from this list is not interrupted.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
		{
			return;
		}
		
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.
					setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio113995));
		}
		else
		{
			TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist); // don't recreate
			}
		}
		restoreListPosition();
		if ((playlist != null) && (audioService != null))
		{
			if (autoPlayTrack >= 0)
			{
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				// Example: with the service paused on this same playlist, sameList is true and
				// nothing starts; the auto-play index is still consumed.
				if ((audioService.isStopped()) || (audioService.isPaused() && !sameList))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
			{
				if (!autoPlayPending)
				{
					return;
				}
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if ((audioService.isStopped()) || (audioService.isPaused() && !sameList))
				{
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}
	
	/**
	 * Asks the manager to load the stored list if it is no older than maxAgeMillis. The answer
	 * arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver expand
	 * instead.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.mivorio.dev396765.app388447.Radio113995.PlaylistManager.action.LOAD",
			null, this, Radio113995_PlaylistManager.class);
		intent.
				putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}
	
	/**
	 * The list must be set as the manager's current list before SAVE is sent, because the intent
	 * carries only the file name.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev396765.app388447.Radio113995.PlaylistManager.action.SAVE",
			null, this, Radio113995_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Radio113995_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	private SharedPreferences getPrefs()
	{
		// A preferences file separate from getPreferences(0), which holds the per-activity list
		// position.
		return getSharedPreferences("com.mivorio.dev396765.app388447.AudioActivity", Context.MODE_PRIVATE);
	}
	
	/**
	 * A saved preference wins, and an unknown saved name makes valueOf throw. Without one the mode
	 * comes from this list, then from the service, and otherwise SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		String savedMode = (prefs != null) ? prefs.getString(SHUFFLE_MODE, null) : null;
		if (savedMode != null)
		{
			mode = Playlist.ShuffleMode.valueOf(savedMode);
		}
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private Playlist.RepeatMode getSavedRepeatMode()
	{
		SharedPreferences prefs = getPrefs();
		String name = prefs != null ? prefs.getString(REPEAT_MODE, null) : null;
		// With no saved name the repeat mode is OFF.
		return name != null ? Playlist.RepeatMode.valueOf(name) : Playlist.RepeatMode.OFF;
	}
	
	private void restoreListPosition()
	{
		SharedPreferences prefs = getPreferences(0);
		if (prefs != null)
		{
			// Defaults to the top of the list when no position was saved.
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(index);
			}
		}
	}
	
	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			// NO_POSITION (no row fully visible) is stored as 0.
			int visible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (visible == RecyclerView.NO_POSITION)
			{
				visible = 0;
			}
			SharedPreferences prefs = getPreferences(0);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", visible);
					if (playlist != null)
					{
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
	
	private void updateControlButtons(boolean playing)
	{
		// Pause is shown only while playing this activity's list; otherwise play is shown,
		// including when the service plays another list.
		boolean showPause = playing && isPlayingThisPlaylist();
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}
	
	private void syncPlaybackUi()
	{
		// Does nothing while the service plays another list, so that list's state is not mirrored
		// here.
		if ((audioService != null) && isPlayingThisPlaylist())
		{
			if (audioService.hasCurrentTrack())
			{
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}
				int pos = audioService.getPosition();
				setCurrentTime((pos != -1) ? TimeFormatter.format(pos) : "0:00");
				if (audioService.isPlaying() && (currentTimeView != null))
				{
					// Starts the once-a-second refresh loop in progressRunnable.
					currentTimeView.postDelayed(progressRunnable, 1000L);
				}
			}
			else
			{
				setCurrentTime("0:00");
			}
			updateControlButtons(audioService.isPlaying());
		}
	}
	
	//
	// *** Button methods ***
	//
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = RADIO_PLAYER_TYPE;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev396765.app388447.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev396765.app388447.extra.PLAYER_TYPE", RADIO_PLAYER_TYPE);
					startService(intent);
					logAudioEvent();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev)
			{
				if (isPlayingThisPlaylist())
				{
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Toggles on the effective mode from getPlaylistMode, so a saved preference
				// decides the starting side.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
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
			else if (id == R.id.indicator_repeat)
			{
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a null list counts as
				// OFF, so the first tap then selects ONE_TRACK.
				Playlist.RepeatMode curMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (curMode)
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
	
	/**
	 * Sets the mode on this list and on the service's list (they may be separate objects), saves
	 * it, and shows the message if one is given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
		}
		Playlist tempPl = (audioService != null) ? audioService.getPlaylist() : null;
		if (tempPl != null)
		{
			tempPl.shuffleMode = mode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(SHUFFLE_MODE, mode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}
	
	/**
	 * The service is told through setRepeatMode, this list gets the field directly, and the choice
	 * is saved for getSavedRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(REPEAT_MODE, mode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}
	
	// Menu support
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the track position set by onCreateTrackContextMenu; an id of -1 goes to
		// the superclass.
		int id = item.getItemId();
		if (id == -1)
		{
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId())
		{
		case CONTEXT_TEXT_TRACK_INFO:
			if (playlist != null)
			{
				AudioItem item1 = playlist.getItem(id);
				if (item1 != null)
				{
					pendingItem = item1;
					// Only records the item and opens the progress dialog; onPrepareDialog starts
					// the matching fetch.
					showDialog(DIALOG_PROGRESS);
				}
			}
			break;
		case CONTEXT_RINGTONE:
			if (ringtoneAllowed)
			{
				// Without the write-settings grant, the user is first sent to the settings screen;
				// onActivityResult then continues with requestStorageThenSet.
				if (canWriteSettings())
				{
					requestStorageThenSet(REQ_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, id);
				}
				else
				{
					requestWriteSettingsThen(REQ_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, id);
				}
			}
			break;
		case CONTEXT_NOTIFICATION_SOUND:
			if (notificationAllowed)
			{
				if (canWriteSettings())
				{
					requestStorageThenSet(REQ_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION, id);
				}
				else
				{
					requestWriteSettingsThen(REQ_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION, id);
				}
			}
			break;
		case CONTEXT_ALARM_SOUND:
			if (alarmAllowed)
			{
				if (canWriteSettings())
				{
					requestStorageThenSet(REQ_WRITE_EXTERNAL_STORAGE_FOR_ALARM, id);
				}
				else
				{
					requestWriteSettingsThen(REQ_WRITE_EXTERNAL_STORAGE_FOR_ALARM, id);
				}
			}
			break;
		case CONTEXT_SHARE:
			if (shareAllowed)
			{
				Intent intent = null;
				if (playlist != null)
				{
					AudioItem item1 = playlist.getItem(id);
					if (item1 != null)
					{
						String desc = describeNowPlaying(item1);
						// Falls back to naming the station when the description is empty.
						String text = (desc.length() == 0) ? getString(R.string.listening_to, StationNameResolver.getStationName(this, stationId)) : desc;
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, text);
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
				if (intent != null)
				{
					startActivity(intent);
				}
			}
			break;
		case CONTEXT_DOWNLOAD_AND_PLAY:
			if (playlist != null)
			{
				AudioItem item1 = playlist.getItem(id);
				if ((item1 != null) && item1.isDownloadable() && !item1.type.isLiveStream())
				{
					// Each PendingIntent below gets its own code from RequestCodeGenerator.
					// Intents that differ only in extras would otherwise match an existing
					// PendingIntent, which would be reused with its old extras.
					int requestCode = RequestCodeGenerator.next();
					Playlist pl = playlist;
					String title = item1.title;
					Intent playIntent = new Intent("com.mivorio.dev396765.app388447.audio.action.PLAY",
						null, this, AudioService.class);
					playIntent.putExtra("com.mivorio.dev396765.app388447.extra.TRACK_INDEX", id);
					playIntent.putExtra("com.mivorio.dev396765.app388447.extra.PLAYER_TYPE", RADIO_PLAYER_TYPE);
					if (pl != null)
					{
						playIntent.putExtra("com.mivorio.dev396765.app388447.extra.PLAYLIST_ID", pl.id);
					}
					playIntent.putExtra("com.mivorio.dev396765.app388447.extra.PLAYLIST_MANAGER_PREFIX",
						Radio113995_PlaylistManager.getPrefix());
					if ((title != null) && !title.isEmpty())
					{
						playIntent.putExtra("com.mivorio.dev396765.app388447.extra.TITLE", title);
					}
					// The play intent carries a PendingIntent that reloads the stored playlist,
					// along with the playlist id and the manager prefix for the service.
					Intent loadIntent = Radio113995_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
					playIntent.putExtra("com.mivorio.dev396765.app388447.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
					PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (service != null)
					{
						// A bound cache service is called directly; otherwise the cache service is
						// started with a DOWNLOAD intent whose AUTOPLAY extras carry the same play
						// intent.
						if (audioCacheService != null)
						{
							audioCacheService.startDownload(item1.uri, false, true, service);
						}
						else
						{
							Intent intent = new Intent("com.mivorio.dev396765.app388447.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev396765.app388447.extra.FROM_URI", item1.uri);
							intent.putExtra("com.mivorio.dev396765.app388447.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev396765.app388447.extra.AUTOPLAY_INTENT", service);
							startService(intent);
						}
						logAudioEvent();
					}
					else
					{
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		case CONTEXT_DOWNLOAD:
			if (playlist != null)
			{
				AudioItem item1 = playlist.getItem(id);
				if ((item1 != null) && item1.isDownloadable() && !item1.type.isLiveStream())
				{
					// Unbound, the download goes through a start intent with autoplay off; bound,
					// it is a direct call.
					if (audioCacheService == null)
					{
						Intent intent = new Intent("com.mivorio.dev396765.app388447.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev396765.app388447.extra.FROM_URI", item1.uri);
						intent.putExtra("com.mivorio.dev396765.app388447.extra.AUTOPLAY", false);
						startService(intent);
					}
					else
					{
						audioCacheService.download(item1.uri);
					}
				}
			}
			break;
		case CONTEXT_CANCEL_DOWNLOAD:
			// Cancelling needs the bound service; without it the choice is ignored.
			if ((playlist != null) && (audioCacheService != null))
			{
				AudioItem item1 = playlist.getItem(id);
				if (item1 != null)
				{
					audioCacheService.cancelDownload(item1.uri);
				}
			}
			break;
		case CONTEXT_PLAY_TRACK_BY_GROUP:
		case CONTEXT_PLAY_TRACK_BY_ITEM:
			playTrack(id);
			logAudioEvent();
			break;
		case CONTEXT_PAUSE_TRACK:
			// Pauses only when the chosen row is the current track of the playlist the service is
			// playing.
			if ((audioService != null) &&
					(playlist != null) &&
					playlist.isSamePlaylist(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(id))
			{
				audioService.playerType = RADIO_PLAYER_TYPE;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			break;
		case CONTEXT_STOP_TRACK:
			if ((audioService != null) &&
					(playlist != null) &&
					playlist.isSamePlaylist(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(id))
			{
				audioService.playerType = RADIO_PLAYER_TYPE;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;
		case CONTEXT_CLEAR_QUEUE:
			if ((audioService != null) && (playlist != null))
			{
				boolean refresh = false;
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
				{
					audioService.playerType = RADIO_PLAYER_TYPE;
					audioService.setAutoPlay(false);
					audioService.stopPlayback();
					if (audioCacheService != null)
					{
						audioCacheService.setItemPriority(playlist.getUri(id), 0);
					}
					refresh = true;
				}
				else if (audioCacheService != null)
				{
					audioCacheService.setItemPriority(playlist.getUri(id), 0);
					refresh = true;
				}
				if (refresh)
				{
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		case CONTEXT_DELETE_DOWNLOAD:
			if (playlist != null)
			{
				AudioItem item1 = playlist.getItem(id);
				if (item1 != null)
				{
					if (audioCacheService == null)
					{
						Intent intent = new Intent("com.mivorio.dev396765.app388447.AudioCache.action.DELETE",
							null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev396765.app388447.extra.FROM_URI", item1.uri);
						startService(intent);
					}
					else
					{
						audioCacheService.deleteCached(item1.uri);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		// Every handled group reports the selection as consumed, even when its checks meant
		// nothing was done.
		return true;
	}
	
	//
	// *** Activity life cycle methods ***
	//

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio113995_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Uses the shared static checker with the key "material".
	 */
	@Override
	protected boolean isParentReachable()
	{
		return parentLookup.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio113995_activity_title);
		// create playback controls
		ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
		if (controls != null)
		{
			controls.setLayoutResource(R.layout.radio_controls);
			// With NO_ID the inflated view keeps the id from its own layout instead of taking one
			// from the stub.
			controls.setInflatedId(View.NO_ID);
			if (controls.inflate() == null)
			{
				controls.setVisibility(View.GONE);
			}
		}
		
		// set up play button
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		
		// set up pause button
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		
		// set up stop button
		if (stopButton == null)
		{
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}
		
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Row changes do not change the RecyclerView's own size, so layout passes can skip
		// measuring it again.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (stationId == -1)
		{
			stationId = StationNameResolver.getStationIndex(this);
		}
		boolean showTrackInfoRequested;
		if (savedInstanceState != null)
		{
			showTrackInfoRequested = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showTrackInfoRequested;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pending item means a fetch was running, so the list is reloaded at once
			// (maximum age 0), as when the dialog was showing.
			if (pendingItem != null)
			{
				showTrackInfoRequested = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				// Puts the previous title back in the view at once, before the service connects.
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			showTrackInfoRequested = false;
		}
		
		Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		
		autoPlayPending = false;
		// While the manager is already loading (for example after a rotation), no second load is
		// started; its broadcast will deliver the list.
		if (!Radio113995_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio113995_track_types, R.array.Radio113995_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// reload at once when track info is about to be shown, else accept a day-old list
				loadPlaylist(!showingTrackInfo && !showTrackInfoRequested ? 86400000L : 0L);
			}
			else
			{
				// Non-expandable resources are built into a list directly, with the saved shuffle
				// mode and repeat off, so no manager round trip is needed.
				Playlist.PlaylistExpander b = new Playlist.PlaylistExpander(this);
				b.name = "Radio113995/radio_playlist_0";
				b = b.withResources(this,
					R.array.Radio113995_track_files,
					R.array.Radio113995_track_titles,
					R.array.Radio113995_track_descriptions,
					R.array.Radio113995_track_types);
				b.source = Playlist.PlaylistSource.AUTOMATIC;
				b.shuffleMode = getPlaylistMode();
				b.repeatMode = Playlist.RepeatMode.OFF;
				b.ownerClassName = getClass().getName();
				playlist = b.build();
				
				refreshList();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				// The chained assignment sets both flags to the same expandable check.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio113995_track_types, R.array.Radio113995_track_files);
			}
			if (Radio113995_PlaylistManager.isExpanding(this))
			{
				showRefreshButton(); // if menu is ready; otherwise set flag
			}
		}
		
		setVolumeControlStream(3);
		
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}
		// -1 selects the colour of the toolbar theme until onToolbarSwatchReady supplies real
		// colours.
		applyToolbarColor(-1);
	}
	
	@Override
	protected void onToolbarSwatchReady(int titleColor, int appColor)
	{
		// A title colour of -1 means none; the player bar keeps its background, while the app
		// colour is still passed on (itself -1 meaning the theme colour).
		if (titleColor != -1)
		{
			toolbarColor = titleColor;
			LinearLayout llPlayer = (LinearLayout) findViewById(R.id.music_controls);
			if (llPlayer != null)
			{
				llPlayer.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(appColor);
	}
	
	@Override
	protected void onUserLeaveHint()
	{
	}
	
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that a configuration change is keeping this instance's data; onPause resets it.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerMode(this);
		// Both services are bound under the same guard, so a pending audio bind also stops the
		// cache bind from being repeated.
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev396765.app388447.audio.action.START", null, this,
				AudioService.class);
			intent.putExtra("com.mivorio.dev396765.app388447.extra.PLAYER_TYPE", RADIO_PLAYER_TYPE);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered only while its field is null; onStop unregisters
		// it and nulls the field, so registrations never pile up.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app388447.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev396765.app388447.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev396765.app388447.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev396765.app388447.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev396765.app388447.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app388447.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev396765.app388447.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app388447.Radio113995.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev396765.app388447.Radio113995.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev396765.app388447.Radio113995.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev396765.app388447.Radio113995.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev396765.app388447.Radio113995.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// audioService may still be set from an earlier start, so the controls can update before
		// the new connection arrives.
		syncPlaybackUi();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		// Saving here, not in onStop, stores the scroll position whenever the activity leaves the
		// foreground.
		saveListPosition();
		retainingConfig = false;
	}
	
	@Override
	public void onStop()
	{
		// Teardown: stop blinking, save an expandable list unless a save is already running,
		// cancel the cache pass, unbind both services, and unregister the receivers. Cached views
		// are then dropped so the next start finds them again.
		super.onStop();
		if (blinkRunnable != null)
		{
			blinkRunnable.stop();
		}
		if (playlistExpandable && !Radio113995_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound)
		{
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Clearing this makes the next syncPlaybackUi write the service's now-playing title.
		trackTitleView = null;
		seekBar = null;
		hideRefreshButton();
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only lists that go through the manager are refreshed. An EXPANDED status expands again;
		// a SAVED status reloads with a one-day maximum age.
		if (playlistExpandable)
		{
			AdManager.resume();
			PlaylistStatus status = Radio113995_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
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
		if (pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is read from the live view only while it is open; otherwise
		// the last stored value is saved.
		if (showingTrackInfo && (trackInfoView != null))
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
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
	public void onDestroy()
	{
		// Cancels a running info fetch so its callback does not show a dialog on a destroyed
		// activity.
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		
		super.onDestroy();
	}
	
	//
	// *** User Interface methods ***
	//

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// get the menu specified in XML
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		
		if (showShareInToolbar)
		{
			MenuItem share = menu.findItem(R.id.share);
			if (share != null)
			{
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null)
				{
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				showRefreshButton();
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
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	private void showRefreshButton()
	{
		// Expanding the refresh item's action view shows the in-progress state. Without the menu
		// item, the flag defers this to onCreateOptionsMenu.
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
		{
			// menu not ready yet -- show button when ready
			startProgressWhenReady = true;
		}
	}
	
	private void hideRefreshButton()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// The flag is always cleared, so a later menu creation does not restart the spinner.
		startProgressWhenReady = false;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		boolean handled = false;
		// The shuffle cases leave handled false, so those items are also passed to the superclass.
		switch (item.getItemId())
		{
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
		{
			saveListPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Radio", "Refresh", "Radio113995");
			Analytics.logEvent("Radio", "Refresh", null);
			handled = true;
		}
		
		break;
		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.share:
			// Share text priority: the service's now-playing text (unless it is the no_track
			// text), plus the URI for web links; then the local current item; then the station
			// name. Example: nothing playing and the list cursor at -1 leads to the station-name
			// text.
			String text = "";
			if ((audioService != null) && audioService.hasCurrentTrack())
			{
				String title = audioService.getNowPlayingText();
				if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)))
				{
					text = getString(R.string.listening_to, title);
				}
				AudioItem item1 = audioService.getCurrentItem();
				if ((item1 != null) && item1.isWebLink())
				{
					if (text.length() > 0)
					{
						text += " ";
					}
					text += item1.uri;
				}
			}
			else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
			{
				text = describeNowPlaying(playlist.getCurrentItem());
			}
			if (text.length() == 0)
			{
				text = getString(R.string.listening_to, StationNameResolver.getStationName(this, stationId));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(intent);
			handled = true;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.stop:
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;
		default:
			break;
		}
		return handled ? true : super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		// Each section (artist, album, year, stream status, description) has its heading, divider
		// and text shown only when its string is non-empty; the title falls back to
		// track_has_no_title.
		if (id == DIALOG_TRACK_INFO)
		{
			if (showingTrackInfo)
			{
				if (trackInfoView != null)
				{
					TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (text != null)
					{
						text.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
								trackInfoTitle : getString(R.string.track_has_no_title));
					}
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					text = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (text != null)
						{
							text.setText(trackInfoArtist);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (text != null)
						{
							text.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					text = (TextView) trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (text != null)
						{
							text.setText(trackInfoAlbum);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (text != null)
						{
							text.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					text = (TextView) trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (text != null)
						{
							text.setText(trackInfoYear);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (text != null)
						{
							text.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (text != null)
						{
							text.setText(trackInfoShoutcast);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (text != null)
						{
							text.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					text = (TextView) trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (text != null)
						{
							text.setText(trackInfoDescription);
							text.setVisibility(View.VISIBLE);
							final ScrollView scrollView =
									(ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// The scroll is posted so it runs after the new text has been laid
								// out; an earlier scroll would be limited by the old content
								// height.
								scrollView.post(new Runnable()
								{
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
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (text != null)
						{
							text.setVisibility(View.GONE);
						}
					}
				}
			}
		}
		else if (id == DIALOG_PROGRESS)
		{
			// Chooses a fetch by item type: a live stream gets a remote info request unless its
			// URL failed before; an asset is read through a file descriptor; anything else gets an
			// HTML fetch. Each path stores the task so cancelling can stop it.
			final AudioItem item = pendingItem;
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					if (isNewBadHtml(item.uri))
					{
						pendingItem = item;
						Downloader.DownloadListener listener = new Downloader.DownloadListener()
						{
							@Override
							public void onTrackInfo(TrackInfo info)
							{
								showTrackInfo(item, info);
							}

							@Override
							public void onError(String url, int code)
							{
								// Recording the URL makes later requests for this stream skip the
								// network and show empty info.
								lastBadHtml = url;
							}
						};
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
						infoTask = task;
						task.execute(new String[]{item.uri});
						return;
					}
					showTrackInfo(item, TrackInfo.empty());
					return;
				}
				
				pendingItem = item;
				MetadataCallback listener = new MetadataCallback()
				{
					@Override
					public void onMetadata(TrackMetadata metadata)
					{
						// The metadata argument is not used; each result here is shown with empty
						// info, so only the item's own title and description appear.
						showTrackInfo(item, TrackInfo.empty());
					}
				};
				if (item.isAsset())
				{
					AssetInfoTask task = new AssetInfoTask(listener);
					infoTask = task;
					try
					{
						String fileName = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Example: folder music and file a.mp3 give music/a.mp3; a null or empty
						// folder gives a.mp3.
						String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + fileName : fileName;
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					}
					catch (IOException e)
					{
						e.printStackTrace();
						infoTask = null;
						pendingItem = null;
						if (handler != null)
						{
							// When the asset cannot be opened, the progress dialog is closed and
							// an info dialog built from the item alone is shown instead.
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog(DIALOG_PROGRESS);
									fillTrackInfo(item, TrackInfo.empty());
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(DIALOG_TRACK_INFO);
								}
							});
						}
						return;
					}
				}
				HtmlFetchTask task = new HtmlFetchTask(listener);
				infoTask = task;
				task.execute(new String[]{item.uri});
				return;
			}
			// A null pending item, for example when the fetch was cancelled, just closes the
			// progress dialog and logs the error case.
			if (handler != null)
			{
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(DIALOG_PROGRESS);
					}
				});
			}
			Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
		}
	}
	
	/**
	 * With real info the title gains the stream's song title after a blank line, and the status
	 * block lists online state, current and unique listeners, peak, maximum and bitrate. Without
	 * it, only the item title is used. Artist, album and year are always blanked, and the
	 * description comes from the item.
	 */
	private void fillTrackInfo(AudioItem item, TrackInfo info)
	{
		String shoutcast;
		// Compared by reference with the empty instance, so only the object returned by
		// TrackInfo.empty() counts as no info.
		if ((info != null) && (info != TrackInfo.empty()))
		{
			String newline = System.getProperty("line.separator");
			trackInfoTitle = (info.getSongTitle().length() > 0) ?
					item.title + newline + newline + info.getSongTitle() :
					item.title;
			// A non-zero status counts as online.
			shoutcast = getString(info.status != 0 ?
					R.string.metadata_status_online : R.string.metadata_status_offline) +
					newline +
					getString(R.string.metadata_current_listeners,
						info.currentListeners, info.uniqueListeners) +
					newline +
					getString(R.string.metadata_peak_listeners,
						info.peakListeners) +
					newline +
					getString(R.string.metadata_max_listeners,
						info.maxListeners) +
					newline +
					getString(R.string.metadata_bitrate,
						info.bitrate);
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}
	
	private void showTrackInfo(final AudioItem item, final TrackInfo info)
	{
		// The task state is cleared at once, and the dialog work is posted to the handler, so it
		// runs on the handler's thread whichever thread calls this.
		infoTask = null;
		pendingItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_PROGRESS);
					fillTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					// Labels the event by whether the URL is absent from lastBadHtml when the
					// dialog opens.
					Analytics.logEvent("Radio",
						"Show Track Info", isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
		case DIALOG_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			// The inflated view is kept in a field so onPrepareDialog can fill it and
			// onSaveInstanceState can read its scroll offset.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					}).create();
			break;
		case DIALOG_PROGRESS:
			dialog = new ProgressDialog(this);
			((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
			((ProgressDialog) dialog).setIndeterminate(true);
			((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					// Cancelling the spinner stops the fetch and removes the dialog, so it is
					// rebuilt fresh the next time.
					if (infoTask != null)
					{
						infoTask.cancel(true);
						infoTask = null;
						pendingItem = null;
						removeDialog(DIALOG_PROGRESS);
					}
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
	
	//
	// *** Inner classes ***
	//
	
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		/**
		 * Registered in onStart for the ringtone-set and error broadcasts; it checks the action
		 * but changes no state.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.mivorio.dev396765.app388447.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.mivorio.dev396765.app388447.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// LOADED and EXPANDED both adopt the manager's current list with the saved repeat and
			// shuffle modes, pass it to the service and redraw. LOADED also saves it and refreshes
			// the controls. NOT_LOADED falls back to expanding. An ERROR with ERROR_EXPANDING
			// stops the spinner.
			String action = intent.getAction();
			if ("com.mivorio.dev396765.app388447.Radio113995.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the field is replaced, so it compares the service's list with
				// the list this activity had before the load; a service with no list counts as the
				// same.
				boolean sameList = (audioService != null) &&
						((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist pl = Radio113995_PlaylistManager.getCurrentPlaylist();
				if (pl != null)
				{
					// Repeat is the user's saved choice and shuffle taken from getPlaylistMode, so
					// the loaded list does not keep the modes stored in its file.
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					savePlaylist();
					if (sameList)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = RADIO_PLAYER_TYPE;
					}
					syncPlaybackUi();
					if ((audioService != null) && isPlayingThisPlaylist() &&
							(audioService.getState() == AudioService.PlaybackState.Paused))
					{
						startBlinking();
					}
				}
			}
			else if ("com.mivorio.dev396765.app388447.Radio113995.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.mivorio.dev396765.app388447.Radio113995.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean sameList = (audioService != null) &&
						((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist pl = Radio113995_PlaylistManager.getCurrentPlaylist();
				if (pl != null)
				{
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					if (sameList)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = RADIO_PLAYER_TYPE;
					}
				}
				// The spinner is stopped even when the manager returned no list.
				hideRefreshButton();
			}
			else if (!"com.mivorio.dev396765.app388447.Radio113995.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev396765.app388447.Radio113995.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String spec = intent.
						getStringExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.STATUS");
				if (spec != null)
				{
					// valueOf throws on a status name outside PlaylistStatus.
					PlaylistStatus status = PlaylistStatus.valueOf(spec);
					switch (status)
					{
					case ERROR_EXPANDING:
						hideRefreshButton();
						break;
					default:
						break;
					}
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
	
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Broadcasts are ignored unless the service is playing this activity's list, which
			// also covers a null service.
			if (!isPlayingThisPlaylist())
			{
				return;
			}
			if ("com.mivorio.dev396765.app388447.broadcast.STATE_CHANGED".equals(action))
			{
				String stateSpec = intent.getStringExtra("com.mivorio.dev396765.app388447.extra.STATE");
				intent.getIntExtra("com.mivorio.dev396765.app388447.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(stateSpec))
				{
				// Preparing already shows pause and resets the time, so the controls react before
				// audio starts.
				case Preparing:
					if (audioService != null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					updateControlButtons(true);
					stopBlinking();
					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				case Stopped:
					resetSeekBar();
					updateControlButtons(false);
					stopBlinking();
					// The title is blanked on stop unless it already shows the no_track text.
					if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle("");
					}
					break;
				case Playing:
					syncPlaybackUi();
					updateControlButtons(true);
					stopBlinking();
					break;
				case Paused:
					updateControlButtons(false);
					startBlinking();
					break;
				default:
					break;
				}
				// Rows are redrawn after each state change so the row indicators follow playback.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev396765.app388447.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int pos = intent.getIntExtra("com.mivorio.dev396765.app388447.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.format(pos));
				}
				else
				{
					int pos = intent.getIntExtra("com.mivorio.dev396765.app388447.extra.SEEK_POSITION", 0);
					setCurrentTime(TimeFormatter.format(pos));
				}
			}
			else if ("com.mivorio.dev396765.app388447.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String newText = intent.getStringExtra("com.mivorio.dev396765.app388447.extra.NOW_PLAYING_TEXT");
				if ((newText != null) && (newText.length() != 0))
				{
					// While the service is stopped and a real title is showing, incoming text is
					// replaced by an empty string; empty text becomes the no_track string.
					if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
							&& (statusText != null) && !statusText.equals(getString(R.string.no_track)))
					{
						newText = "";
					}
				}
				else
				{
					newText = getString(R.string.no_track);
				}
				setTrackTitle(newText);
			}
			else if (!"com.mivorio.dev396765.app388447.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev396765.app388447.broadcast.ERROR".equals(action))
			{
				String message =
						intent.getStringExtra("com.mivorio.dev396765.app388447.extra.ERROR_MESSAGE");
				// The service's error message takes the title's place.
				if (message != null)
				{
					setTrackTitle(message);
				}
			}
		}
	}
	
	/**
	 * Runs in the background after each cache connection, checking each list item's cache entry
	 * against its file and the current playback. It returns whether any entry changed, and
	 * onPostExecute redraws the rows only in that case and only if the task was not cancelled.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio113995 activity;
		
		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist pl = activity.playlist;
			boolean somethingChanged = false;
			if ((pl != null) && (activity.audioCacheService != null))
			{
				// Queued downloads are started only while a connection is reported.
				boolean online = NetworkState.isConnected();
				if (activity.audioService != null)
				{
					boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another list, an empty placeholder stands in as
					// current, so no item counts as the current one.
					AudioItem current = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int total = activity.playlist.size();
					for (int i = 0; (i < total) && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String itemUrl = item.uri;
							boolean sameAsCurrent = item.isSameItem(current);
							if (activity.audioCacheService.isComplete(itemUrl))
							{
								CacheItem cached = activity.audioCacheService.getCacheItem(itemUrl);
								// A pinned item stays pinned only while its file is present.
								if (cached.pinned)
								{
									// unpin if the cached file is gone
									if (!activity.cachedFileExists(cached.fileName))
									{
										activity.audioCacheService.setItemFlag(itemUrl, false);
										somethingChanged = true;
									}
								}
								else if (cached.state == CacheItem.CacheState.DOWNLOADED)
								{
									// Downloaded items get pinned when the file exists; otherwise
									// their state resets to NONE.
									if (activity.cachedFileExists(cached.fileName))
									{
										activity.audioCacheService.setItemFlag(itemUrl, true);
									}
									else
									{
										activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
									}
									somethingChanged = true;
								}
								// This is the state read before the updates above, so an entry
								// reset to NONE in this pass is still judged by its earlier state.
								CacheItem.CacheState state = cached.state;
								if (online && (state == CacheItem.CacheState.QUEUED))
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										activity.audioCacheService.download(item.uri);
									}
								}
								else if (((state == CacheItem.CacheState.PLAYING) ||
										(state == CacheItem.CacheState.STREAMING)) &&
										(!samePlaylist || !sameAsCurrent))
								{
									// An entry marked playing or streaming that is not the
									// service's current item is set to STOPPED.
									activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.STOPPED);
									somethingChanged = true;
								}
							}
							// The current item's entry mirrors the service: STREAMING or PLAYING
							// while playing, PAUSED while paused; any other state leaves it
							// untouched.
							if (samePlaylist && sameAsCurrent)
							{
								CacheItem.CacheState state;
								if (activity.audioService.isPlaying())
								{
									state = activity.audioService.isStreaming() ?
											CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
								}
								else
								{
									if (!activity.audioService.isPaused())
									{
										continue;
									}
									state = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setItemStatus(itemUrl, state);
								somethingChanged = true;
							}
						}
					}
				}
				else
				{
					// Without an audio service only the pin and file checks run; playback states
					// are not touched.
					int total = activity.playlist.size();
					for (int i = 0; (i < total) && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String itemUrl = item.uri;
							if (activity.audioCacheService.isComplete(itemUrl))
							{
								CacheItem cached = activity.audioCacheService.getCacheItem(itemUrl);
								if (cached.pinned)
								{
									if (activity.cachedFileExists(cached.fileName))
									{
										continue;
									}
									activity.audioCacheService.setItemFlag(itemUrl, false);
								}
								else
								{
									if (cached.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									if (activity.cachedFileExists(cached.fileName))
									{
										activity.audioCacheService.setItemFlag(itemUrl, true);
									}
									else
									{
										activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
									}
								}
								// Reached for each complete entry that did not continue above,
								// including unpins, so each of those marks the pass as changed.
								somethingChanged = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.audioCacheService;
			}
			return somethingChanged;
		}
		
		@Override
		protected final void onCancelled()
		{
		}
		
		@Override
		protected final void onPostExecute(Object result)
		{
			// The background pass returns a Boolean, which is unboxed for the check below.
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && (activity.recyclerView != null))
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
