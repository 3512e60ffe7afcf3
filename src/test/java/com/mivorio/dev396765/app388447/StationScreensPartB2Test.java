package com.mivorio.dev396765.app388447;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.util.Arrays;
import java.util.List;

import radioserver.RadioServer;

/** Radio75970, Radio75971 and Radio85994, opened from the launcher, against the stand-in radio server. */
@RunWith(RobolectricTestRunner.class)
public class StationScreensPartB2Test {
    private StationScreenDriver driver;

    @Before
    public void setUp() throws Exception {
        driver = new StationScreenDriver();
    }

    @After
    public void tearDown() {
        driver.stop();
    }

    /** The list as its titles say; its live stream plays from a tap, pauses, goes on to the file and stops. */
    private void playPauseNextStop(Class<? extends Activity> screenClass, String streamTitle) throws Exception {
        Activity screen = driver.open(screenClass);
        List<String> titles = List.of(streamTitle, "Station jingle");
        driver.until("the list is shown", () -> driver.rows().equals(titles));
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(0).performClick();
        driver.until("playing", () -> driver.audioService.isPlaying());
        assertEquals(driver.radio.streamUrl(), driver.audioService.getCurrentItem().uri);
        assertTrue(driver.isShown(R.id.pause));
        assertEquals(streamTitle, driver.text(R.id.track_title));
        driver.click(R.id.pause);
        driver.until("paused", () -> driver.audioService.isPaused());
        assertTrue(driver.isShown(R.id.play));
        driver.click(R.id.next);
        driver.until("playing the file", () -> driver.audioService.isPlaying());
        assertEquals(StationScreenDriver.TRACK, driver.audioService.getCurrentItem().uri);
        driver.click(R.id.stop);
        driver.until("stopped", () -> driver.audioService.isStopped());
        assertTrue(driver.isShown(R.id.play));
    }

    @Test
    public void radio75970ExpandsItsM3uAndPlays() throws Exception {
        playPauseNextStop(Radio75970.class, "Foxglove FM live");
    }

    @Test
    public void radio75971PlaysPausesAndStops() throws Exception {
        playPauseNextStop(Radio75971.class, "Highland Radio live");
    }

    @Test
    public void radio85994ExpandsItsPlsAndPlays() throws Exception {
        playPauseNextStop(Radio85994.class, "Lighthouse FM live");
    }

    @Test
    public void radio75970ShowsTheStreamStatus() throws Exception {
        driver.open(Radio75970.class);
        driver.until("the list is shown", () -> driver.rows().size() == 2);
        String song = driver.radio.nowPlaying();
        Dialog info = driver.trackInfo(0);
        // The title, a blank line, then the song the server reports (its rotation may move on meanwhile).
        String[] title = StationScreenDriver.text(info, R.id.title_text).split("\n");
        assertEquals("Foxglove FM live", title[0]);
        assertTrue(Arrays.asList(song, driver.radio.nowPlaying()).contains(title[title.length - 1]));
        assertTrue(StationScreenDriver.text(info, R.id.shoutcast_text).startsWith(driver.app.getString(R.string.metadata_status_online)));
    }

    @Test
    public void radio85994ShowsTheFileTags() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(StationScreenDriver.TRACK, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Harbour Crew");
        ShadowMediaMetadataRetriever.addMetadata(StationScreenDriver.TRACK, MediaMetadataRetriever.METADATA_KEY_YEAR, "2021");
        driver.open(Radio85994.class);
        driver.until("the list is shown", () -> driver.rows().size() == 2);
        Dialog info = driver.trackInfo(1);
        assertEquals("Station jingle", StationScreenDriver.text(info, R.id.title_text));
        assertEquals("Harbour Crew", StationScreenDriver.text(info, R.id.artist_text));
        // The year tag goes in the year field.
        assertEquals("2021", StationScreenDriver.text(info, R.id.year_text));
        assertEquals("", StationScreenDriver.text(info, R.id.shoutcast_text));
        assertEquals("A short recorded jingle", StationScreenDriver.text(info, R.id.description_text));
    }

    @Test
    public void radio75971RemembersAStreamWhoseServerIsDown() throws Exception {
        Radio75971 screen = driver.open(Radio75971.class);
        driver.until("the list is shown", () -> driver.rows().size() == 2);
        driver.radio.stop();
        Dialog info = driver.trackInfo(0);
        assertEquals("Highland Radio live", StationScreenDriver.text(info, R.id.title_text));
        assertEquals("", StationScreenDriver.text(info, R.id.shoutcast_text));
        assertEquals("The live stream", StationScreenDriver.text(info, R.id.description_text));
        assertEquals("http://localhost:" + RadioServer.DEFAULT_PORT + "/stream", screen.lastBadTrackHtml);
    }
}
