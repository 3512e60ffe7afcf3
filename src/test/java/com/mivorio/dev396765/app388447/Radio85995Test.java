package com.mivorio.dev396765.app388447;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Radio85995Test {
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
        Radio85995 screen = driver.open(Radio85995.class, R.string.Radio85995_activity_title);
        assertEquals(2, StationDriver.rows(screen));

        driver.tapRow(screen, 0);
        driver.settleUntil(AudioService.PlaybackState.Playing);
        driver.tap(screen, R.id.pause);
        driver.settleUntil(AudioService.PlaybackState.Paused);
        driver.tap(screen, R.id.stop);
        driver.settleUntil(AudioService.PlaybackState.Stopped);
    }

    @Test
    public void requestedTrackPlaysOnceTheListArrivesWhileThePlayerIsStopped() {
        // Here the auto-play gate reads hasTrack(): the player being stopped.
        driver.start(Radio85995.class, new Intent().putExtra("AutoPlayTrack", 1));
        driver.settleUntil(AudioService.PlaybackState.Playing);
        assertEquals("Station jingle", driver.audioService.getCurrentItem().title);
    }
}
