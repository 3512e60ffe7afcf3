/*
 * Plays a station's two-track playlist, a live stream then a file, through AudioService under
 * Robolectric. ShadowMediaPlayer gives each track a known length and preparation delay, so driving
 * the main looper's clock forward steps through preparing, playing and track end. Commands go
 * straight to onStartCommand. A local broadcast receiver fills three parallel lists with the
 * state, now-playing text and error extras, and takeStates drains them between steps. The service,
 * playlist and lists are rebuilt before each test, and the tests read the playlist's current index
 * and state as the service changes them.
 */
package com.mivorio.dev396765.app388447;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Package prefix of the service's actions, broadcasts and extras.
     */
    private static final String PREFIX = "com.mivorio.dev396765.app388447.";
    private static final String OWNER = PREFIX + "Radio72197";
    /**
     * Length given to each fake track; finishTrack idles 200 ms past it to reach the end.
     */
    private static final int TRACK_MILLIS = 3000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> states = new ArrayList<>();
    private final List<String> texts = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void bindWithStationPlaylist() {
        // The station's stream and file, as the device's player would find them.
        for (String uri : app.getResources().getStringArray(R.array.Radio72197_track_files)) {
            // The MediaInfo is a 3000 ms duration with a 50 ms preparation delay, so the 200 ms
            // idle in send is enough for a play to reach Playing.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 50));
        }
        // Built as the screen builds it: a live stream and a file.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        // The owner is the screen the notification reopens, as checked in the first test.
        expander.name = "Radio72197/radio_playlist_3";
        expander.ownerClassName = OWNER;
        playlist = expander.withResources(app, R.array.Radio72197_track_files, R.array.Radio72197_track_titles,
                R.array.Radio72197_track_descriptions, R.array.Radio72197_track_types).build();

        IntentFilter filter = new IntentFilter(PREFIX + "broadcast.STATE_CHANGED");
        filter.addAction(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction(PREFIX + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each broadcast adds one entry to every list, null where that extra is absent,
                // which is why takeStates skips nulls.
                states.add(intent.getStringExtra(PREFIX + "extra.STATE"));
                texts.add(intent.getStringExtra(PREFIX + "extra.NOW_PLAYING_TEXT"));
                errors.add(intent.getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
            }
        }, filter);

        Intent start = new Intent(PREFIX + "audio.action.START", null, app, AudioService.class)
                .putExtra(PREFIX + "extra.PLAYER_TYPE", 3);
        AudioService created = Robolectric.buildService(AudioService.class, start).create().get();
        // The bound reference is used from here on.
        service = (AudioService) ((ServiceBinder) created.onBind(start)).serviceRef.get();
        service.setPlaylist(playlist);
        service.playerType = 3;
        // Autoplay is off so nothing plays until a test sends a command.
        service.setAutoPlay(false);
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        // Flags 0 and start id 1; actions that name no track pass -1.
        service.onStartCommand(intent.putExtra(PREFIX + "extra.TRACK_INDEX", trackIndex), 0, 1);
        // 200 ms covers the 50 ms preparation delay, so a play has settled before the test checks
        // it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    // Drops the broadcasts seen so far and returns the states among them.
    private List<String> takeStates() {
        List<String> seen = new ArrayList<>();
        for (String state : states) {
            if (state != null) {
                seen.add(state);
            }
        }
        states.clear();
        texts.clear();
        errors.clear();
        return seen;
    }

    private void finishTrack() {
        takeStates();
        // Clears first, so the following takeStates sees only what happened at and after the
        // track's end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TRACK_MILLIS + 200));
    }

    @Test
    public void playsPausesMovesAndStopsWithNotification() {
        send(service.getPlayAction(), 0);
        assertTrue(texts.contains("Valley Sound live"));
        // A fresh play goes through Preparing before Playing.
        assertEquals(List.of("Preparing", "Playing"), takeStates());
        assertEquals("Valley Sound live", service.getNowPlayingText());
        assertTrue(service.isStreaming());

        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The notification's tap target reopens the owning screen with a fromNotification flag.
        Intent reopen = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(OWNER, reopen.getComponent().getClassName());
        assertTrue(reopen.getBooleanExtra("fromNotification", false));

        send(service.getPauseAction(), -1);
        assertEquals(List.of("Paused"), takeStates());
        assertEquals(AudioService.PlaybackState.Paused, playlist.state);
        // Play on the paused current track resumes it.
        send(service.getPlayAction(), playlist.getCurrentIndex());
        // Resuming skips Preparing: only Playing is broadcast.
        assertEquals(List.of("Playing"), takeStates());

        send(service.getNextAction(), -1);
        // Moving to another track prepares it again.
        assertEquals(List.of("Preparing", "Playing"), takeStates());
        assertEquals(1, playlist.getCurrentIndex());
        send(service.getPreviousAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());

        // Drops the states left by next and previous, so only the stop's own states are checked.
        takeStates();
        send(service.getStopAction(), -1);
        assertEquals(List.of("Stopped"), takeStates());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
        // After stop there is no position; it reads -1.
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void trackEndAdvancesAsRepeatAndShuffleSay() {
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // With ONE_TRACK, the end of track 1 replays it: Preparing and Playing again, and the
        // index stays 1.
        send(service.getPlayAction(), 1);
        finishTrack();
        assertEquals(List.of("Preparing", "Playing"), takeStates());
        assertEquals(1, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // With ALL_TRACKS the end of track 1, the last of two, wraps to track 0.
        finishTrack();
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // OFF: next moves to track 1, and its end stops playback because no track follows it.
        send(service.getNextAction(), -1);
        finishTrack();
        assertEquals(List.of("Stopped"), takeStates());

        // In shuffle the last track is followed by the one not played yet, then playback ends.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        send(service.getPlayAction(), 1);
        finishTrack();
        // After track 1, the only one not yet played is 0. A second end leaves none, so playback
        // stops.
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        finishTrack();
        assertEquals(List.of("Stopped"), takeStates());
    }

    @Test
    public void unplayableTrackStopsAndReportsTheError() {
        // Setting the data source for track 1 now throws, so preparing it fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.getUri(1)), new IOException("unreachable"));
        send(service.getPlayAction(), 1);
        // The message is built from the failing track's title.
        assertTrue(errors.contains(app.getString(R.string.audio_error_playing, "Station jingle")));
        // Preparing is still broadcast before the failure stops playback.
        assertEquals(List.of("Preparing", "Stopped"), takeStates());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadAndPlayWaitsForTheManagersPlaylist() {
        // No playlist is set, so the play must wait while the intent's PendingIntent asks the
        // station's manager to load one.
        service.setPlaylist(null);
        Intent load = new Intent(PREFIX + "Radio72197.PlaylistManager.action.LOAD").setClassName(app, OWNER + "_PlaylistManager");
        Intent play = new Intent(PREFIX + "audio.action.PLAY", null, app, AudioService.class)
                .putExtra(PREFIX + "extra.TRACK_INDEX", 0)
                .putExtra(PREFIX + "extra.PLAYLIST_ID", OWNER)
                .putExtra(PREFIX + "extra.TITLE", "Station jingle")
                .putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));
        service.onStartCommand(play, 0, 1);
        // The load intent was started, but the playlist stays null until the manager answers.
        assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());
        assertNull(service.getPlaylist());

        // The manager reports the list from its worker thread; the title finds the track in it.
        AudioService.onPlaylistLoaded(playlist);
        // Lets the handed-over list be applied on the main looper before checking.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(List.of("Preparing", "Playing"), takeStates());
        assertSame(playlist, service.getPlaylist());
        // Track 0 was asked for by its title extra, which is the text now playing.
        assertEquals("Station jingle", service.getNowPlayingText());
    }
}
