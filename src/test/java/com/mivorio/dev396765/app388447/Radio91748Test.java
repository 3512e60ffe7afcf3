package com.mivorio.dev396765.app388447;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Radio91748Test {
    private StationDriver driver;

    @Before
    public void setUp() throws Exception {
        driver = new StationDriver();
    }

    @After
    public void tearDown() {
        driver.stop();
    }

    @Test
    public void opensFromTheLauncherAndPlaysPausesStops() {
        Radio91748 screen = driver.open(Radio91748.class, R.string.Radio91748_activity_title);
        assertEquals(2, StationDriver.rows(screen));

        driver.tapRow(screen, 0);
        driver.settleUntil(AudioService.PlaybackState.Playing);
        driver.tap(screen, R.id.pause);
        driver.settleUntil(AudioService.PlaybackState.Paused);
        driver.tap(screen, R.id.stop);
        driver.settleUntil(AudioService.PlaybackState.Stopped);
    }
}
