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
public class Radio75966Test {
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
    public void opensWithItsPlaylistAndPlaysPausesStops() throws Exception {
        driver.open(Radio75966.class);
        assertEquals(List.of("Stonebridge FM live", "Station jingle"), driver.rows());

        driver.click(R.id.play);
        driver.until("playing", () -> driver.audioService.isPlaying());
        assertEquals(driver.radio.streamUrl(), driver.audioService.getCurrentItem().uri);
        assertTrue(driver.isShown(R.id.pause));

        driver.click(R.id.pause);
        driver.until("paused", () -> driver.audioService.isPaused());
        driver.click(R.id.stop);
        driver.until("stopped", () -> driver.audioService.isStopped());
        assertTrue(driver.isShown(R.id.play));
    }

    @Test
    public void trackInfoComesFromTheStreamsStatusPageAndTheFilesTags() throws Exception {
        Radio75966 screen = driver.open(Radio75966.class);
        // The live stream through PlayerListener: the server's 7.html figures.
        String status = StationScreenDriver.text(driver.trackInfo(0), R.id.shoutcast_text);
        assertTrue(status, status.contains(screen.getString(R.string.metadata_bitrate, RadioServer.BITRATE_KBPS)));
        assertTrue(status, status.contains(screen.getString(R.string.metadata_max_listeners, RadioServer.MAX_LISTENERS)));

        // The plain file through TrackInfoListener: its tags, and no stream status.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(StationScreenDriver.TRACK, new HashMap<>()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stonebridge Singers");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(StationScreenDriver.TRACK, new HashMap<>()), MediaMetadataRetriever.METADATA_KEY_YEAR, "2021");
        Dialog info = driver.trackInfo(1);
        assertEquals("Stonebridge Singers", StationScreenDriver.text(info, R.id.artist_text));
        assertEquals("2021", StationScreenDriver.text(info, R.id.year_text));
        assertEquals("", StationScreenDriver.text(info, R.id.shoutcast_text));
    }
}
