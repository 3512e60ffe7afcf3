package com.mivorio.dev396765.app388447;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import radioserver.RadioServer;

@RunWith(RobolectricTestRunner.class)
public class Radio72201Test {
    @Test
    public void opensWithItsTracksAndPlaysPausesStops() throws Exception {
        RadioServer radio = ScreenDriver.startRadio();
        try {
            ScreenDriver driver = new ScreenDriver("Riverbend FM");
            assertEquals(Arrays.asList("Riverbend FM live", "Station jingle"), driver.rows());
            driver.playPauseStop(0, "Riverbend FM live");
        } finally {
            radio.stop();
        }
    }
}
