package com.mivorio.dev396765.app388447;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Radio75965Test {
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
        driver.open(Radio75965.class);
        // The .m3u is expanded by the manager into the stream it lists.
        driver.until("the list is shown", () -> driver.rows().size() == 2);
        assertEquals(List.of("Silver Lake Radio live", "Station jingle"), driver.rows());

        driver.click(R.id.play);
        driver.until("playing", () -> driver.audioService.isPlaying());
        assertEquals(driver.radio.streamUrl(), driver.audioService.getCurrentItem().uri);
        assertTrue(driver.isShown(R.id.pause));
        // The playlist is the screen's own, so the notification opens this screen again.
        assertEquals(Radio75965.class.getName(), driver.audioService.getPlaylist().id);

        driver.click(R.id.pause);
        driver.until("paused", () -> driver.audioService.isPaused());
        assertTrue(driver.isShown(R.id.play));

        driver.click(R.id.stop);
        driver.until("stopped", () -> driver.audioService.isStopped());
    }

    @Test
    public void requestedTrackStartsOnceTheListArrivesWhileThePlayerIsStopped() throws Exception {
        driver.open(Radio75965.class, new Intent().putExtra("AutoPlayTrack", 1));
        driver.until("the requested track plays", () -> driver.audioService.isPlaying());
        assertEquals(StationScreenDriver.TRACK, driver.audioService.getCurrentItem().uri);
        assertEquals("Station jingle", driver.text(R.id.track_title));
    }
}
