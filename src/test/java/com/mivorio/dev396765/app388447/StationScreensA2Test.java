package com.mivorio.dev396765.app388447;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

import radioserver.RadioServer;

/** Radio72203, 72205, 72206 and 72207 from the launcher, through the real AudioService and managers. */
@RunWith(RobolectricTestRunner.class)
public class StationScreensA2Test {
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
    private RadioServer radio;
    private AudioService service;

    @Before
    public void startServerAndService() throws Exception {
        // The stations name this port; another run on the machine may hold it for a while.
        for (long end = System.currentTimeMillis() + 120000; radio == null; Thread.sleep(200)) {
            try {
                radio = new RadioServer(RadioServer.DEFAULT_PORT);
            } catch (java.net.BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
            }
        }
        for (String uri : new String[] {radio.streamUrl(), "http://localhost:8396/track.ogg"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(60000, 50));
        }
        service = Robolectric.buildService(AudioService.class).create().get();
        app.setComponentNameAndServiceForBindService(new ComponentName(RuntimeEnvironment.getApplication(), AudioService.class), service.onBind(null));
    }

    @After
    public void stopServer() {
        radio.stop();
    }

    /** Hands the services the intents the screen started, as the system would, until all is quiet. */
    private void run() throws Exception {
        for (int quiet = 0; quiet < 20; quiet++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent intent;
            while ((intent = app.getNextStartedService()) != null) {
                quiet = 0;
                String name = intent.getComponent().getClassName();
                if (name.equals(AudioService.class.getName())) {
                    service.onStartCommand(intent, 0, 1);
                } else if (name.endsWith("_PlaylistManager")) {
                    ((android.app.IntentService) Robolectric.buildService(Class.forName(name).asSubclass(android.app.IntentService.class))
                            .create().get()).onStartCommand(intent, 0, 1);
                }
            }
            Thread.sleep(20);
        }
    }

    /** Taps the station's title on the launcher and opens what it starts. */
    private <T extends Activity> T open(Class<T> screen, int title) throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = home.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i).equals(home.getString(title))) {
                shadowOf(list).performItemClick(i);
            }
        }
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        T activity = Robolectric.buildActivity(screen, started).setup().get();
        run();
        return activity;
    }

    private void tapRow(Activity screen, int row) throws Exception {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        run();
    }

    private void tap(Activity screen, int id) throws Exception {
        screen.findViewById(id).performClick();
        run();
    }

    /** Lists the station, plays the row tapped, pauses and stops through the controls. */
    private Activity playPauseStop(Class<? extends Activity> screen, int title, int tracks, int row) throws Exception {
        Activity activity = open(screen, title);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        assertEquals(tracks, list.getAdapter().getItemCount());
        tapRow(activity, row);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        tap(activity, R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        tap(activity, R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        return activity;
    }

    @Test
    public void radio72203PlaysPausesAndStops() throws Exception {
        playPauseStop(Radio72203.class, R.string.Radio72203_activity_title, 3, 0);
    }

    @Test
    public void radio72205PlaysPausesAndStops() throws Exception {
        Activity screen = playPauseStop(Radio72205.class, R.string.Radio72205_activity_title, 2, 0);
        // Its .m3u came through the manager as the stream it lists.
        assertEquals(radio.streamUrl(), ((TrackListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(0).uri);
    }

    @Test
    public void radio72205BlinksTheTimeOnlyWhilePaused() throws Exception {
        Activity screen = open(Radio72205.class, R.string.Radio72205_activity_title);
        View time = screen.findViewById(R.id.time_current);
        tapRow(screen, 1);
        tap(screen, R.id.pause);
        int shown = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotEquals(shown, time.getVisibility());
        tap(screen, R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void radio72205ShowsTheStreamsStatusPage() throws Exception {
        Radio72205 screen = open(Radio72205.class, R.string.Radio72205_activity_title);
        RoboMenuItem trackInfo = new RoboMenuItem(0);
        trackInfo.setGroupId(6);
        screen.onContextItemSelected(trackInfo);
        run();
        assertEquals(screen.getString(R.string.metadata_status_online), screen.trackInfoShoutcast.split("\n")[0].trim());
        assertEquals(true, screen.showingTrackInfo);
    }

    @Test
    public void radio72206PlaysPausesAndStops() throws Exception {
        playPauseStop(Radio72206.class, R.string.Radio72206_activity_title, 2, 1);
    }

    @Test
    public void radio72207PlaysPausesAndStops() throws Exception {
        playPauseStop(Radio72207.class, R.string.Radio72207_activity_title, 2, 1);
    }
}
