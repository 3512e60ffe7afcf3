/*
 * Drives the Radio72195 screen from start to finish through StationScreenDriver. The driver opens
 * the screen from the launcher's list and keeps running started services and the main looper until
 * each awaited condition holds. setUp waits for the three-row list before any test runs, and
 * tearDown stops the driver so the next test gets fresh services and a free server port. The first
 * test covers play, pause, next, previous, stop, row taps, the shuffle and repeat controls,
 * sharing, refresh and Up in one sequence, so each step starts from the state the step before
 * left. The second checks that the transport buttons move only the screen's own cursor while the
 * player holds another station's list.
 */
package com.mivorio.dev396765.app388447;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Radio72195Test {
    /**
     * A new driver is created for every test; it owns the server, the bound services and the
     * screen's controller.
     */
    private StationScreenDriver driver;
    private Radio72195 screen;

    @Before
    public void setUp() throws Exception {
        driver = new StationScreenDriver();
        screen = driver.open(Radio72195.class);
        // First start: no saved playlist, so the manager expands the station's .pls from the server.
        driver.until("the list is shown", () -> driver.rows().size() == 3);
    }

    @After
    public void tearDown() {
        driver.stop();
    }

    /**
     * Unlike the driver's tapRow, this does not lay the list out first. It relies on an earlier
     * rows() call, such as setUp's wait, having created the child views, because getChildAt
     * returns null for a row that is not laid out.
     */
    private void tapRow(int row) {
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).performClick();
    }

    private void menu(int itemId) {
        // Robolectric delivers a menu item with this id to the screen as a selection from its
        // options menu.
        shadowOf(screen).clickMenuItem(itemId);
    }

    @Test
    public void opensFromTheLauncherWithItsPlaylistAndDoesItsJobs() throws Exception {
        // The order is fixed: row 0 is the stream, row 1 the file served as TRACK and row 2 the
        // chime. Later steps pick rows by these positions.
        assertEquals(List.of("Harbour Radio live", "Station jingle", "Station chime"), driver.rows());
        assertEquals("Harbour Radio", screen.getSupportActionBar().getTitle());

        driver.click(R.id.play);
        driver.until("playing", () -> driver.audioService.isPlaying());
        // Play starts from the first row, the stream, so the player's current item carries the
        // server's stream URL.
        assertEquals(driver.radio.streamUrl(), driver.audioService.getCurrentItem().uri);
        assertEquals("Harbour Radio live", driver.text(R.id.track_title));
        assertTrue(driver.isShown(R.id.pause));

        driver.click(R.id.pause);
        driver.until("paused", () -> driver.audioService.isPaused());
        assertTrue(driver.isShown(R.id.play));

        driver.click(R.id.next);
        driver.until("the jingle plays", () -> driver.audioService.isPlaying());
        assertEquals("Station jingle", driver.text(R.id.track_title));

        driver.click(R.id.prev);
        driver.until("the stream plays", () -> driver.audioService.getCurrentItem().uri.equals(driver.radio.streamUrl()));

        driver.click(R.id.stop);
        driver.until("stopped", () -> driver.audioService.isStopped());
        // Stop clears the title and resets the elapsed time to 0:00 instead of leaving the last
        // position shown.
        assertEquals("", driver.text(R.id.track_title));
        assertEquals("0:00", driver.text(R.id.time_current));

        tapRow(1);
        driver.until("the tapped row plays", () -> driver.audioService.isPlaying());
        // Row 1 is the jingle, whose URI is the driver's TRACK.
        assertEquals(StationScreenDriver.TRACK, driver.audioService.getCurrentItem().uri);

        // The indicators step the player's list on from its current modes; the menu sets them.
        Playlist playlist = driver.audioService.getPlaylist();
        // Each shuffle tap toggles between SHUFFLE and SEQUENTIAL, starting from whatever the list
        // holds, and reports the result in a toast.
        driver.click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        driver.click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playlist.shuffleMode);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        // The menu item sets SHUFFLE directly instead of stepping, so here it moves from
        // SEQUENTIAL to SHUFFLE.
        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        // Three repeat taps step through ONE_TRACK, then ALL_TRACKS, then back to OFF.
        driver.click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        driver.click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        driver.click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, playlist.repeatMode);
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);

        menu(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());

        menu(R.id.share);
        // getNextStartedActivity removes the intent it returns, so each later check sees only the
        // activity its own step started.
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text joins the current item's title and URL; the jingle is current after the
        // row tap.
        assertEquals("Listening to Station jingle " + StationScreenDriver.TRACK, share.getStringExtra(Intent.EXTRA_TEXT));

        // A long press on a row opens its track menu; Share there shares that track.
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(2).performLongClick();
        ListView trackMenu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("Share", trackMenu.getAdapter().getItem(1).toString());
        // Item 1 of the long-press menu is Share, and it shares row 2's track, whose text has no
        // URL after the title.
        shadowOf(trackMenu).performItemClick(1);
        assertEquals("Listening to Station chime", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // Refresh expands the station again; the new list goes on playing where the old one was.
        menu(R.id.refresh);
        // Refresh builds a new Playlist object, so a change in the player's list identity shows
        // that the new list was handed over.
        driver.until("the new list plays", () -> driver.audioService.getPlaylist() != playlist);
        assertEquals(3, driver.rows().size());
        // Index 1 is the jingle's position from before the refresh, kept in the new list.
        assertEquals(1, driver.audioService.getPlaylist().getCurrentIndex());
        assertTrue(driver.audioService.isPlaying());

        // Up goes back to the home screen.
        menu(android.R.id.home);
        assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void nextAndPreviousMoveOnlyTheListWhileThePlayerHoldsAnotherStation() throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(driver.app);
        expander.ownerClassName = "com.mivorio.dev396765.app388447.Radio72196";
        Playlist another = expander.build();
        driver.audioService.setPlaylist(another);

        // No track is current at first: three steps on and one back is the second track.
        driver.click(R.id.next);
        driver.click(R.id.next);
        driver.click(R.id.next);
        driver.click(R.id.prev);
        // An always-true condition makes until run exactly one round. It hands over the queued
        // service intents, idles the looper once and returns.
        driver.until("the player is left alone", () -> true);
        assertSame(another, driver.audioService.getPlaylist());
        // The player kept the other station's list and never started, because Next and Prev moved
        // only this screen's cursor.
        assertTrue(driver.audioService.isStopped());

        // Play hands the player this list and starts from where the cursor was moved to.
        driver.click(R.id.play);
        driver.until("playing", () -> driver.audioService.isPlaying());
        // The cursor ended on row 1, so Play starts the TRACK file rather than the stream.
        assertEquals(StationScreenDriver.TRACK, driver.audioService.getCurrentItem().uri);
    }
}
