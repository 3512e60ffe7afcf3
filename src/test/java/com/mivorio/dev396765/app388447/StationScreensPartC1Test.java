package com.mivorio.dev396765.app388447;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Radio85995, Radio91747, Radio91748 and Radio91749, opened from the launcher, against the stand-in radio server. */
@RunWith(RobolectricTestRunner.class)
public class StationScreensPartC1Test {
    private static final String NL = System.lineSeparator();
    private StationScreenDriver driver;

    @Before
    public void setUp() throws Exception {
        driver = new StationScreenDriver();
    }

    @After
    public void tearDown() {
        driver.stop();
    }

    /** The screen lists its station's live stream and jingle; play, pause and stop go through the real player. */
    private void playsPausesAndStops(Class<? extends Activity> screen, String live) throws Exception {
        driver.open(screen);
        driver.until("the list is shown", () -> driver.rows().size() == 2);
        assertEquals(Arrays.asList(live, "Station jingle"), driver.rows());
        driver.click(R.id.play);
        driver.until("playing", () -> driver.audioService.isPlaying());
        assertEquals(driver.radio.streamUrl(), driver.audioService.getCurrentItem().uri);
        assertEquals(live, driver.text(R.id.track_title));
        driver.click(R.id.pause);
        driver.until("paused", () -> driver.audioService.isPaused());
        assertTrue(driver.isShown(R.id.play));
        driver.click(R.id.stop);
        driver.until("stopped", () -> driver.audioService.isStopped());
    }

    @Test
    public void radio85995PlaysFromTheLauncher() throws Exception {
        playsPausesAndStops(Radio85995.class, "Willow Radio live");
    }

    @Test
    public void radio85995PlaysTheRequestedTrackOnceTheListArrivesWhileThePlayerIsStopped() throws Exception {
        // Its auto-play gate reads hasTrack(), meaning the player is stopped.
        driver.open(Radio85995.class, new Intent().putExtra("AutoPlayTrack", 1));
        driver.until("the requested track plays", () -> driver.audioService.isPlaying());
        assertEquals(StationScreenDriver.TRACK, driver.audioService.getCurrentItem().uri);
    }

    @Test
    public void radio91747PlaysFromTheLauncher() throws Exception {
        playsPausesAndStops(Radio91747.class, "Ironbridge FM live");
    }

    @Test
    public void radio91747ShowsTheStreamStatusThroughItsNestedListener() throws Exception {
        driver.open(Radio91747.class);
        driver.until("the list is shown", () -> driver.rows().size() == 2);
        Dialog info = driver.trackInfo(0);
        assertEquals("Ironbridge FM live" + NL + NL + driver.radio.nowPlaying(), StationScreenDriver.text(info, R.id.title_text));
    }

    @Test
    public void radio91748PlaysFromTheLauncher() throws Exception {
        playsPausesAndStops(Radio91748.class, "Sandy Bay Radio live");
    }

    @Test
    public void radio91749PlaysFromTheLauncher() throws Exception {
        playsPausesAndStops(Radio91749.class, "Clearwater FM live");
    }

    @Test
    public void radio91749ShowsStreamStatusAndFileInfoThroughItsSplitCallbacks() throws Exception {
        driver.open(Radio91749.class);
        driver.until("the list is shown", () -> driver.rows().size() == 2);
        // The stream's status page, through Radio91749$15.
        Dialog info = driver.trackInfo(0);
        assertEquals("Clearwater FM live" + NL + NL + driver.radio.nowPlaying(), StationScreenDriver.text(info, R.id.title_text));
        assertTrue(StationScreenDriver.text(info, R.id.shoutcast_text).startsWith(driver.app.getString(R.string.metadata_status_online)));
        // The file's tags, through Radio91749$16: no stream status.
        info = driver.trackInfo(1);
        assertEquals("Station jingle", StationScreenDriver.text(info, R.id.title_text));
        assertEquals("", StationScreenDriver.text(info, R.id.shoutcast_text));
    }
}
