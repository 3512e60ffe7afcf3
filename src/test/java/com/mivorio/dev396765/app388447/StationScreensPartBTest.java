package com.mivorio.dev396765.app388447;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import radioserver.RadioServer;

/**
 * Radio75970, Radio75971 and Radio85994 opened from the launcher, driven through the real
 * AudioService and their playlist managers against the stand-in radio server.
 */
@RunWith(RobolectricTestRunner.class)
public class StationScreensPartBTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private RadioServer radio;
    private AudioService audio;
    private int startId;

    @Before
    public void startServerAndPlayer() throws Exception {
        radio = new RadioServer(RadioServer.DEFAULT_PORT);
        for (String uri : new String[] {radio.streamUrl(), "http://localhost:8396/track.ogg"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(3000, 50));
        }
        audio = (AudioService) service(AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.onBind(new Intent(app, AudioService.class)));
    }

    @After
    public void stopServer() {
        radio.stop();
    }

    private Service service(Class<? extends Service> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type.getName(), controller);
        }
        return controller.get();
    }

    /** Hands the services the intents the screen started, until the condition holds. */
    private void runUntil(BooleanSupplier condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
                Class<?> type = Class.forName(started.getComponent().getClassName());
                service(type.asSubclass(Service.class)).onStartCommand(started, 0, ++startId);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return;
            }
        }
        throw new AssertionError("timed out");
    }

    /** Taps the station's title in the launcher and opens what it starts. */
    private <T extends Activity> T openFromLauncher(Class<T> screen, int titleRes) throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = home.getListView();
        int position = 0;
        while (!app.getString(titleRes).equals(list.getItemAtPosition(position))) {
            position++;
        }
        shadowOf(list).performItemClick(position);
        T opened = Robolectric.buildActivity(screen, shadowOf(home).getNextStartedActivity()).setup().get();
        final RecyclerView rows = (RecyclerView) opened.findViewById(R.id.recycler);
        runUntil(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 2);
        return opened;
    }

    private void playPauseStop(Activity screen, String streamTitle) throws Exception {
        RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(streamTitle, ((TrackListAdapter) rows.getAdapter()).getItem(0).title);
        assertEquals("Station jingle", ((TrackListAdapter) rows.getAdapter()).getItem(1).title);

        rows.measure(0, 0);
        rows.layout(0, 0, 480, 800);
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        runUntil(() -> audio.isPlaying());
        assertEquals(radio.streamUrl(), audio.getCurrentItem().uri);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(streamTitle, ((TextView) screen.findViewById(R.id.track_title)).getText().toString());

        screen.findViewById(R.id.pause).performClick();
        runUntil(() -> audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        screen.findViewById(R.id.next).performClick();
        runUntil(() -> audio.isPlaying());
        assertEquals("Station jingle", audio.getCurrentItem().title);

        screen.findViewById(R.id.stop).performClick();
        runUntil(() -> audio.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    /** Picks "Track info" in the row's context menu and waits for the info dialog. */
    private Dialog trackInfo(Activity screen, int position) throws Exception {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(6);
        screen.onContextItemSelected(item);
        runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** The text of a track-info field, or "" when the dialog hides it. */
    private static String field(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    @Test
    public void radio75970ExpandsItsM3uAndPlays() throws Exception {
        playPauseStop(openFromLauncher(Radio75970.class, R.string.Radio75970_activity_title), "Foxglove FM live");
    }

    @Test
    public void radio75971ListsItsStreamAndPlays() throws Exception {
        playPauseStop(openFromLauncher(Radio75971.class, R.string.Radio75971_activity_title), "Highland Radio live");
    }

    @Test
    public void radio85994ExpandsItsPlsAndPlays() throws Exception {
        playPauseStop(openFromLauncher(Radio85994.class, R.string.Radio85994_activity_title), "Lighthouse FM live");
    }

    @Test
    public void radio75970ShowsTheStreamStatus() throws Exception {
        Radio75970 screen = openFromLauncher(Radio75970.class, R.string.Radio75970_activity_title);
        String song = radio.nowPlaying();
        Dialog info = trackInfo(screen, 0);
        // The title, a blank line, then the song the server reports (the rotation may move on meanwhile).
        String[] title = field(info, R.id.title_text).split("\n");
        assertEquals("Foxglove FM live", title[0]);
        assertTrue(Arrays.asList(song, radio.nowPlaying()).contains(title[title.length - 1]));
        assertTrue(field(info, R.id.shoutcast_text).startsWith(app.getString(R.string.metadata_status_online)));
    }

    @Test
    public void radio85994ShowsTheFileTags() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata("http://localhost:8396/track.ogg", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Harbour Crew");
        ShadowMediaMetadataRetriever.addMetadata("http://localhost:8396/track.ogg", MediaMetadataRetriever.METADATA_KEY_YEAR, "2021");
        Dialog info = trackInfo(openFromLauncher(Radio85994.class, R.string.Radio85994_activity_title), 1);
        assertEquals("Station jingle", field(info, R.id.title_text));
        assertEquals("Harbour Crew", field(info, R.id.artist_text));
        // The year tag goes in the year field.
        assertEquals("2021", field(info, R.id.year_text));
        assertEquals("", field(info, R.id.shoutcast_text));
        assertEquals("A short recorded jingle", field(info, R.id.description_text));
    }

    @Test
    public void radio75971RemembersAStreamWhoseServerIsDown() throws Exception {
        Radio75971 screen = openFromLauncher(Radio75971.class, R.string.Radio75971_activity_title);
        radio.stop();
        Dialog info = trackInfo(screen, 0);
        assertEquals("Highland Radio live", field(info, R.id.title_text));
        assertEquals("", field(info, R.id.shoutcast_text));
        assertEquals("The live stream", field(info, R.id.description_text));
        assertEquals("http://localhost:8396/stream", screen.lastBadTrackHtml);
        radio = new RadioServer(RadioServer.DEFAULT_PORT); // for stopServer
    }
}
