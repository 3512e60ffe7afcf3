package com.mivorio.dev396765.app388447;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;
import java.util.List;

import radioserver.RadioServer;

@RunWith(RobolectricTestRunner.class)
public class Radio82906Test {
    private StationScreenDriver driver;

    @Before
    public void setUp() throws Exception {
        driver = new StationScreenDriver();
    }

    @After
    public void tearDown() {
        driver.stop();
    }

    @Test
    public void opensWithItsExpandedPlaylistAndPlaysPausesStops() throws Exception {
        driver.open(Radio82906.class);
        // The .m3u is expanded by the manager into the stream it lists.
        driver.until("the list is shown", () -> driver.rows().size() == 2);
        assertEquals(List.of("Westgate FM live", "Station jingle"), driver.rows());

        driver.click(R.id.play);
        driver.until("playing", () -> driver.audioService.isPlaying());
        assertEquals(driver.radio.streamUrl(), driver.audioService.getCurrentItem().uri);
        assertTrue(driver.isShown(R.id.pause));

        driver.click(R.id.pause);
        driver.until("paused", () -> driver.audioService.isPaused());
        assertTrue(driver.isShown(R.id.play));
        driver.click(R.id.stop);
        driver.until("stopped", () -> driver.audioService.isStopped());
    }

    @Test
    public void trackInfoComesThroughItsSatellites() throws Exception {
        Radio82906 screen = driver.open(Radio82906.class);
        driver.until("the list is shown", () -> driver.rows().size() == 2);
        // The live stream through Radio82906$15: the server's 7.html figures.
        String status = StationScreenDriver.text(driver.trackInfo(0), R.id.shoutcast_text);
        assertTrue(status, status.contains(screen.getString(R.string.metadata_bitrate, RadioServer.BITRATE_KBPS)));

        // The plain file through Radio82906$16: its tags, and no stream status.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(StationScreenDriver.TRACK, new HashMap<>()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Westgate Singers");
        Dialog info = driver.trackInfo(1);
        assertEquals("Westgate Singers", StationScreenDriver.text(info, R.id.artist_text));
        assertEquals("", StationScreenDriver.text(info, R.id.shoutcast_text));
    }
}
