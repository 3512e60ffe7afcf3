package com.mivorio.dev396765.app388447;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

/** Radio72203, Radio72205, Radio72206 and Radio72207, opened from the launcher, against the stand-in radio server. */
@RunWith(RobolectricTestRunner.class)
public class StationScreensPartA2Test {
    private StationScreenDriver driver;

    @Before
    public void setUp() throws Exception {
        driver = new StationScreenDriver();
    }

    @After
    public void tearDown() {
        driver.stop();
    }

    /** The list as its titles say, a tapped row plays, then pause and stop from the controls. */
    private Activity playPauseStop(Class<? extends Activity> screenClass, List<String> titles, int row) throws Exception {
        Activity screen = driver.open(screenClass);
        driver.until("the list is shown", () -> driver.rows().equals(titles));
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).performClick();
        driver.until("playing", () -> driver.audioService.isPlaying());
        assertEquals(titles.get(row), driver.audioService.getCurrentItem().title);
        assertTrue(driver.isShown(R.id.pause));
        driver.click(R.id.pause);
        driver.until("paused", () -> driver.audioService.isPaused());
        assertTrue(driver.isShown(R.id.play));
        driver.click(R.id.stop);
        driver.until("stopped", () -> driver.audioService.isStopped());
        return screen;
    }

    @Test
    public void radio72203PlaysPausesAndStops() throws Exception {
        playPauseStop(Radio72203.class, List.of("Meadow Radio live", "Station jingle", "Station chime"), 0);
    }

    @Test
    public void radio72205PlaysPausesAndStops() throws Exception {
        playPauseStop(Radio72205.class, List.of("Pinewood Radio live", "Station jingle"), 0);
        // Its .m3u came through the manager as the stream it lists.
        assertEquals(driver.radio.streamUrl(), driver.audioService.getPlaylist().getUri(0));
    }

    @Test
    public void radio72205BlinksTheTimeOnlyWhilePaused() throws Exception {
        Activity screen = playPauseStop(Radio72205.class, List.of("Pinewood Radio live", "Station jingle"), 1);
        View time = screen.findViewById(R.id.time_current);
        driver.click(R.id.play);
        driver.until("playing", () -> driver.audioService.isPlaying());
        driver.click(R.id.pause);
        driver.until("paused", () -> driver.audioService.isPaused());
        int shown = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotEquals(shown, time.getVisibility());
        driver.click(R.id.play);
        driver.until("playing", () -> driver.audioService.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void radio72205ShowsTheStreamsStatusPage() throws Exception {
        driver.open(Radio72205.class);
        driver.until("the list is shown", () -> driver.rows().size() == 2);
        String status = StationScreenDriver.text(driver.trackInfo(0), R.id.shoutcast_text);
        assertTrue(status, status.startsWith(driver.app.getString(R.string.metadata_status_online)));
    }

    @Test
    public void radio72206PlaysPausesAndStops() throws Exception {
        playPauseStop(Radio72206.class, List.of("Cedar Hill FM live", "Station jingle"), 1);
    }

    @Test
    public void radio72207PlaysPausesAndStops() throws Exception {
        playPauseStop(Radio72207.class, List.of("Brookside Radio live", "Station jingle"), 1);
    }
}
