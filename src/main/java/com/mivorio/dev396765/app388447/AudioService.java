/*
 * Owns one MediaPlayer and moves it through Preparing, Playing, Paused and Stopped, copying each
 * state onto the shared playlist and announcing it by local broadcast. Commands arrive through
 * onStartCommand. A PLAY for another playlist waits in the pending fields after the request's load
 * intent is sent, and the static hooks switch to the main thread to finish it through the running
 * instance. A track runs from startTrack through asynchronous preparation to onPrepared, and
 * completion or error goes back through the playlist. The service is in the foreground only while
 * it is not stopped.
 */
package com.mivorio.dev396765.app388447;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the items of one Playlist with a MediaPlayer. Screens bind to it to read its state and
 * hand it their playlist, send it PLAY, PAUSE, STOP, NEXT and PREVIOUS, and hear back through
 * local broadcasts. The playlist is the screen's own object, so moving its current index here
 * moves the screen's cursor too.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * The channel is created in onCreate on Android O and later, and the playback notification is
     * posted under it.
     */
    private static final String CHANNEL_ID = "audio_playback";

    // The running service, so the managers' static hooks reach it; null while none runs.
    private static volatile AudioService instance;

    /** The kind of client that sent the last request (3 = a radio screen); echoed in STATE_CHANGED. */
    public int playerType;

    private Playlist playlist;
    /**
     * A new player is made for every track and released before the next one; it is null while
     * stopped, so the pause branch and getPosition check state before touching it.
     */
    private MediaPlayer player;
    // The item loaded into the player; null while stopped.
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private LocalBroadcastManager broadcastManager;
    private final Handler handler = new Handler(Looper.getMainLooper());

    // Pending start: a download-and-play request for a playlist this service does not hold waits
    // here until the playlist's manager reports it loaded.
    private boolean autoPlay;
    private String pendingPlaylistId;
    private int pendingIndex;
    private String pendingTitle;

    /**
     * Reschedules itself every second only while Playing. setState removes it and posts it again
     * on each change, so only one chain runs, and any other state ends that chain on its next run.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (state == PlaybackState.Playing) {
                Intent intent = newBroadcast("com.mivorio.dev396765.app388447.broadcast.POSITION_CHANGED");
                intent.putExtra("com.mivorio.dev396765.app388447.extra.SEEK_POSITION", getPosition());
                broadcastManager.sendBroadcast(intent);
                handler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Creating a channel that already exists only updates it, so doing this in every onCreate
        // is allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // Cleared first, so a report posted from a manager thread that runs after this finds no
        // service.
        instance = null;
        handler.removeCallbacks(positionUpdater);
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A screen may bind with a PLAY intent it has just started; the start already acted on it.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent leaves action null, so no branch matches and the call only returns.
        String action = intent != null ? intent.getAction() : null;
        // playerType changes only when the extra is present; otherwise the previous sender's value
        // stays.
        if (intent != null && intent.hasExtra("com.mivorio.dev396765.app388447.extra.PLAYER_TYPE")) {
            playerType = intent.getIntExtra("com.mivorio.dev396765.app388447.extra.PLAYER_TYPE", playerType);
        }
        if (getPlayAction().equals(action)) {
            // -1 lets play choose the playlist's current item, or else the first one.
            int index = intent.getIntExtra("com.mivorio.dev396765.app388447.extra.TRACK_INDEX", -1);
            String title = intent.getStringExtra("com.mivorio.dev396765.app388447.extra.TITLE");
            String playlistId = intent.getStringExtra("com.mivorio.dev396765.app388447.extra.PLAYLIST_ID");
            PendingIntent loadIntent = intent.getParcelableExtra("com.mivorio.dev396765.app388447.extra.PLAYLIST_LOAD_INTENT");
            // Deferred when the request names a playlist this service does not hold: the index and
            // title wait for onPlaylistLoaded to report that id. With no load intent nothing is
            // sent, and a cancelled one drops the request.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                autoPlay = true;
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                pendingTitle = title;
                try {
                    if (loadIntent != null) {
                        loadIntent.send();
                    }
                } catch (PendingIntent.CanceledException e) {
                    autoPlay = false;
                }
            } else {
                play(index, title);
            }
        } else if (getPauseAction().equals(action)) {
            // Acts only while Playing: a pause during Preparing is ignored, and the track still
            // starts once it is prepared.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stopPlayback();
        } else if (getNextAction().equals(action)) {
            if (playlist != null) {
                // MANUAL lets the playlist treat a user skip differently from a natural end; if no
                // valid current index is left, playback stops.
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                playCurrentOrStop();
            }
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null) {
                playlist.previous();
                playCurrentOrStop();
            }
        }
        // If the process is killed, the system does not recreate the service with a null intent.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return "com.mivorio.dev396765.app388447.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.mivorio.dev396765.app388447.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.mivorio.dev396765.app388447.audio.action.STOP";
    }

    public String getNextAction() {
        return "com.mivorio.dev396765.app388447.audio.action.NEXT";
    }

    public String getPreviousAction() {
        return "com.mivorio.dev396765.app388447.audio.action.PREVIOUS";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True while the current item comes over the network rather than from the app's assets. */
    public boolean isStreaming() {
        return currentItem != null && !currentItem.isAsset();
    }

    public boolean hasCurrentTrack() {
        return currentItem != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        // Falls back to the uri when the title is null or empty, so an untitled stream shows its
        // address.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    /** Milliseconds into the current track, or -1 while none is prepared. */
    public int getPosition() {
        // Also -1 during Preparing, when the player exists but has no position to report yet.
        return state == PlaybackState.Playing || state == PlaybackState.Paused ? player.getCurrentPosition() : -1;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    /** Stops and releases the player; the playlist's cursor stays where it is. */
    public void stopPlayback() {
        if (state != PlaybackState.Stopped) {
            releasePlayer();
            currentItem = null;
            setState(PlaybackState.Stopped);
            broadcastNowPlaying();
        }
        // Bound screens keep the service; once they unbind it ends.
        stopSelf();
    }

    /**
     * true marks a load, which can complete a pending play; any thread may call it.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        post(playlist, true);
    }

    /** Receives the playlist as it was before the expansion. */
    public static void onPlaylistExpanded(Playlist playlist) {
        post(playlist, false);
    }

    // The managers report from their worker threads; the service acts on the main thread.
    private static void post(final Playlist reported, final boolean loaded) {
        // The instance is read when the runnable runs, not when it is posted, so a report for a
        // service destroyed in between is skipped.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && reported != null) {
                    service.playlistReported(reported, loaded);
                }
            }
        });
    }

    private void playlistReported(Playlist reported, boolean loaded) {
        // Only a load with the awaited id starts the parked request; play then resolves the
        // pending index and title against the reported list.
        if (loaded && autoPlay && reported.id != null && reported.id.equals(pendingPlaylistId)) {
            autoPlay = false;
            playlist = reported;
            play(pendingIndex, pendingTitle);
        } else if (state == PlaybackState.Stopped && reported.isSamePlaylist(playlist)) {
            // A stopped service's copy is out of date: a loaded list replaces it, and after an
            // expansion it is dropped, so the next screen to bind hands over the expanded list.
            playlist = loaded ? reported : null;
        }
    }

    /** Plays the item at index (-1: the playlist's current one, else the first); a paused current item resumes. */
    private void play(int index, String title) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // Example: index -1 with current index 2 plays item 2; index 7 on a five-item list whose
        // current index is invalid plays item 0.
        if (!playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        // Searched only when the title differs from the item at the chosen index. The first item
        // with that title wins, and if none has it the chosen index stands.
        if (title != null && !title.equals(playlist.getItem(index).title)) {
            // The list may have changed since the request; the title finds the item again.
            for (int i = 0; i < playlist.size(); i++) {
                if (title.equals(playlist.getItem(i).title)) {
                    index = i;
                    break;
                }
            }
        }
        // The request is for what is already loaded: a paused track resumes and any other state is
        // left alone, so repeated PLAY requests never restart a track.
        if (currentItem != null && index == playlist.getCurrentIndex() && AudioItem.areSame(currentItem, playlist.getItem(index))) {
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        startTrack(index);
    }

    private void startTrack(int index) {
        // The old player goes first so two never sound at once, and the cursor moves before the
        // item is read so the playlist and currentItem agree.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        player = new MediaPlayer();
        player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // TRACK_CHANGED goes out before the Preparing state, so listeners see the new track first.
        broadcastManager.sendBroadcast(newBroadcast("com.mivorio.dev396765.app388447.broadcast.TRACK_CHANGED"));
        setState(PlaybackState.Preparing);
        broadcastNowPlaying();
        try {
            if (currentItem.isAsset()) {
                // Example: folder radio1 and uri a.mp3 open radio1/a.mp3; with no folder the uri
                // is a path from the assets root.
                String path = playlist.folder != null && playlist.folder.length() > 0
                        ? playlist.folder + "/" + currentItem.uri : currentItem.uri;
                AssetFileDescriptor file = getAssets().openFd(path);
                player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                // The player keeps its own reference once setDataSource returns, so the descriptor
                // can be closed here.
                file.close();
            } else {
                player.setDataSource(currentItem.uri);
            }
            // Returns at once: the state stays Preparing until onPrepared or onError continues.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Covers a missing asset, an unreadable address and player state errors; each ends in
            // the ERROR broadcast.
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        player.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The playlist applies its shuffle and repeat modes as it moves on.
        if (playlist != null) {
            playlist.advance(Playlist.AdvanceMode.AUTOMATIC);
        }
        playCurrentOrStop();
    }

    // Past the end of a list that does not repeat, no track is current and playback stops; so
    // does a screen that took the playlist away.
    private void playCurrentOrStop() {
        if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
            startTrack(playlist.getCurrentIndex());
        } else {
            stopPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion, which would move the playlist on.
        return true;
    }

    // Stopped comes first, so the screens' title shows the error rather than being blanked.
    private void fail() {
        // The message is built before stopping, because stopPlayback clears currentItem and the
        // text would then fall back to no_track.
        String message = getString(R.string.audio_error_playing, getNowPlayingText());
        stopPlayback();
        Intent intent = newBroadcast("com.mivorio.dev396765.app388447.broadcast.ERROR");
        intent.putExtra("com.mivorio.dev396765.app388447.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The list's rows show the player's state on its current track.
            playlist.state = newState;
        }
        Intent intent = newBroadcast("com.mivorio.dev396765.app388447.broadcast.STATE_CHANGED");
        intent.putExtra("com.mivorio.dev396765.app388447.extra.STATE", newState.name());
        intent.putExtra("com.mivorio.dev396765.app388447.extra.PLAYER_TYPE", playerType);
        broadcastManager.sendBroadcast(intent);
        // Reposting on every change makes the position go out at once when Playing begins.
        handler.removeCallbacks(positionUpdater);
        handler.post(positionUpdater);
        if (newState == PlaybackState.Stopped) {
            // Removing foreground also removes the notification; every other state posts it again
            // under the same id, so its title follows the current track.
            stopForeground(true);
        } else {
            startForeground(R.id.audio_playback_notification, buildNotification());
        }
    }

    private void broadcastNowPlaying() {
        Intent intent = newBroadcast("com.mivorio.dev396765.app388447.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra("com.mivorio.dev396765.app388447.extra.NOW_PLAYING_TEXT", getNowPlayingText());
        broadcastManager.sendBroadcast(intent);
    }

    private Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    // Tapping it reopens the screen that owns the playlist (its id is the screen's class name).
    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(getNowPlayingText())
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        if (playlist != null && playlist.id != null) {
            // SINGLE_TOP brings back an instance already at the top instead of stacking another;
            // the fromNotification extra tells it how it was opened.
            Intent open = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
            // extras each time.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }
}
