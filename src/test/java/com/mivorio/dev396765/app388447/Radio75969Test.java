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
public class Radio75969Test {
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
        driver.open(Radio75969.class);
        driver.until("the list is shown", () -> driver.rows().size() == 2);
        assertEquals(List.of("Bluebell Radio live", "Station jingle"), driver.rows());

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
    public void trackInfoComesThroughItsLoadListenerAndMetadataCallback() throws Exception {
        Radio75969 screen = driver.open(Radio75969.class);
        driver.until("the list is shown", () -> driver.rows().size() == 2);
        String status = StationScreenDriver.text(driver.trackInfo(0), R.id.shoutcast_text);
        assertTrue(status, status.contains(screen.getString(R.string.metadata_bitrate, RadioServer.BITRATE_KBPS)));

        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(StationScreenDriver.TRACK, new HashMap<>()),
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Bluebell Jingles");
        Dialog info = driver.trackInfo(1);
        assertEquals("Station jingle", StationScreenDriver.text(info, R.id.title_text));
        assertEquals("Bluebell Jingles", StationScreenDriver.text(info, R.id.album_text));
        assertEquals("", StationScreenDriver.text(info, R.id.shoutcast_text));
    }
}
