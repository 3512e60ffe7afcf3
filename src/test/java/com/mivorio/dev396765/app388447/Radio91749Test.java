package com.mivorio.dev396765.app388447;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Radio91749Test {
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
        Radio91749 screen = driver.open(Radio91749.class, R.string.Radio91749_activity_title);
        assertEquals(2, StationDriver.rows(screen));

        driver.tapRow(screen, 0);
        driver.settleUntil(AudioService.PlaybackState.Playing);
        driver.tap(screen, R.id.pause);
        driver.settleUntil(AudioService.PlaybackState.Paused);
        driver.tap(screen, R.id.stop);
        driver.settleUntil(AudioService.PlaybackState.Stopped);
    }

    @Test
    public void trackInfoGoesThroughItsOwnStreamAndMetadataCallbacks() {
        Radio91749 screen = driver.open(Radio91749.class, R.string.Radio91749_activity_title);
        // The stream's 7.html, through Radio91749$15: the song joins the title, the counts show.
        String stream = driver.trackInfo(screen, 0);
        assertEquals("Clearwater FM live" + System.lineSeparator() + System.lineSeparator() + driver.radio.nowPlaying(), stream.split("\\|")[0]);
        assertEquals(true, stream.contains(screen.getString(R.string.metadata_status_online)));

        // Robolectric prepares a managed dialog only when it creates it; the device does each time.
        screen.removeDialog(2);
        // The file's tags, through Radio91749$16: no stream text.
        assertEquals("Station jingle|", driver.trackInfo(screen, 1));
    }
}
