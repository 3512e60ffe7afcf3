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
public class Radio72198Test {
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
        driver.open(Radio72198.class);
        // Its playlist expands from the stand-in server's PLS.
        driver.until("the playlist is listed", () -> driver.rows().size() == 2);
        assertEquals(List.of("Evergreen Radio live", "Station jingle"), driver.rows());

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
}
