package com.mivorio.dev396765.app388447;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Method;
import java.time.Duration;

import radioserver.RadioServer;

/** Radio113995, Radio164200 and Radio164202, opened from the launcher, against the stand-in radio server. */
@RunWith(RobolectricTestRunner.class)
public class StationScreensPartC2Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private RadioServer radio;
    private AudioService audio;

    @Before
    public void setUp() throws Exception {
        radio = new RadioServer(RadioServer.DEFAULT_PORT);
        for (String path : new String[] {"stream", "track.ogg"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8396/" + path), new ShadowMediaPlayer.MediaInfo(60000, 50));
        }
        // The screens bind to the real player service.
        audio = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
    }

    @After
    public void tearDown() {
        radio.stop();
    }

    /** Taps the screen's title in the launcher's list and starts what it opens. */
    private Activity openFromLauncher(int titleRes) throws ClassNotFoundException {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();
        String title = app.getString(titleRes);
        for (int i = 0; i < home.getListAdapter().getCount(); i++) {
            if (title.equals(home.getListAdapter().getItem(i))) {
                home.getListView().performItemClick(null, i, i);
            }
        }
        Intent open = shadowOf(home).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(Class.forName(open.getComponent().getClassName()).asSubclass(Activity.class), open).setup().get();
        pump();
        return screen;
    }

    /** Runs the main looper and hands each service start to the service, as the system would. */
    private void pump() {
        for (int quiet = 0; quiet < 3; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Intent started = shadowOf(app).getNextStartedService();
            if (started == null) {
                quiet++;
                continue;
            }
            quiet = 0;
            String service = started.getComponent().getClassName();
            if (service.equals(AudioService.class.getName())) {
                audio.onStartCommand(started, 0, 1);
            } else if (service.endsWith("_PlaylistManager")) {
                try {
                    Class<?> manager = Class.forName(service);
                    Object instance = Robolectric.buildService(manager.asSubclass(android.app.Service.class), started).create().get();
                    Method handle = manager.getDeclaredMethod("onHandleIntent", Intent.class);
                    handle.setAccessible(true);
                    handle.invoke(instance, started);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    private RecyclerView list(Activity screen) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    private void tapRow(Activity screen, int row) {
        list(screen).findViewHolderForAdapterPosition(row).itemView.performClick();
        pump();
    }

    private void press(Activity screen, int id) {
        screen.findViewById(id).performClick();
        pump();
    }

    /** Row tap plays, then pause and stop from the controls, through the real service. */
    private void playsPausesAndStops(Activity screen, int rows, String firstTitle) {
        assertEquals(rows, list(screen).getAdapter().getItemCount());
        tapRow(screen, 0);
        assertEquals(AudioService.PlaybackState.Playing, audio.getState());
        assertEquals(firstTitle, ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        press(screen, R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, audio.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        press(screen, R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, audio.getState());
    }

    @Test
    public void radio113995PlaysFromTheLauncher() throws Exception {
        playsPausesAndStops(openFromLauncher(R.string.Radio113995_activity_title), 3, "Northwind FM live");
    }

    @Test
    public void radio164200ExpandsItsPlaylistAndPlaysFromTheLauncher() throws Exception {
        // Its station lists a .pls, so the manager expands the list on the server's streams.
        playsPausesAndStops(openFromLauncher(R.string.Radio164200_activity_title), 2, "Lakeside Radio live");
        assertEquals("http://localhost:8396/stream", audio.getPlaylist().getUri(0));
    }

    @Test
    public void radio164202PlaysFromTheLauncher() throws Exception {
        playsPausesAndStops(openFromLauncher(R.string.Radio164202_activity_title), 2, "Old Mill Radio live");
    }

    /** Chooses "Track info" in a row's context menu and waits for that row's info dialog; returns its view. */
    private View trackInfo(Activity screen, int row) throws InterruptedException {
        String rowTitle = ((TrackListAdapter) list(screen).getAdapter()).getItem(row).title;
        RoboMenuItem choice = new RoboMenuItem(row);
        choice.setGroupId(6);
        screen.onContextItemSelected(choice);
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            TextView title = (TextView) dialog.findViewById(R.id.title_text);
            if (dialog.isShowing() && title != null && title.getText().toString().startsWith(rowTitle)) {
                return dialog.getWindow().getDecorView();
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no track info dialog");
    }

    private static String text(View dialog, int id) {
        View view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    @Test
    public void radio164200ShowsStreamStatusAndFileTagsThroughItsOwnCallbacks() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("http://localhost:8396/track.ogg"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Lakeside Crew");
        Activity screen = openFromLauncher(R.string.Radio164200_activity_title);
        // The stream's status page, read by the remote lookup.
        View info = trackInfo(screen, 0);
        assertTrue(text(info, R.id.shoutcast_text).contains(app.getString(R.string.metadata_bitrate, RadioServer.BITRATE_KBPS)));
        assertNull(text(info, R.id.artist_text));
        // The file's tags, read by the file lookup. (Robolectric prepares a dialog only when it
        // creates it, so the info dialog is dropped to be made again.)
        screen.removeDialog(2);
        info = trackInfo(screen, 1);
        assertEquals("Lakeside Crew", text(info, R.id.artist_text));
        assertNull(text(info, R.id.shoutcast_text));
    }

    @Test
    public void radio164202RemembersAStreamWhoseStatusPageFailed() throws Exception {
        Radio164202 screen = (Radio164202) openFromLauncher(R.string.Radio164202_activity_title);
        radio.stop();
        View info = trackInfo(screen, 0);
        assertEquals("Old Mill Radio live", text(info, R.id.title_text));
        assertNull(text(info, R.id.shoutcast_text));
        assertEquals("http://localhost:8396/stream", screen.lastBadHtml);
        // The next lookup of that stream opens the dialog without asking the server.
        screen.removeDialog(2);
        trackInfo(screen, 0);
        assertNull(screen.trackInfoTask);
    }

    @Test
    public void radio113995ShowsABundledTracksTitleAndDescription() throws Exception {
        View info = trackInfo(openFromLauncher(R.string.Radio113995_activity_title), 2);
        assertEquals("Station chime", text(info, R.id.title_text));
        assertEquals("A chime that comes with the app", text(info, R.id.description_text));
    }
}
