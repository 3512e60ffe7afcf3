/*
 * Shows one radio station's track list with play, pause and stop controls, backed by a bound
 * AudioService for playback and a bound AudioCacheService for downloaded copies. The playlist is
 * either built straight from resource arrays in onCreate or requested from
 * Radio72196_PlaylistManager through load, expand and save intents. The results come back as local
 * broadcasts to PlaylistManagerReceiver, which installs the list, syncs it into the service and
 * rebinds the RecyclerView adapter. onStart binds both services and registers the receivers, and
 * onStop undoes each of these steps, so AudioServiceReceiver only updates controls while the
 * screen is started. Context-menu actions are routed by group id. Ringtone-style actions pass
 * through a write-settings check and then a storage-permission check, carrying the pending request
 * in pendingPermissionKind and pendingPermissionItem across those asynchronous callbacks.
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
 * List screen that is its own click listener for the transport buttons, its own row-click listener
 * and its own row context-menu provider for TrackListAdapter.
 */
public class Radio72196 extends MivorioActivity implements
  View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.ContextMenuListener {

    @Override
    protected void setContentView() {
    	// The layout must contain the recycler, the music_controls stub and the contentAdLayout
    	// container, which onCreate and onDelayedAdLoad look up by id.
    	setContentView(R.layout.audio_main);
    }
    
    @Override
	protected boolean isDetailActivity() {
		return false;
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
    protected String getActivityTitleForAnalytics() {
    	return getString(R.string.Radio72196_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
    	// The same "Radio" category literal is passed to every Analytics.logEvent call in this
    	// class.
    	return "Radio";
    }
    
    @Override
    public String[] getParentClassNamesArray() {
    	// Candidate parent activity class names come from a string-array resource rather than from
    	// code.
    	return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isParentReachable() {
    	// Delegates to the single static checker shared by every instance of this activity, keyed
    	// by the string "material".
    	return parentChecker.isReachable(this, "material");
    }
    
    @Override
    public void onDelayedAdLoad() {
    	super.onDelayedAdLoad();
    	// Loads the banner into the same container that onCreate also fills, this time after the
    	// base class's delayed-ad hook has run.
    	AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Static, so one checker instance is shared by all instances of this screen.
     */
    private static MivorioActivity.ParentChecker parentChecker =
    	new MivorioActivity.ParentChecker();
    
	@Override
	protected void onUserLeaveHint() {
	}
    
    /**
     * Id for the finished track-info dialog; onCreateDialog builds it and onPrepareDialog fills it
     * from the trackInfo fields.
     */
    static final int TRACK_INFO_DIALOG = 2;
    /**
     * Id for the indeterminate spinner shown while track info is fetched; preparing it is what
     * starts the fetch.
     */
    static final int GETTING_TRACK_INFO_DIALOG = 3;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

    /**
     * When true, the first time both a playlist and the service are available, setupAdapter or
     * onServiceConnected starts track 0 and then clears the flag.
     */
    private boolean startPlaybackOnLoad;
    /**
     * Row of the station name used as fallback share text; -1 means not yet resolved, and onCreate
     * fills it from StationNameResolver.
     */
    int defaultTitleIndex = -1;
    private boolean retaining;
    /**
     * Last text written to the title view, kept even if the view is missing. It is saved across
     * recreation and compared against the no_track string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * Also serves as the permission request code, so it must stay within 1..3 to match the cases
     * in onRequestPermissionsResult; -1 means nothing pending.
     */
    private int pendingPermissionKind = -1; // 1=ringtone, 2=notification, 3=alarm
    /**
     * Playlist position the pending ringtone request applies to; cleared to -1 together with
     * pendingPermissionKind on every finish or cancel path.
     */
    private int pendingPermissionItem = -1;
    /**
     * Whether the refresh action stays in the options menu; set when the playlist can be expanded
     * from the network.
     */
    private boolean needRefresh;
    /**
     * Records that the refresh spinner was requested before the menu item existed, so
     * onCreateOptionsMenu can start it later; also saved across recreation.
     */
    private boolean refreshAnimating;
    private MenuItem refreshMenuItem;
    /**
     * True when the track resources include entries the playlist manager must expand, which turns
     * on the load/expand/save path instead of building the list locally.
     */
    private boolean playlistExpandable;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerMode playerType = PlayerMode.STREAM;
    
	private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
	/**
	 * Set only by audioServiceConnection and cleared in onDestroy; every use is null-checked
	 * because binding completes asynchronously.
	 */
	private AudioService audioService;
	/**
	 * Non-null exactly while registered with localBroadcastManager; onStart creates it only when
	 * null and onStop unregisters and nulls it.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private boolean audioCacheBound;
	/**
	 * Set once the cache service connects; before that, cache actions fall back to starting
	 * AudioCacheService with an intent.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Running reconciliation of cache states against the playlist; onStop cancels it so it cannot
	 * touch the list after the screen stops.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * A single toast is reused so that quick successive messages replace each other instead of
	 * queuing.
	 */
	private Toast toast = null;
	/**
	 * Placeholder colour until applyThemeColors replaces it with the swatch or toolbar-theme
	 * colour.
	 */
	private int primaryColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;
    /**
     * True between onServiceConnected and onStop; it decides whether playTrack must bind first and
     * whether onStop must unbind.
     */
    private boolean serviceBound = false;
    /**
     * Set when a bind request is issued so that onStart does not bind a second time before the
     * connection callback arrives.
     */
    private boolean serviceBinding = false;
    /**
     * These flags decide which context-menu entries onCreateTrackContextMenu adds and which group
     * ids onContextItemSelected acts on.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	/**
	 * Pins the share action to the toolbar when true; when false it is removed from the menu.
	 */
	private boolean showShareAction = true;
	private int toolbarSwatchColor;
	/**
	 * Phase of the elapsed-time blink; flipped on each BlinkTimer tick.
	 */
	private boolean blinkVisible = false;
	
	/**
	 * Created with the activity on the main thread, so runnables posted from fetch callbacks run
	 * on the UI thread.
	 */
	private final Handler handler = new Handler();
	
    private int lastRotation = -1;
    
    /**
     * Track index from the launching intent's AutoPlayTrack extra. It is consumed once, in
     * setupAdapter or onServiceConnected, and reset to -1.
     */
    private int autoPlayTrack = -1;
    private Playlist playlist;
    /**
     * Root of the track-info dialog content; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the description area, saved on rotation and reapplied after the dialog
     * lays out.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the dialog's displayed content, saved in onSaveInstanceState so a
     * shown dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null means a fetch is in progress, and on recreation
     * it makes the spinner dialog restart the fetch.
     */
    AudioItem trackInfoItem;
    /**
     * The running fetch, kept so that cancelling the spinner or destroying the activity can cancel
     * it.
     */
    TrackInfoLoader metadataTask;
    /**
     * URL whose remote info page failed earlier; isNewHtml compares against it so that a stream is
     * not fetched again. Marked volatile because it is read on the UI thread and may be written
     * from a fetch thread.
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;
    
    private TrackInfoTask trackInfoLoader;

    /**
     * View references below are looked up lazily and some are nulled in onStop or playTrack so
     * they are fetched again from the current layout.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    
    private static boolean sMetadataEnabled = true;

    /**
     * Records the text before touching the view, so statusText is correct even when the title view
     * does not exist yet.
     */
    private void setTrackTitle(String text) {
    	statusText = text;
    	if (trackTitleView == null) {
    		trackTitleView = (TextView)findViewById(R.id.track_title);
    	}
    	if (trackTitleView != null) {
    		trackTitleView.setText(text);
    	}
    }
    
    private void setTimeText(String text) {
    	if (timeCurrentView == null) {
    		timeCurrentView = (TextView)findViewById(R.id.time_current);
    	}
    	if (timeCurrentView != null) {
    		timeCurrentView.setText(text);
    	}
    }
    
    /**
     * Binds the current playlist to the list, creating the adapter on first call and swapping its
     * playlist afterwards, then restores the scroll position. Playback starts only if the service
     * is stopped, or paused on a different list. For example, with autoPlayTrack 2 and the service
     * paused on another list, track 2 starts; if the service is already playing, nothing starts
     * but the request is still dropped.
     */
    private void setupAdapter() {
    	if (recyclerView == null) return;
        // setHasFixedSize and the layout manager were set in onCreate, so only the adapter needs
        // managing here.
        if (recyclerView.getAdapter() == null) {
	        recyclerView.setAdapter(new TrackListAdapter(this, this, this,
	        		this.playlist, R.layout.audio_list_row_radio72196));
        } else {
	        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
	        if (adapter != null) {
	        	adapter.setPlaylist(this.playlist);
	        }
        }
    	// Runs on every rebind so a reloaded or expanded list reopens at the row that was saved in
    	// onPause.
    	restoreScrollPosition();
        // If the service is not yet connected, both autoplay requests are left untouched for
        // onServiceConnected to handle.
        if (this.playlist != null && this.audioService != null) {
        	if (autoPlayTrack >= 0) {
        		boolean isSameList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				if (this.audioService.isStopped() ||
					(this.audioService.isPaused() && !isSameList))
				{
					playTrack(autoPlayTrack);
				}
	        	// Cleared whether or not playback actually started, so the intent's request is
	        	// honoured at most once.
	        	autoPlayTrack = -1;
	        } else if (startPlaybackOnLoad) {
		        boolean isSameList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				if (this.audioService.isStopped() ||
					(this.audioService.isPaused() && !isSameList))
				{
					playTrack(0);
				}
	        } else {
	        	// Returns early so startPlaybackOnLoad stays as it is when no autoplay was
	        	// requested.
	        	return;
	        }
        	startPlaybackOnLoad = false;
        }
    }

    private static String getEventName() {
    	// Produces the fixed string "radio_event".
    	return "Radio".toLowerCase() + "_event";
    }
    
    /**
     * Stores the first fully visible row so the list reopens at the same place; when no row is
     * fully visible, findFirstCompletelyVisibleItemPosition returns -1, which is stored as 0.
     */
    private void saveScrollPosition() {
    	if (layoutManager != null) {
	        int lastVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
	        if (lastVisiblePosition == -1) {
	            lastVisiblePosition = 0;
	        }
	        // getPreferences is private to this activity, unlike getPrefs, which is a named file
	        // shared by name.
	        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
	        if (prefs != null) {
    			SharedPreferences.Editor editor = prefs.edit();
    			if (editor != null) {
    	            editor.putInt("listIndex", lastVisiblePosition);
    	            if (playlist != null) {
                        // The player state name and current index are written next to the list
                        // position while a playlist exists.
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

    private void restoreScrollPosition() {
    	SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    	if (prefs != null) {
    		// Defaults to row 0 when nothing has been saved yet.
    		int listIndex = prefs.getInt("listIndex", 0);
    		if (layoutManager != null) {
    			layoutManager.scrollToPosition(listIndex);
    		}
    	}
    }
    /**
     * True only when the service exists and its playlist is the same list as the local one, as
     * judged by isSamePlaylist. Most UI updates are gated on this.
     */
    private boolean isPlayingPlaylist() {
    	return (this.audioService != null &&
    			this.playlist != null &&
    			this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
    }

    private SharedPreferences getPrefs() {
    	// Named preferences file that holds the PLAYLIST_MODE and REPEAT_MODE keys; any code
    	// opening this name reads the same values.
    	return getSharedPreferences("com.mivorio.dev396765.app388447.AudioActivity",
    			Context.MODE_PRIVATE);
    }
    /**
     * Order of precedence: the saved preference first, then the local playlist, then the service,
     * and finally SEQUENTIAL when none of these exist.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            // valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode
            // constant.
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (shuffleMode == null) {
            if (this.playlist != null)
            	shuffleMode = this.playlist.shuffleMode;
            else if (this.audioService != null) {
            	shuffleMode = this.audioService.getShuffleMode();
            } else {
            	shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        String name = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
        // OFF when nothing is saved; an unknown stored name makes valueOf throw.
        return name != null ? Playlist.RepeatMode.valueOf(name) : Playlist.RepeatMode.OFF;
    }
    /**
     * Writes the mode to both the local and the service playlist objects (these may be the same
     * object), persists it, and shows the toast only for non-empty text.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
    		String toastText)
    {
        if (this.playlist != null) {
        	this.playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = (this.audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
        	servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Persisted so that getShuffleMode and later playlist loads pick up the user's
				// choice.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
        }
		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
    }

    /**
     * Mirrors setShuffleMode, except the service is told through its setter rather than by writing
     * a playlist field.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode,
    		String toastText)
    {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Read back by getSavedRepeatMode whenever a playlist is loaded or expanded.
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
        }
		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
    }
    
    private static boolean isStorageMounted() {
    	// Ringtone export needs external storage, so setAsRingtone checks this first.
    	return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    private boolean hasPhoneService() {
    	TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
    	// A missing TelephonyManager is treated as having phone service, so only a device that
    	// reports PHONE_TYPE_NONE counts as having no phone.
    	return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private boolean canWriteSettings() {
        // Check if we have write settings permission
    	return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? 
                		Settings.System.canWrite(this) : true;
    }
    /**
     * Remembers the request, then asks the user to open the system write-settings screen. The
     * answer arrives in onActivityResult with request code 50, which continues with
     * checkRingtonePermission if the grant was given.
     */
    private void requestWriteSettingsPermission(final int type, final int item) {
        pendingPermissionKind = type;
        pendingPermissionItem = item;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
        	new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	                // OK, Cancel and any other button share this listener; which tells them apart.
	                switch (which){
	                    case DialogInterface.BUTTON_POSITIVE:
	                    {
	                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
	                        // Points the settings screen at this package so the user toggles the
	                        // permission for this app.
	                        intent.setData(Uri.parse("package:com.mivorio.dev396765.app388447"));
	                        startActivityForResult(intent, 50);
	                    }
	                    break;
	
	                    case DialogInterface.BUTTON_NEGATIVE:
	                    default:
	                    	// Any answer other than OK abandons the request, so a later
	                    	// onActivityResult finds nothing pending.
	                    	pendingPermissionKind = -1;
	                    	pendingPermissionItem = -1;
	                    	break;
	                }
	            }
        	},new DialogInterface.OnCancelListener() {
	            @Override
	            public void onCancel(DialogInterface dialog) {
	            	pendingPermissionKind = -1;
	            	pendingPermissionItem = -1;
	            }
        	}
        );
    }

    /**
     * Second permission stage: storage write access. If already granted, the ringtone is set at
     * once; otherwise a permission request is issued whose request code equals type (1 ringtone, 2
     * notification, 3 alarm) so that onRequestPermissionsResult can resume the same action.
     */
    private void checkRingtonePermission(final int type, final int item) {
        pendingPermissionKind = type;
        pendingPermissionItem = item;
    	if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
    	{
	        // Should we show an explanation?
	        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
	        {
		        showPermissionDialog(getString(R.string.file_save_permission_request),
		        		new DialogInterface.OnClickListener() {
				            @Override
				            public void onClick(DialogInterface dialog, int which) {
				                switch (which){
				                    case DialogInterface.BUTTON_POSITIVE:
				                    {
				                        ActivityCompat.requestPermissions(Radio72196.this,
	                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
	                                            pendingPermissionKind);
				                    }
				                    break;
			
				                    case DialogInterface.BUTTON_NEGATIVE:
				                    default:
				                	{
				                    	pendingPermissionKind = -1;
				                    	pendingPermissionItem = -1;
				                	}
				                    break;
				                }
				            }
		        	},new DialogInterface.OnCancelListener() {
				            @Override
				            public void onCancel(DialogInterface dialog) {
				            	pendingPermissionKind = -1;
				            	pendingPermissionItem = -1;
				            }
		        	}
		        );
	        } else {
		        ActivityCompat.requestPermissions(this, new String[]{
		        		Manifest.permission.WRITE_EXTERNAL_STORAGE
		        	}, type);
		    }
    	} else {
    		// Permission already held: type maps directly onto the RingtoneManager type constant.
    		switch (type) {
    		case 1:	setAsRingtone(item,
    				RingtoneManager.TYPE_RINGTONE);
    				break;
    		case 2:	setAsRingtone(item,
    				RingtoneManager.TYPE_NOTIFICATION);
    			break;
    		case 3:	setAsRingtone(item,
    				RingtoneManager.TYPE_ALARM);
    				break;
    		}
	    	// The request is complete here, so the pending pair is cleared to stop
	    	// onActivityResult from replaying it.
	    	pendingPermissionKind = -1;
	    	pendingPermissionItem = -1;
    	}
    }
    
    /**
     * Empty or null text is ignored, so callers can pass null to change a mode silently.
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

    /**
     * Colours the transport buttons and text with the toolbar swatch colour, or with the toolbar
     * theme's primary colour when swatchColor is -1. The secondary colour is derived from the
     * theme using that primary colour.
     */
    private void applyThemeColors(int swatchColor) {
    	if (swatchColor != -1)
    		this.primaryColor = swatchColor;
    	if (swatchColor == -1) {
    		// resolveAttr returns 0 when the theme has no toolbar_theme attribute; the primary
    		// colour then keeps its previous value.
    		int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    		if (toolbarThemeId != 0) {
    			Context themeContext = ThemeUtils.getThemedContext(this, toolbarThemeId);
    	    	this.primaryColor = ThemeUtils.getPrimaryColor(themeContext);
    		}
    	}
    	this.secondaryColor = this.primaryColor;
		int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			Context toolbarThemeContext =
				ThemeUtils.getThemedContext(this, toolbarThemeId);
	    	this.secondaryColor = ThemeUtils.getSecondaryColor(
	    			toolbarThemeContext, this.primaryColor);
		}
    	ImageView playView = (ImageView)findViewById(R.id.play);
    	if (playView != null) {
    		// SRC_IN keeps each icon's shape and replaces its pixels with the chosen colour.
    		playView.setColorFilter(this.primaryColor,
    				PorterDuff.Mode.SRC_IN);
    	}
    	ImageView pauseView = (ImageView)findViewById(R.id.pause);
    	if (pauseView != null) {
    		pauseView.setColorFilter(this.primaryColor,
    				PorterDuff.Mode.SRC_IN);
    	}
    	TextView trackTitle = (TextView)findViewById(R.id.track_title);
    	if (trackTitle != null) {
    		trackTitle.setTextColor(this.primaryColor);
    	}
    	TextView trackTime = (TextView)findViewById(R.id.time_current);
    	if (trackTime != null) {
    		trackTime.setTextColor(this.primaryColor);
    	}
    	ImageView stopView = (ImageView)findViewById(R.id.stop);
    	if (stopView != null) {
    		stopView.setColorFilter(this.primaryColor,
    				PorterDuff.Mode.SRC_IN);
    	}
    }

    /**
     * Maps a RingtoneManager type to its user-facing label for error toasts; any other type
     * throws.
     */
    private String getRingtoneTypeLabel(int type) {
    	int titleId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
            	titleId = R.string.ringtone;
            	break;
            case RingtoneManager.TYPE_NOTIFICATION:
            	titleId = R.string.notification_sound;
            	break;
            case RingtoneManager.TYPE_ALARM:
            	titleId = R.string.alarm_sound;
            	break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(titleId);
    }

    /**
     * Checks in order: storage mounted, playlist present, index valid, item not a live stream, and
     * phone service present when the target is the ringtone. Each failure shows its own long toast
     * and stops. When all pass, the work is handed to SetRingtoneService with the item, the
     * playlist folder and the type.
     */
    private void setAsRingtone(int position, int type) {
    	if (!isStorageMounted()) {
            Toast
                .makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeLabel(type)),
                    Toast.LENGTH_LONG)
	                    .show();
    		return;
    	}
    	
    	if (this.playlist != null) {
        	AudioItem audioItem = null;
        	if (this.playlist.isValidIndex(position)){
        		audioItem = playlist.getItem(position);
        	}
        	if (audioItem != null) {
        		if (audioItem.type.isLiveStream()) {
                    Toast
                        .makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeLabel(type)),
                            Toast.LENGTH_LONG)
                                .show();
                    return;
        		}
        		// A ringtone needs telephony; notification and alarm sounds are allowed on devices
        		// without a phone.
        		if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
        			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
        					Toast.LENGTH_LONG).show();
        			return;
        		}
        		Intent serviceIntent = new Intent(this, SetRingtoneService.class);
        		serviceIntent.putExtra("com.mivorio.dev396765.app388447.SetRingtoneService.AUDIO_ITEM", audioItem);
        		serviceIntent.putExtra("com.mivorio.dev396765.app388447.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        		serviceIntent.putExtra("com.mivorio.dev396765.app388447.SetRingtoneService.RINGTONE_TYPE", type);
        		startService(serviceIntent);
        	} else {
    			Toast.makeText(this, R.string.error_could_not_get_selected_item,
    					Toast.LENGTH_LONG).show();
        	}
    	} else {
			Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
    	}
    }
    
    /**
     * The pause button is shown only when the service is playing and its list is this screen's
     * list. For example, if the service is playing another station's list, the play button stays
     * visible here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
    	boolean showPause =
    		(isPlaying && isPlayingPlaylist());
    	if (playButton == null) {
    		playButton = (ImageButton)findViewById(R.id.play);
    	}
    	if (playButton != null) {
    		if (showPause) {
    			playButton.setVisibility(View.GONE);
    		} else {
    			playButton.setVisibility(View.VISIBLE);
    		}
    	}
    	if (pauseButton == null) {
    		pauseButton = (ImageButton)findViewById(R.id.pause);
    	}
    	if (pauseButton != null) {
    		if (showPause) {
    			pauseButton.setVisibility(View.VISIBLE);
    		} else {
    			pauseButton.setVisibility(View.GONE);
    		}
    	}
    }

    /**
     * Started when playback is paused so the elapsed time flashes.
     */
    private void startBlinking() {
    	if (blinkHandler != null) {
    		blinkHandler.start();
    	}
    }

    /**
     * Forces the time back to VISIBLE because a blink tick may have left it hidden. The stop is
     * skipped when the time view has not been looked up yet.
     */
    private void stopBlinking() {
    	if (blinkHandler != null && timeCurrentView != null) {
    		blinkHandler.stop();
    		timeCurrentView.setVisibility(View.VISIBLE);
    	}
    }

    /**
     * Looks the seek bar up lazily and zeroes both the bar and the time label.
     */
    private void resetProgress() {
    	if (seekBar == null) {
    		seekBar = (SeekBar)findViewById(R.id.seekbar);
    	}
    	if (seekBar != null) {
    		seekBar.setProgress(0);
    	}
    	setTimeText("0:00");
    }

    /**
     * True only when the cache service is connected, the name is non-empty and the file exists at
     * the path the service reports.
     */
    private boolean isCachedFilePresent(String fileName) {
    	return audioCacheService != null && fileName != null && fileName.length() > 0 &&
    			new File(audioCacheService.getFilePath(fileName)).exists();
    }
    
    /**
     * The list travels to the manager through a static setter rather than through the intent, so
     * setCurrentPlaylist must run before startService.
     */
    private void savePlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev396765.app388447.Radio72196.PlaylistManager.action.SAVE",
				null, Radio72196.this,
				Radio72196_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.FILENAME",
				"Radio72196_playlist.json");
		Radio72196_PlaylistManager.setCurrentPlaylist(Radio72196.this.playlist);
		startService(intent);    	
    }
    
    /**
     * Asks the manager to load the saved JSON file. maxAgeMillis limits how old the file may be;
     * the manager broadcasts PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent(
				"com.mivorio.dev396765.app388447.Radio72196.PlaylistManager.action.LOAD",
				null, this,
				Radio72196_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.FILENAME",
				"Radio72196_playlist.json");
		intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);    	
    }

    /**
     * Starts a network expansion of the resource track list. An empty shell playlist carries the
     * name, source, modes and owner, while the resource ids travel in the intent.
     * SAVE_AFTER_EXPANDING asks the manager to write the result, and the refresh spinner runs
     * until PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev396765.app388447.Radio72196.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Radio72196_PlaylistManager.class);
	  	Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
	  	expander.name = "Radio72196/radio_playlist_2";
	  	expander.source = Playlist.PlaylistSource.AUTOMATIC;
	  	expander.shuffleMode = getShuffleMode();
	  	// Repeat is set to OFF here, but PlaylistManagerReceiver replaces it with the saved repeat
	  	// mode when the expanded list arrives.
	  	expander.repeatMode = Playlist.RepeatMode.OFF;
	  	expander.ownerClassName = getClass().getName();
	  	Radio72196_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio72196_track_files);
		intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio72196_track_titles);
		intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio72196_track_descriptions);
		intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio72196_track_types);
		intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.FILENAME",
				"Radio72196_playlist.json");
		intent.putExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
    }

    /**
     * If the menu is not built yet, only the flag is set; onCreateOptionsMenu checks it and calls
     * back in here.
     */
    private void startRefreshAnimation() {
    	if (refreshMenuItem != null) {
        	// Expanding the refresh item's action view is what shows the spinner in the toolbar.
        	android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        	refreshAnimating = false;
    	} else {
    		// apply once the menu item exists
    		refreshAnimating = true;
    	}
    }

    private void stopRefreshAnimation() {
    	if (refreshMenuItem != null) {
        	android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    	}
    	// Cleared even without a menu item, so a later onCreateOptionsMenu does not restart a
    	// finished spinner.
    	refreshAnimating = false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used by requestWriteSettingsPermission. The grant is re-checked
        // because the settings screen returns no useful result code.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Continues with the storage-permission stage only when both parts of the pending
                // request survived.
                if (pendingPermissionKind != -1 && pendingPermissionItem != -1)
                	checkRingtonePermission(pendingPermissionKind, pendingPermissionItem);
            } else {
            	pendingPermissionKind = -1;
            	pendingPermissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Refreshes the title, time and buttons only while the service plays this list. The title is
     * reloaded only when the cached view reference is null, which playTrack arranges after
     * starting a new track.
     */
    private void updatePlaybackUi() {
    	if (this.audioService != null && this.isPlayingPlaylist()) {
    		if (this.audioService.hasCurrentTrack()) {
    			if (trackTitleView == null) {
		        	setTrackTitle(this.audioService.getNowPlayingText());
    			}
		    	int timeMilliSecs = this.audioService.getPosition();
		        // A position of -1 from the service is shown as 0:00.
		        setTimeText(timeMilliSecs != -1 ? TimeFormatter.format(timeMilliSecs) : "0:00");
		        if (this.audioService.isPlaying() && timeCurrentView != null) {
		        	// Starts the one-second progress loop; progressRunnable keeps reposting itself
		        	// while playback continues.
		        	timeCurrentView.postDelayed(progressRunnable, 1000);
		        }
    		} else {
    			setTimeText("0:00");
    		}
	    	updatePlayPauseButtons(this.audioService.isPlaying());
    	}
    }

    // toggles the elapsed time while playback is paused
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
        // Each tick flips visibility, so the time shows on one tick and hides on the next.
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and time label to the service position and reposts itself every 1000 ms
     * while the service reports playing, so the loop ends by itself on pause or stop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
	            int timeMilliSecs = audioService.getPosition();
	
	            if (timeMilliSecs != -1) {
	                seekBar.setProgress(timeMilliSecs);
	        	    setTimeText(TimeFormatter.format(timeMilliSecs));
	                
	            } else {
	                // A -1 position from the service goes to the seek bar unchanged while the
	                // label shows 0:00.
	                seekBar.setProgress(timeMilliSecs);
	        	    setTimeText("0:00");
	            }
	            if (audioService.isPlaying()) {
	                seekBar.postDelayed(progressRunnable, 1000);
	            }
            } else {
	            // Without a seek bar, only the time label is updated.
	            int timeMilliSecs = audioService.getPosition();
		
	            if (timeMilliSecs != -1) {
		    	    setTimeText(TimeFormatter.format(timeMilliSecs));
	            } else {
	        	    setTimeText("0:00");
	            }
	            if (audioService.isPlaying()) {
	                timeCurrentView.postDelayed(progressRunnable, 1000);
	            }
            }
        }
    };

    /**
     * Marks the track current, hands this playlist to the service and starts playback of index
     * through an intent. If the service is not bound yet, it also binds and returns;
     * onServiceConnected then refreshes the UI.
     */
    private void playTrack(int index) {
    	if (this.playlist != null) {
	        this.playlist.setCurrentIndex(index);
    	}
        // The item comes from the adapter, so nothing plays if the adapter has not been set up
        // yet.
        TrackListAdapter adapter = (TrackListAdapter)this.recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
        	audioItem = (AudioItem)adapter.getItem(index);
        }
        if (audioItem != null && this.audioService != null) {
    		this.audioService.setPlaylist(this.playlist);
    		// The same player type value 3 is set at every hand-off of this screen's list to the
    		// service.
    		this.audioService.playerType = 3;
    		this.audioService.setAutoPlay(false);
        	Intent playIntent = new Intent(
        			audioService.getPlayAction(),
					null, this, audioService.getClass());
        	playIntent.putExtra("com.mivorio.dev396765.app388447.extra.TRACK_INDEX",
        			index);
        	startService(playIntent);
        	// Forces updatePlaybackUi to reload the title text for the new track.
        	trackTitleView = null;
	        if (!serviceBound) {
    		    serviceBinding = true;
    			bindService(playIntent, Radio72196.this.audioServiceConnection,
    					Context.BIND_AUTO_CREATE);
    			return;
	        }
            // Update the play/pause buttons
            updatePlaybackUi();
		}
    }
    
    /**
     * Once connected, adopts the service's playlist when it is the same list, so both sides share
     * one object. If the service has an empty or missing list, it pushes the local list into the
     * service. Pending autoplay requests are then honoured.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
		public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service; get() may yield null, which later
            // checks tolerate.
            Radio72196.this.audioService =
            	(AudioService)((ServiceBinder)service).serviceRef.get();
            Radio72196.this.serviceBound = true;
            updatePlaybackUi();
            if (Radio72196.this.audioService != null && isPlayingPlaylist() &&
            		audioService.getState() == AudioService.PlaybackState.Paused) {
            	startBlinking();
            }
            if (Radio72196.this.playlist != null && Radio72196.this.audioService != null) {
            	// Use the service playlist if there is one, otherwise make sure there's
            	// now a playlist in the service
            	Playlist serviceList = Radio72196.this.audioService.getPlaylist();
            	// When the service already holds a non-empty but different list, it is left
            	// playing and the local list is not pushed.
            	if (serviceList != null && serviceList.size() != 0) {
                	if (Radio72196.this.playlist.isSamePlaylist(serviceList)) {
		            	// Replaced by the service's own object, so index and state changes made by
		            	// the service are visible here.
		            	Radio72196.this.playlist = serviceList;
                		Radio72196.this.audioService.playerType = 3;
                		Radio72196.this.audioService.setAutoPlay(false);
    	        		TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
    	        		if (adapter != null) {
    	        			adapter.setPlaylist(serviceList);
    	        		}
                	}
            	} else {
                	Radio72196.this.audioService.setPlaylist(Radio72196.this.playlist);
            		Radio72196.this.audioService.playerType = 3;
            		Radio72196.this.audioService.setAutoPlay(false);
            	}
            	// An explicit track request wins over startPlaybackOnLoad, and both are cleared so
            	// neither fires again.
            	if (autoPlayTrack >= 0) {
            		playTrack(autoPlayTrack);
            		autoPlayTrack = -1;
    	        	startPlaybackOnLoad = false;
            		return;
            	}
            	if (startPlaybackOnLoad) {
    	        	playTrack(0);
	        		startPlaybackOnLoad = false;
            	}
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // audioService stays set here; only the bound flag is dropped.
            Radio72196.this.serviceBound = false;
        }
    };
    
    /**
     * On connect, selects and preloads cache data files, then starts CacheSyncTask to reconcile
     * cache states with the list.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
		public void onServiceConnected(ComponentName name, IBinder service) {
            Radio72196.this.audioCacheService =
            	(AudioCacheService)((ServiceBinder)service).serviceRef.get();
            Radio72196.this.audioCacheBound = true;
            Radio72196.this.audioCacheService.selectFile("audio_cache.dat");
            Radio72196.this.audioCacheService.preloadFile("Radio72196_cache.dat");
            Radio72196.this.cacheSyncTask = new CacheSyncTask();
            Radio72196.this.cacheSyncTask.activity = Radio72196.this;
            Radio72196.this.cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Radio72196.this.audioCacheBound = false;
            // Also drops the trackInfoLoader reference when the cache service goes away.
            trackInfoLoader = null;
        }
    };

    /**
     * Installs newPlaylist in the service while keeping playback position. If the service holds a
     * different object that is the same list, its current index is carried over. When that index
     * is invalid or stale, the service's current item is searched for in the new list, first by
     * item and then by URI. For example, if the service is on item X at index 4 but the new list
     * has X at 6, the new list's current index becomes 6. If the service plays an unrelated list,
     * nothing changes.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
    	if (this.audioService != null && newPlaylist != null) {
        	Playlist servicePlaylist = this.audioService.getPlaylist();
        	if (servicePlaylist != null) {
                Playlist.prepare();
            	if (!servicePlaylist.isSameObject((Object)this.playlist)) {
            		// the service plays another list; only continue if it matches the new one
	                if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
	                	return;
	                }
	            	int currentIndex = servicePlaylist.getCurrentIndex();
					// The service's stored index is trusted only if the item at that index is the
					// item the service is actually playing.
					if (currentIndex == -1 ||
						!AudioItem.areSame(servicePlaylist.getItem(currentIndex),
								this.audioService.getCurrentItem())) {
	            		AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null) {
					        currentIndex = newPlaylist.indexOf(currentItem);
					        if (currentIndex == -1) {
					        	currentIndex = newPlaylist.indexOfUri(currentItem.uri);
					        }
						} else {
							currentIndex = -1;
						}
	            	}
		            // A -1 from both lookups leaves the new list's index unchanged.
		            if (newPlaylist.isValidIndex(currentIndex))
		            	newPlaylist.setCurrentIndex(currentIndex);
            	}
	            // The new list takes the service's playback state so that rows show the right
	            // indicator.
	            newPlaylist.state = this.audioService.getState();
        	}
            this.audioService.setPlaylist(newPlaylist);
    		this.audioService.playerType = 3;
    	}
    }

	/**
	 * Translates service broadcasts into control updates. Every broadcast is ignored unless the
	 * service is playing this screen's list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        if (!isPlayingPlaylist()) {
	        	return;
	        }
	        if ("com.mivorio.dev396765.app388447.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev396765.app388447.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app388447.extra.PLAYER_TYPE", 0);
                // stateName must be one of the PlaybackState names; Enum.valueOf throws on a null
                // or unknown name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the pause button early and zeroes the progress while the
                    // stream starts.
                    case Preparing:
                    	if (audioService != null) {
		                    setTrackTitle(
		                    		audioService.getNowPlayingText());
                    	}
        	    		updatePlayPauseButtons(true);
        	    		stopBlinking();
	        	    	if (seekBar != null) {
	        	    		seekBar.setProgress(0);
	        	    	}
	        	    	setTimeText("0:00");
                    	break;

                    case Stopped:
                    	resetProgress();
        	    		updatePlayPauseButtons(false);
        	    		stopBlinking();
	                    // Blanks the title after a stop, except when it already reads no_track.
	                    if (statusText != null &&
	                    	!statusText.equals(getString(R.string.no_track)))
	                    {
	                        setTrackTitle("");
	                    }
	                    break;
                    
        			case Playing:
        				updatePlaybackUi();
	        	    	updatePlayPauseButtons(true);
	        	    	stopBlinking();
        				break;
        				
                    // Paused hides the pause button and starts flashing the elapsed time.
                    case Paused:
    	        	    updatePlayPauseButtons(false);
    	        	    startBlinking();
                        break;

                    default:
                    	break;
                }
                // Rows are redrawn after every state change so per-row playing indicators follow
                // the service.
                RecyclerView.Adapter adapter = Radio72196.this.recyclerView.getAdapter();
                if (adapter != null) {
            		adapter.notifyDataSetChanged();
                }
	        } else if ("com.mivorio.dev396765.app388447.broadcast.POSITION_CHANGED".equals(action)) {
	        	if (seekBar != null) {
		            // Position updates come straight from the broadcast extra, defaulting to 0.
		            int timeMilliSecs = intent.getIntExtra("com.mivorio.dev396765.app388447.extra.SEEK_POSITION", 0);
		            seekBar.setProgress(timeMilliSecs);
		    	    setTimeText(TimeFormatter.format(timeMilliSecs));
	        	} else {
		            int timeMilliSecs = intent.getIntExtra("com.mivorio.dev396765.app388447.extra.SEEK_POSITION", 0);
		    	    setTimeText(TimeFormatter.format(timeMilliSecs));
	        	}
	        } else if ("com.mivorio.dev396765.app388447.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	            String nowPlayingText = intent.getStringExtra("com.mivorio.dev396765.app388447.extra.NOW_PLAYING_TEXT");
	            // An empty now-playing text shows no_track, while a real text that arrives after a
	            // stop blanks the title unless it already reads no_track.
	            if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
	            } else if (audioService != null &&
            	    	audioService.getState() == AudioService.PlaybackState.Stopped &&
	                    statusText != null &&
	                    !statusText.equals(getString(R.string.no_track)))
            	{
	                nowPlayingText = "";
	            }
            	setTrackTitle(nowPlayingText);
	        } else if (!"com.mivorio.dev396765.app388447.broadcast.TRACK_CHANGED".equals(action) &&
	        		"com.mivorio.dev396765.app388447.broadcast.ERROR".equals(action)) {
	        	String message = intent.getStringExtra("com.mivorio.dev396765.app388447.extra.ERROR_MESSAGE");
	        	if (message != null) {
		        	setTrackTitle(message);
	        	}
	        }
	    }
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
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
	 * Handles the manager's results. A loaded list is installed, synced into the service, bound to
	 * the adapter and saved. A missing saved list triggers an expansion. An expanded list is
	 * installed like a loaded one but is not saved here, and the spinner is stopped. An expansion
	 * error status also stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        if ("com.mivorio.dev396765.app388447.Radio72196.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
	    		// Computed before the local list is replaced: playback switches to the new list
	    		// only when the service has no list or is playing the list this screen is
	    		// replacing.
	    		boolean restart = (Radio72196.this.audioService != null &&
	    				(Radio72196.this.audioService.getPlaylist() == null ||
	    				Radio72196.this.audioService.getPlaylist().isSamePlaylist(Radio72196.this.playlist)));
	        	// Reloaded lists take the user's saved repeat mode; shuffle comes from
	        	// getShuffleMode, not from the saved list.
	        	Playlist.RepeatMode repeatMode = getSavedRepeatMode();
	        	Playlist.ShuffleMode shuffleMode = getShuffleMode();
	            Playlist loaded = Radio72196_PlaylistManager.getCurrentPlaylist();
	            if (loaded != null) {
	            	// The newly loaded list replaces the local one and takes the saved repeat and
	            	// current shuffle modes.
	            	Radio72196.this.playlist = loaded;
		        	Radio72196.this.playlist.repeatMode = repeatMode;
		        	Radio72196.this.playlist.shuffleMode = shuffleMode;
		        	syncServicePlaylist(Radio72196.this.playlist);
	                setupAdapter();
	                // Writes the reloaded list back to the JSON file, so the saved copy carries
	                // the current modes.
	                savePlaylist();
	                if (restart) {
	                    Radio72196.this.audioService.setPlaylist(Radio72196.this.playlist);
                		Radio72196.this.audioService.playerType = 3;
	                }
                    // Update the play/pause buttons
                    updatePlaybackUi();
			        // Resumes the blink if the service is paused on this list, because a fresh UI
			        // pass does not start it.
			        if (audioService != null && isPlayingPlaylist() &&
			        		audioService.getState() == AudioService.PlaybackState.Paused) {
			        	startBlinking();
			        }
	            }
	        } else if ("com.mivorio.dev396765.app388447.Radio72196.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no saved list, or one too old, the list is rebuilt from the network.
				expandPlaylist();
	        } else if ("com.mivorio.dev396765.app388447.Radio72196.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
	    		boolean restart = (Radio72196.this.audioService != null &&
	    				(Radio72196.this.audioService.getPlaylist() == null ||
	    				Radio72196.this.audioService.getPlaylist().isSamePlaylist(Radio72196.this.playlist)));
	        	Playlist.RepeatMode repeatMode = getSavedRepeatMode();
	        	Playlist.ShuffleMode shuffleMode = getShuffleMode();
	            Playlist expanded = Radio72196_PlaylistManager.getCurrentPlaylist();
	            if (expanded != null) {
	            	Radio72196.this.playlist = expanded;
		        	Radio72196.this.playlist.repeatMode = repeatMode;
		        	Radio72196.this.playlist.shuffleMode = shuffleMode;
		        	syncServicePlaylist(Radio72196.this.playlist);
	                setupAdapter();
	                if (restart) {
	                    Radio72196.this.audioService.setPlaylist(Radio72196.this.playlist);
                		Radio72196.this.audioService.playerType = 3;
	                }
	            }
	            // Runs even when no list was delivered, so the spinner cannot be left running.
	            stopRefreshAnimation();
	        } else if (!"com.mivorio.dev396765.app388447.Radio72196.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
	        		"com.mivorio.dev396765.app388447.Radio72196.PlaylistManager.broadcast.ERROR".equals(action)) {
	        	String statusValue = intent.getStringExtra("com.mivorio.dev396765.app388447.PlaylistManager.extra.STATUS");
	            if (statusValue != null) {
                    // ERROR_EXPANDING is the only status acted on; other statuses are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
		                case ERROR_EXPANDING:
		                	stopRefreshAnimation();
		                	break;
	                    default: break;
	                }
                }
	        }
	    }
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here: the controls stub is inflated before the buttons are looked up, and
        // the recycler and layout manager exist before any setupAdapter call.
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Radio72196_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
			// Inflates the radio controls into the stub. NO_ID leaves the inflated root with the
			// id given in its own layout.
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
        }
        
        if (playButton == null) {
    		playButton = (ImageButton)findViewById(R.id.play);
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
    		stopButton = (ImageButton)findViewById(R.id.stop);
    	}
        if (stopButton != null) {
	        stopButton.setOnClickListener(this);
        }

        // The layout is expected to contain the recycler; no null check is made before configuring
        // it.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
        if (defaultTitleIndex == -1) {
        	defaultTitleIndex = StationNameResolver.getStationIndex(this);
        }
        
        boolean gettingTrackInfo;
        // Restores the dialog content and flags saved by onSaveInstanceState. A saved
        // trackInfoItem means a fetch was running, which counts as getting track info.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
            	gettingTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
        	gettingTrackInfo = false;
        }
		Intent intent = this.getIntent();
		if (intent != null) {
			// -1 when the launcher asked for no particular track.
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		// Only an explicit AutoPlayTrack starts playback from this screen's creation.
		this.startPlaybackOnLoad = false;

        // If the manager is already busy, no new load is started. On a fresh create the menu flags
        // are recomputed, and the spinner resumes when an expansion is in flight.
        if (Radio72196_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
	            needRefresh = playlistExpandable =
	            		Playlist.isExpandable(this,
	            			R.array.Radio72196_track_types,
	            			R.array.Radio72196_track_files);
            }
            if (Radio72196_PlaylistManager.isExpanding(this)) {
    			startRefreshAnimation();
            }
        } else {
	        playlistExpandable =
	        		Playlist.isExpandable(this,
	        			R.array.Radio72196_track_types,
	        			R.array.Radio72196_track_files);
		    if (playlistExpandable) {
		    	this.needRefresh = true;
			    // 86400000 ms is 24 hours, so a saved list up to a day old is reused. When a
			    // track-info dialog is showing or being fetched, 0 is passed as the maximum age.
			    loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
		    } else {
		    	// For a list that needs no expansion, the playlist is built directly from the four
		    	// resource arrays and bound immediately.
		    	Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		    	expander.name = "Radio72196/radio_playlist_2";
		    	expander = expander.withResources(this, R.array.Radio72196_track_files,
		        		R.array.Radio72196_track_titles,
		        		R.array.Radio72196_track_descriptions,
		        		R.array.Radio72196_track_types);
		    	expander.source = Playlist.PlaylistSource.AUTOMATIC;
		    	expander.shuffleMode = getShuffleMode();
		    	expander.repeatMode = Playlist.RepeatMode.OFF;
		    	expander.ownerClassName = getClass().getName();
				playlist = expander.build();
		        
		        setupAdapter();
		    }
	    }
        // Volume keys adjust media volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			// Rotation recorded at creation, read from the default display.
			lastRotation = display.getRotation();
		}
		// Theme colours are applied now; onToolbarSwatchReady re-applies them once a swatch colour
		// is known.
		applyThemeColors(-1);
	}

	/**
	 * Keeps the share action only when showShareAction is set, and the refresh action only when
	 * needRefresh is set. The stored refresh item is what the spinner helpers act on.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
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
			// Applies a spinner request that arrived before the menu existed.
			if (refreshAnimating) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// The base class gets the inflater and menu with true for its own additions.
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public void onResume() {
	    super.onResume();
	}
	
	@Override
	public void onPause() {
		// Scroll position is saved on every pause so that setupAdapter can restore it later.
		super.onPause();
		saveScrollPosition();
		retaining = false;
	}

	/**
	 * Binds the audio and cache services once per start and registers the three local receivers
	 * when they are not already registered. The play/pause controls are then refreshed from
	 * whatever the service already knows.
	 */
	@Override
	public void onStart() {
	    super.onStart();
        this.playerType = PodcastPreferences.getPlayerMode(this);
        if (!this.serviceBound && !this.serviceBinding) {
        	this.serviceBinding = true;
            Intent startIntent = new Intent(
            		"com.mivorio.dev396765.app388447.audio.action.START",
                    null, this, AudioService.class);
            // The start intent carries player type 3, the same value set directly on the service
            // elsewhere.
            startIntent.putExtra("com.mivorio.dev396765.app388447.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound under the same guard, so it is bound at most once per
            // start as well.
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Local broadcasts only, so only senders inside this app reach these receivers.
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app388447.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev396765.app388447.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev396765.app388447.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev396765.app388447.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev396765.app388447.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
            	localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
    	    }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app388447.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev396765.app388447.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
            	localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
    	    }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app388447.Radio72196.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev396765.app388447.Radio72196.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev396765.app388447.Radio72196.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev396765.app388447.Radio72196.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev396765.app388447.Radio72196.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
            	localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Runs before the connection callback arrives, so the first call typically does nothing
        // until the service is connected.
        updatePlaybackUi();
	}

    /**
     * For TRACK_INFO_DIALOG, fills each section from the saved fields and hides a section's
     * heading, rule and text when it is empty. For GETTING_TRACK_INFO_DIALOG, preparing the
     * spinner is what launches the fetch for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId) {
        case TRACK_INFO_DIALOG:
            if (showingTrackInfo && trackInfoView != null) {
                TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    // A missing title falls back to the track_has_no_title string.
                    text.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle :
                        getString(R.string.track_has_no_title));
                }

                // The same heading, line and text pattern repeats for artist, album, year, stream
                // status and description.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
                text = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
                text = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
                text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
                text = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                	if (heading != null) {
                		heading.setVisibility(View.VISIBLE);
                	}
                	if (line != null) {
                		line.setVisibility(View.VISIBLE);
                	}
                	if (text != null) {
                        text.setText(trackInfoDescription);
                		text.setVisibility(View.VISIBLE);
						// Scroll restoration is posted so it runs after the dialog has laid out
						// its text; before layout, scrollTo would have nothing to scroll.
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
            }
            break;
        case GETTING_TRACK_INFO_DIALOG:
            final AudioItem audioItem = trackInfoItem;
            if (audioItem != null) {
            	// Live streams use the remote info fetch unless this URL failed before, in which
            	// case the dialog opens at once with empty info.
            	if (audioItem.type.isLiveStream()) {
            		if (isNewHtml(audioItem.uri)) {
            			trackInfoItem = audioItem;
            			RemoteTrackInfoTask shoutcastTask = new RemoteTrackInfoTask(new Radio72196$15(this, audioItem));
            			metadataTask = shoutcastTask;
            			shoutcastTask.execute(new String[]{audioItem.uri});
            			return;
            		}
            		showTrackInfo(audioItem, TrackInfo.empty());
            		return;
            	}
            	trackInfoItem = audioItem;
            	Radio72196$16 callback = new Radio72196$16(this, audioItem);
            	// Assets are read from the app's asset package through a file descriptor; other
            	// items are fetched as remote pages.
            	if (audioItem.isAsset()) {
            		AssetInfoTask assetTask = new AssetInfoTask(callback);
            		metadataTask = assetTask;
                	try {
                		String url = audioItem.uri;
                		String folder = this.playlist != null ? this.playlist.folder : null;
                		// For example, folder "music" and uri "a.mp3" give "music/a.mp3"; a null
                		// or empty folder leaves the uri as it is.
                		String path = (folder != null && !"".equals(folder)) ? folder + "/" + url : url;
                		assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                	} catch (IOException e) {
                		e.printStackTrace();
	                    metadataTask = null;
	                    trackInfoItem = null;
	                    if (handler != null) {
		                	handler.post(new Radio72196$17(this, audioItem));
	                    }
                	}
                	return;
                }
            	HtmlFetchTask remoteTask = new HtmlFetchTask(callback);
            	metadataTask = remoteTask;
            	remoteTask.execute(new String[]{audioItem.uri});
            	return;
            }
            // No item to show, so the spinner is closed with a message and the case is logged.
            if (handler != null) {
            	handler.post(new Radio72196$18(this));
            }
    		// Logged in the same "Radio" category as the other events.
    		Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
            break;
        default:
        	break;
        }
    }

    /**
     * Clears the fetch state at once, then on the UI thread closes the spinner, fills the fields,
     * resets the scroll and shows the info dialog. The analytics label depends on whether the
     * item's URL has failed before.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo info) {
    	metadataTask = null;
    	trackInfoItem = null;
    	if (handler != null) {
    		handler.post(new Runnable() {
    			@Override
    			public void run() {
    				// removeDialog discards the spinner so that a later showDialog builds a fresh
    				// one and prepares it again.
    				removeDialog(GETTING_TRACK_INFO_DIALOG);
    				setTrackInfoFields(audioItem, info);
    				trackInfoScrollY = 0;
    				showingTrackInfo = true;
    				showDialog(TRACK_INFO_DIALOG);
    				Analytics.logEvent("Radio", "Show Track Info",
    						isNewHtml(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
    			}
    		});
    	}
    }

    /**
     * With real info, the title becomes the item title, two line breaks and the current song;
     * without it, just the item title. For example, "Station" plus song "Tune" gives "Station", a
     * blank line, then "Tune". The stream block lists online status, listeners, peak, max and
     * bitrate.
     */
    private void setTrackInfoFields(AudioItem audioItem, TrackInfo info) {
    	String shoutcastText;
    	// TrackInfo.empty() is compared by identity, so only that exact instance counts as no
    	// info.
    	if (info != null && info != TrackInfo.empty()) {
    		String crlf = System.getProperty("line.separator");
    		trackInfoTitle = (info.getSongTitle().length() > 0) ?
    				audioItem.title + crlf + crlf + info.getSongTitle() :
    				audioItem.title;
    		shoutcastText =
    				getString(info.status != 0 ? R.string.metadata_status_online :
    					R.string.metadata_status_offline) + crlf +
    				getString(R.string.metadata_current_listeners,
    					Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + crlf +
    				getString(R.string.metadata_peak_listeners,
    					Integer.valueOf(info.peakListeners)) + crlf +
    				getString(R.string.metadata_max_listeners,
    					Integer.valueOf(info.maxListeners)) + crlf +
    				getString(R.string.metadata_bitrate,
    					Integer.valueOf(info.bitrate));
    	} else {
    		trackInfoTitle = audioItem.title;
    		shoutcastText = "";
    	}
    	trackInfoShoutcast = shoutcastText;
    	// Artist, album and year are cleared, so those sections are hidden for every item shown
    	// this way.
    	trackInfoArtist = "";
    	trackInfoAlbum = "";
    	trackInfoYear = "";
    	trackInfoDescription = audioItem.description;
    }
    
    private boolean isNewHtml(String url) {
        // A null URL never counts as new; any URL other than the last failed one does.
        return url != null && !url.equals(lastBadHtml);
    }

	/**
	 * Builds the two dialogs once each; the showDialog mechanism reuses them, and onPrepareDialog
	 * refreshes their content before every show.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
	    switch (id) {
		    case TRACK_INFO_DIALOG:
		        LayoutInflater inflater = LayoutInflater.from(this);
		        // Kept in a field so that onPrepareDialog and onSaveInstanceState can reach the
		        // dialog's views.
		        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
		        AlertDialog trackInfoDialog =
		            new AlertDialog.Builder(this)
	                    .setTitle(R.string.track_info_dialog_title)
	                    .setView(trackInfoView)
		            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		            	@Override
		                public void onClick(DialogInterface dialog, int whichButton) {
		                    // Both OK and cancel mark the dialog closed, so it is not restored
		                    // after rotation.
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
		        return trackInfoDialog;
		    case GETTING_TRACK_INFO_DIALOG:
		    final ProgressDialog dialog = new ProgressDialog(this);
		    dialog.setMessage(getString(R.string.getting_track_info));
		    dialog.setIndeterminate(true);
	    	dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
                	// Cancelling the spinner cancels the fetch and removes the dialog so it is
                	// rebuilt next time.
                	if (metadataTask != null) {
                        metadataTask.cancel(true);
                        metadataTask = null;
                        trackInfoItem = null;
		                removeDialog(GETTING_TRACK_INFO_DIALOG);
                	}
				}
	    	});
		    return dialog;
	    default:
	        return super.onCreateDialog(id);
	    }
	}

    /**
     * Transport and mode buttons. Play hands the whole list to the service at its current index.
     * Previous and next go to the service when it is playing this list and otherwise only move the
     * local cursor. Shuffle toggles, and repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then
     * back to OFF.
     */
    @Override
    public void onClick(View view) {
    	if (view == null) {
    		return;
    	}
    	int id = view.getId();
    	if (id == R.id.play) {
    		if (audioService != null) {
    			audioService.setPlaylist(playlist);
    			audioService.playerType = 3;
    			Intent playIntent = new Intent(audioService.getPlayAction(),
    					null, this, audioService.getClass());
    			playIntent.putExtra("com.mivorio.dev396765.app388447.extra.TRACK_INDEX",
    					playlist != null ? playlist.getCurrentIndex() : 0);
    			playIntent.putExtra("com.mivorio.dev396765.app388447.extra.PLAYER_TYPE", 3);
    			startService(playIntent);
    			getEventName();
    			getActivityTitleForAnalytics();
    			Analytics.logEvent("Radio", "Play", "Radio72196");
    		}
    	} else if (id == R.id.pause) {
    		if (audioService != null) {
    			startService(new Intent(audioService.getPauseAction(),
    					null, this, audioService.getClass()));
    		}
    	} else if (id == R.id.stop) {
    		if (audioService != null) {
    			startService(new Intent(audioService.getStopAction(),
    					null, this, audioService.getClass()));
    		}
    	} else if (id == R.id.prev) {
    		if (isPlayingPlaylist()) {
    			startService(new Intent(audioService.getPreviousAction(),
    					null, this, audioService.getClass()));
    		} else if (playlist != null) {
    			// Without the service, only the highlighted row moves; nothing starts playing.
    			playlist.previous();
    			RecyclerView.Adapter adapter = recyclerView.getAdapter();
    			if (adapter != null) {
    				adapter.notifyDataSetChanged();
    			}
    		} else {
    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    		}
    	} else if (id == R.id.next) {
    		if (isPlayingPlaylist()) {
    			startService(new Intent(audioService.getNextAction(),
    					null, this, audioService.getClass()));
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
    		// Shuffle reads the effective mode through getShuffleMode, so a saved preference takes
    		// precedence over the playlist's field.
    		if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
    			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
    		} else {
    			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    		}
    	} else if (id == R.id.indicator_repeat) {
    		// Repeat reads the playlist's field, and OFF when there is no playlist.
    		Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    		switch (repeatMode) {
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

    /**
     * Menu actions. Shuffle items return false so the base class also sees them, repeat items
     * count as handled only when a playlist exists, and unhandled items fall through to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean handled;
        switch(item.getItemId()) {
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
        	break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;
        case R.id.repeat_mode_all:
        	if (this.playlist != null) {
        		setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        		handled = true;
        	} else {
        		handled = false;
        	}
        	break;
        case R.id.repeat_mode_single:
        	if (this.playlist != null) {
        		setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        		handled = true;
        	} else {
        		handled = false;
        	}
        	break;
        case R.id.repeat_mode_off:
        	if (this.playlist != null) {
        		setRepeatMode(Playlist.RepeatMode.OFF, null);
        		handled = true;
        	} else {
        		handled = false;
        	}
			break;
        case R.id.refresh:
        	// Scroll is saved before expanding so that the rebuilt list reopens at the same row.
        	saveScrollPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Refresh", "Radio72196");
	        Analytics.logEvent("Radio", "Refresh", null);
        	handled = true;
        	break;
        case R.id.goto_current_track:
            Toast
                .makeText(Radio72196.this,
                    R.string.no_current_track,
                    Toast.LENGTH_LONG)
                .show();
        	handled = true;
        	break;
        case R.id.share:
            String shareText = "";
            // Share text precedence: the service's now-playing title plus a web link, then the
            // local current item, then the station name. For example, title "Song" with a web-link
            // item gives the listening_to text followed by a space and the item's URI.
            if (audioService != null && audioService.hasCurrentTrack()) {
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0 &&
                		!trackTitle.equals(getString(R.string.no_track)))
                {
                    shareText = getString(R.string.listening_to, trackTitle);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isWebLink()) {
                    if (shareText.length() > 0) shareText += " ";
                    shareText += currentItem.uri;
                }
            } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                shareText = buildNowPlayingText(this.playlist.getCurrentItem());
            }
            // Reached when nothing is playing and no row is current, or the texts built above are
            // empty.
            if (shareText.length() == 0) {
            	shareText = getString(R.string.listening_to, StationNameResolver.getStationName(this, defaultTitleIndex));
            }
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(sendIntent);
            handled = true;
        	break;
        case R.id.stop:
        	if (audioService != null) {
	            startService(new Intent(
	            		audioService.getStopAction(),
	                    null, this, audioService.getClass()));
            }
        	handled = true;
            break;
        default:
        	handled = false;
        	break;
        }
        return handled || super.onOptionsItemSelected(item);
    }
	
	/**
	 * The same click listener receives both OK and Cancel, and distinguishes them by the button id
	 * it is given.
	 */
	private void showPermissionDialog(String msg,
		DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
			.setMessage(msg)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create().show();
	}

	/**
	 * Request codes 1 to 3 match the types passed by checkRingtonePermission and set the matching
	 * sound type when the grant succeeded. The pending pair is cleared afterwards on every path.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				// An empty result array means the request was interrupted, and it is treated as a
				// denial.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionKind = -1;
		pendingPermissionItem = -1;
	}
    
	/**
	 * Undoes onStart in reverse: stops the blink, saves an expandable list unless a save is
	 * running, cancels cache sync, unbinds both services, unregisters the receivers, and drops
	 * cached views and the spinner.
	 */
	@Override
	public void onStop() {
        super.onStop();
        if (blinkHandler != null) {
            blinkHandler.stop();
        }
        // Only expandable lists use the saved JSON file, and a save already in progress is not
        // duplicated.
        if (this.playlistExpandable &&
        	!Radio72196_PlaylistManager.isSaving(this))
        {
        	savePlaylist();
        }
        if (this.cacheSyncTask != null) {
        	this.cacheSyncTask.cancel(true);
        	this.cacheSyncTask = null;
        }
    	if (this.serviceBound) {
        	unbindService(this.audioServiceConnection);
	        this.serviceBound = false;
	        // serviceBinding is reset too, so the next onStart binds again.
	        this.serviceBinding = false;
	    }
    	if (this.audioCacheBound) {
        	unbindService(this.cacheServiceConnection);
	        this.audioCacheBound = false;
	    }
        
        if (this.audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            this.audioServiceReceiver = null;
	    }
        if (this.setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            this.setRingtoneReceiver = null;
	    }
        if (this.playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            this.playlistManagerReceiver = null;
	    }
    	// These views are looked up again after restart, so updates go to the current layout.
    	trackTitleView = null;
    	seekBar = null;
        stopRefreshAnimation();
	}

    /**
     * Saves everything needed to rebuild the track-info dialog, the pending fetch, the spinner
     * flags and the title text across recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        if (this.trackInfoItem != null) {
            out.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        out.putString("LastBad7Html", lastBadHtml);
        out.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
        		// Read from the live view so the user's current scroll is kept, not the value from
        		// the last prepare.
        		trackInfoScrollY = scrollView.getScrollY();
	            out.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        out.putString("TrackInfoTitle", trackInfoTitle);
        out.putString("TrackInfoAlbum", trackInfoAlbum);
        out.putString("TrackInfoArtist", trackInfoArtist);
        out.putString("TrackInfoYear", trackInfoYear);
        out.putString("TrackInfoShoutcast", trackInfoShoutcast);
        out.putString("TrackInfoDescription", trackInfoDescription);
        out.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        out.putBoolean("NeedRefreshAction", needRefresh);
        out.putBoolean("PlaylistIsExpandable", playlistExpandable);
        out.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle in) {
	    super.onRestoreInstanceState(in);
    }
	
    /**
     * When coming back to a stopped screen with an expandable list, the manager's last status is
     * consulted: an expanded list is expanded again, while a saved one is reloaded if no more than
     * 24 hours old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
	        PlaylistStatus playlistStatus =
	                		Radio72196_PlaylistManager.readStatus(this);
	        if (playlistStatus == PlaylistStatus.EXPANDED) {
	            expandPlaylist();
	        } else if (playlistStatus == PlaylistStatus.SAVED) {
	            loadPlaylist(86400000L);
	        }
        }
    }

	@Override
    public Object onRetainCustomNonConfigurationInstance() {
		// Recorded just before a configuration change and cleared again in onPause.
		retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Cancels any info fetch so its callback does not act on a destroyed screen, and drops the
     * service reference.
     */
    @Override
    public void onDestroy() {
    	// stop any fetch in progress
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
	    super.onDestroy();
	}
    
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int adjustedSwatchColor) {
		// -1 means no swatch; the controls background then keeps its colour while the text and
		// icons still get the adjusted colour.
		if (swatchColor != -1) {
			toolbarSwatchColor = swatchColor;
			LinearLayout controls = (LinearLayout)
					findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarSwatchColor);
			}
		}
		applyThemeColors(adjustedSwatchColor);
	}
	
    @Override
    public void onBackPressed() {
    	super.onBackPressed();
    }

    @Override
    public void onTrackClick(int which) {
        // Negative positions are ignored.
        if (which >= 0) {
        	playTrack(which);
        	getEventName();
        	getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio72196");
        }
    }

    /**
     * Brings the cache service's per-track state in line with the list. Flags need the file on
     * disk, queued items are downloaded when online, and stale playing states are reset.
     * Returns true when any row needs rebinding.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        /**
         * Assigned before execute; every read in the task goes through this reference.
         */
        Radio72196 activity;

        @Override
        protected void onCancelled() {
        }

        /**
         * With the service present, each playlist item goes through the full pass. A pinned item
         * is unflagged if its file is gone, and a DOWNLOADED one is flagged or reset depending on
         * its file. A QUEUED downloadable non-stream item is downloaded when the network is up. A
         * stale PLAYING or STREAMING state becomes STOPPED. The service's current track is given
         * its live state. Returns true whenever a row needs redrawing.
         */
        @Override
        protected Boolean doInBackground(Object... params) {
            boolean syncList = false;
            if (activity.playlist == null || activity.audioCacheService == null) {
                return syncList;
            }
            boolean hasNetwork = NetworkState.isConnected();
            if (activity.audioService != null) {
	        	boolean isPlayingList =
	        			activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
	        	// AudioItem.empty() ensures that no row matches as current when the service plays
	        	// another list.
	        	AudioItem current = isPlayingList ? activity.audioService.getCurrentItem() : AudioItem.empty();
	            int playlistSize = activity.playlist.size();
	            // The cancellation check stops the loop once onStop has cancelled the task.
	            for (int i = 0; i < playlistSize && !isCancelled(); ++i) {
		            AudioItem item = activity.playlist.getItem(i);
		            if (item != null) {
			            String url = item.uri;
	        			boolean currentTrack = item.isSameItem(current);
			            if (activity.audioCacheService.isComplete(url)) {
				            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
				            // A flagged item stays flagged only while its file is present;
				            // otherwise the flag is cleared.
				            if (cacheItem.pinned) {
				            	// the cached file must still exist
				            	if (!activity.isCachedFilePresent(cacheItem.fileName)) {
				                    activity.audioCacheService.setItemFlag(url, false);
				                    syncList = true;
				                }
				            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
				                if (activity.isCachedFilePresent(cacheItem.fileName)) {
				                    activity.audioCacheService.setItemFlag(url, true);
				                } else {
				                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
				                }
				                syncList = true;
				            }
			                // Uses the state from the snapshot taken before the flag and status
			                // updates above.
			                CacheItem.CacheState itemState = cacheItem.state;
			                if (hasNetwork && itemState == CacheItem.CacheState.QUEUED) {
		                        // cache if the item is downloadable and not a stream
		                        if (item.isDownloadable() && !item.type.isLiveStream()) {
		                        	activity.audioCacheService.download(item.uri);
		                        }
			                } else if ((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) &&
			                		(!isPlayingList || !currentTrack)) {
		                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
		                        syncList = true;
			                }
			            }
			            // The current track is written last, so its live state wins over the
			            // resets above.
			            if (isPlayingList && currentTrack) {
			                if (activity.audioService.isPlaying()) {
			                	activity.audioCacheService.setItemStatus(url,
			             	           		activity.audioService.isStreaming() ?
			             	           				CacheItem.CacheState.STREAMING :
			               			            	CacheItem.CacheState.PLAYING);
			                    syncList = true;
			                } else if (activity.audioService.isPaused()) {
			                	activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
			                    syncList = true;
			                }
			            }
		            }
	            }
            } else {
	            int playlistSize = activity.playlist.size();
	            for (int i = 0; i < playlistSize && !isCancelled(); ++i) {
		            AudioItem item = activity.playlist.getItem(i);
		            if (item != null) {
			            String url = item.uri;
			            if (activity.audioCacheService.isComplete(url)) {
				            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
				            if (cacheItem.pinned) {
				            	if (activity.isCachedFilePresent(cacheItem.fileName)) {
				            		continue;
				            	}
				            	activity.audioCacheService.setItemFlag(url, false);
				            } else {
				            	if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
				            		continue;
				            	}
				                if (activity.isCachedFilePresent(cacheItem.fileName)) {
				                    activity.audioCacheService.setItemFlag(url, true);
				                } else {
				                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
				                }
				            }
				            syncList = true;
			            }
		            }
	            }
            }
            return syncList;
        }

        /**
         * Redraws only when something changed and the task was not cancelled.
         */
        @Override
        protected void onPostExecute(Boolean syncList) {
            if (!isCancelled() && syncList && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
            		adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Context items use the group id as the action and the item id as the track position, as set
     * in onCreateTrackContextMenu. Id -1 goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	// The item id carries the row position and the group id carries the action.
    	int index = item.getItemId();
    	if (index == -1) return super.onContextItemSelected(item);
    	int groupId = item.getGroupId();
    	// Group 6 starts the info fetch by showing the spinner dialog, whose preparation launches
    	// the request.
    	if (groupId == 6) { // track info
        	if (this.playlist != null) {
            	AudioItem audioItem = playlist.getItem(index);
    	        if (audioItem != null) {
                	this.trackInfoItem = audioItem;
                    showDialog(GETTING_TRACK_INFO_DIALOG);
            	}
        	}
        	return true;
    	}
        // Groups 1 to 3 need the matching allow flag and then go through the write-settings and
        // storage permission stages.
        switch (groupId) {
			case 1:
			if (this.ringtoneAllowed) { 
				if (canWriteSettings()) {
		        	checkRingtonePermission(1, index);
				} else {
			        requestWriteSettingsPermission(1, index);
			    }
			}
			break;
			case 2:
			if (this.notificationAllowed) { 
				if (canWriteSettings()) {
		    		checkRingtonePermission(2, index);
				} else {
			        requestWriteSettingsPermission(2, index);
			    }
			}
			break;
			case 3:
			if (this.alarmAllowed) { 
				if (canWriteSettings()) {
		    		checkRingtonePermission(3, index);
				} else {
			        requestWriteSettingsPermission(3, index);
			    }
			}
			break;
			case 4:
			if (this.shareAllowed) {
				// Shares the chosen row's description, falling back to the station name when it is
				// empty.
				Intent shareIntent = null;
	        	if (this.playlist != null) {
	            	AudioItem audioItem = playlist.getItem(index);
	            	if (audioItem != null) {
				        String shareText = buildNowPlayingText(audioItem);
			            if (shareText.length() == 0) {
			            	shareText = getString(R.string.listening_to, StationNameResolver.getStationName(this, defaultTitleIndex));
			            }
			            shareIntent = new Intent(Intent.ACTION_SEND);
			            shareIntent.setType("text/plain");
			            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
	            	} else {
	        			Toast.makeText(this, R.string.error_could_not_get_selected_item,
	        					Toast.LENGTH_LONG).show();
	            	}
	        	} else {
        			Toast.makeText(this, R.string.error_no_playlist,
        					Toast.LENGTH_LONG).show();
	        	}
				if (shareIntent != null) {
        			startActivity(shareIntent);
				}
			}
			break;
	        // Download and play: the play intent is wrapped in a PendingIntent that the cache
	        // service fires when the download finishes. A second PendingIntent lets the service
	        // reload this list from its JSON file. Each uses a fresh request code from
	        // RequestCodeGenerator, so the two PendingIntents do not match each other.
	        case 11: { // download and play
	            if (this.playlist != null) {
	            	AudioItem audioItem = playlist.getItem(index);
	            	if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
	            		int requestCode = RequestCodeGenerator.next();
	            		Playlist currentPlaylist = this.playlist;
	            		String title = audioItem.title;
	            		Intent playIntent = new Intent("com.mivorio.dev396765.app388447.audio.action.PLAY",
	            				null, this, AudioService.class);
	            		playIntent.putExtra("com.mivorio.dev396765.app388447.extra.TRACK_INDEX", index);
	            		playIntent.putExtra("com.mivorio.dev396765.app388447.extra.PLAYER_TYPE", 3);
	            		if (currentPlaylist != null) {
	            			playIntent.putExtra("com.mivorio.dev396765.app388447.extra.PLAYLIST_ID",
	            					currentPlaylist.id);
	            		}
	            		playIntent.putExtra("com.mivorio.dev396765.app388447.extra.PLAYLIST_MANAGER_PREFIX",
	            				Radio72196_PlaylistManager.getActionPrefix());
	            		if (title != null && !title.isEmpty()) {
	            			playIntent.putExtra("com.mivorio.dev396765.app388447.extra.TITLE", title);
	            		}
	            		Intent loadIntent = Radio72196_PlaylistManager.createLoadIntent(this,
	            				"Radio72196_playlist.json");
	            		playIntent.putExtra("com.mivorio.dev396765.app388447.extra.PLAYLIST_LOAD_INTENT",
	            				PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
	            		PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
	            		if (autoPlayIntent != null) {
	            			// With the cache service bound, it is called directly; otherwise the
	            			// same request is sent as a DOWNLOAD intent.
	            			if (this.audioCacheService != null) {
	            				this.audioCacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
	            			} else {
	            				Intent downloadIntent = new Intent("com.mivorio.dev396765.app388447.AudioCache.action.DOWNLOAD",
	            						null, getApplicationContext(), AudioCacheService.class);
	            				downloadIntent.putExtra("com.mivorio.dev396765.app388447.extra.FROM_URI", audioItem.uri);
	            				downloadIntent.putExtra("com.mivorio.dev396765.app388447.extra.AUTOPLAY", true);
	            				downloadIntent.putExtra("com.mivorio.dev396765.app388447.extra.AUTOPLAY_INTENT", autoPlayIntent);
	            				startService(downloadIntent);
	            			}
	            			getEventName();
	            			getActivityTitleForAnalytics();
	            			Analytics.logEvent("Radio", "Play", "Radio72196");
	            		} else {
	            			Toast.makeText(this, R.string.error_unable_to_start_audio_service,
	            					Toast.LENGTH_LONG).show();
	            		}
	            	}
	            }
	        } break;
	        // Caches without playing; live streams and non-downloadable items are skipped
	        // silently.
	        case 12: { // cache to device
        		if (this.playlist != null) {
        			AudioItem audioItem = playlist.getItem(index);
	            	if (audioItem != null && audioItem.isDownloadable() &&
                    	!audioItem.type.isLiveStream())
                	{
	                	if (this.audioCacheService == null) {
	        		        Intent intent = new Intent("com.mivorio.dev396765.app388447.AudioCache.action.DOWNLOAD",
	        		        		null, getApplicationContext(), AudioCacheService.class);
		        			intent.putExtra("com.mivorio.dev396765.app388447.extra.FROM_URI", audioItem.uri);
		                    intent.putExtra("com.mivorio.dev396765.app388447.extra.AUTOPLAY", false);
		        			startService(intent);
	            		} else {
		        			this.audioCacheService.download(audioItem.uri);
	            		}
	            	}
        		}
	        } break;
	        // Needs both the playlist and the bound cache service; otherwise nothing happens.
	        case 13: { // cancel download
        		if (this.playlist != null && this.audioCacheService != null) {
		            AudioItem audioItem = playlist.getItem(index);
	                if (audioItem != null) {
        				this.audioCacheService.cancelDownload(audioItem.uri);
            		}
	            }
	        } break;
	        // Plain play and play-from-cache share one path through playTrack.
	        case 14: // play
	        case 15: { // play from cache
		        this.playTrack(index);
		        getEventName();
		        getActivityTitleForAnalytics();
		        Analytics.logEvent("Radio", "Play", "Radio72196");
		        break;
		    }
		    // Pause and stop apply only when the row is the current track of the list the service
		    // is playing.
		    case 16: { // pause
        		if (this.audioService != null && this.playlist != null &&
                    	this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
                    	this.playlist.isCurrentIndex(index))
            	{
		        	this.audioService.playerType = 3;
		    		this.audioService.setAutoPlay(false);
	        		startService(new Intent(
	        			this.audioService.getPauseAction(),
	                            null, this, this.audioService.getClass()));
				}
			} break;
    		case 17: { // stop
        	if (this.audioService != null && this.playlist != null &&
                	this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
                    this.playlist.isCurrentIndex(index))
            {
		    	this.audioService.playerType = 3;
		    	this.audioService.setAutoPlay(false);
	        	startService(new Intent(
	    				this.audioService.getStopAction(),
	        				null, this, this.audioService.getClass()));
			}
			} break;
	        // Stops playback first if the row is playing, then drops the item's cache priority to
	        // 0 and redraws. Without the cache service, only the playback stop happens.
	        case 18: { // remove from list
	        	if (this.audioService != null && this.playlist != null) {
	        		boolean changed = false;
		        	if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
	                	this.playlist.isCurrentIndex(index))
	            	{
		            	this.audioService.playerType = 3;
		            	this.audioService.setAutoPlay(false);
		                this.audioService.stopPlayback();
				        if (this.audioCacheService != null) {
		    				this.audioCacheService.setItemPriority(
		                        		this.playlist.getUri(index), 0);
				        }
				        changed = true;
		        	} else if (this.audioCacheService != null) {
				        this.audioCacheService.setItemPriority(
		                    		this.playlist.getUri(index), 0);
				        changed = true;
		        	}
	        		if (changed) {
	    	            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				        if (adapter != null) {
		            		adapter.notifyDataSetChanged();
				        }
	        		}
				}
			} break;
	        // Removes the cached copy, directly or by a DELETE intent when the cache service is
	        // not bound.
	        case 19: { // delete
	        	if (this.playlist != null) {
	            	AudioItem audioItem = playlist.getItem(index);
	    	        if (audioItem != null) {
	            		if (this.audioCacheService == null){
	        				Intent intent = new Intent("com.mivorio.dev396765.app388447.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
	        				intent.putExtra("com.mivorio.dev396765.app388447.extra.FROM_URI", audioItem.uri);
	        				startService(intent);
	        			} else {
	    					this.audioCacheService.deleteCached(audioItem.uri);
	        			}
	            	}
	        	}
	        } break;
	        default:
	        	return super.onContextItemSelected(item);
        }
		return true;
    }
    
    /**
     * Builds "title (album, artist, year)", leaving out empty parts and the parentheses when all
     * three are empty, then appends the URI for web links. For example, "Song" with album "A" and
     * year "1999" gives "Song (A, 1999)". Without a title the URI is used alone, and the result is
     * wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
		String trackText = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
		        String trackAlbum = item.album;
		        String trackArtist = item.artist;
		        String trackYear = item.year;
		
		        boolean hasAlbum = (trackAlbum != null && trackAlbum.length() > 0);
		        boolean hasArtist = (trackArtist != null && trackArtist.length() > 0);
		        boolean hasYear = (trackYear != null && trackYear.length() > 0);
		        if (hasAlbum || hasArtist || hasYear) {
	        		trackTitle += " (";
		            if (hasAlbum) {
		                trackTitle += trackAlbum;
		                if (hasArtist) {
		                    trackTitle += ", " + trackArtist;
		                }
		                if (hasYear) {
		                    trackTitle += ", " + trackYear;
		                }
		            } else if (hasArtist) {
		                trackTitle += trackArtist;
		                if (hasYear) {
		                    trackTitle += ", " + trackYear;
		                }
		            } else if (hasYear) {
		                trackTitle += trackYear;
		            }
		            trackTitle += ")";
		        }
                trackText = trackTitle;
                if (item.isWebLink()) {
                    if (trackText.length() > 0) {
                    	trackText += " ";
                    }
                	trackText += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
            	trackText = item.uri;
            }
        }
        // Even with no title or URI, the listening_to wrapper is returned with empty text, so the
        // callers' length checks see a non-empty string.
        return getString(R.string.listening_to, trackText);
    }

	/**
	 * Adds entries for the long-pressed row, using the group id as the action and the position as
	 * the item id, which onContextItemSelected decodes. An invalid position adds nothing.
	 */
	@Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
    	if (this.playlist != null &&
        	this.playlist.isValidIndex(position))
        {
            AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null) {
            	menu.setHeaderTitle(audioItem.title);
            	// Track info is offered only when the row has an item.
            	menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
            	menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
			
            // The ringtone entry also requires telephony, matching the check in setAsRingtone.
            if (this.ringtoneAllowed && hasPhoneService()) {
	            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
	            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
	            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
	            menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
	}

}
