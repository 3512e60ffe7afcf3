package com.mivorio.dev396765.app388447;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Radio72204Test {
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
        driver.open(Radio72204.class);
        // The .pls is expanded by the manager into the stream it lists.
        driver.until("the list is shown", () -> driver.rows().size() == 2);
        assertEquals(List.of("Summit FM live", "Station jingle"), driver.rows());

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
}
