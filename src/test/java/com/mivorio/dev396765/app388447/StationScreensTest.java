/*
 * Runs one Robolectric test for each screen class that screens() lists, and the runner passes that
 * class to the constructor. Each run gets a new StationScreenDriver in setUp. The driver is
 * stopped in tearDown, which JUnit runs even after a failed assertion. The test opens the screen
 * and waits until its list matches the screen's own titles resource. It then drives play, pause,
 * next, stop and play through the driver, and checks the audio service, the views shown and the
 * notification after each step.
 */
package com.mivorio.dev396765.app388447;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.res.Resources;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/**
 * Every station screen but Radio72195 (Radio72195Test has its own), opened from the launcher and
 * played through the real AudioService against the stand-in radio server.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationScreensTest {
    /**
     * The name "{0}" labels each run with its screen class, so a failure report says which screen
     * failed.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Each inner array holds the arguments for one constructor call. A new screen needs a row
        // here and an array resource named after its simple class name; without that resource,
        // getIdentifier returns 0 and getStringArray throws.
        return Arrays.asList(new Object[][] {{Radio72196.class}, {Radio72197.class}, {Radio72198.class},
                {Radio72201.class}, {Radio72203.class}, {Radio72204.class}, {Radio72205.class}, {Radio72206.class},
                {Radio72207.class}, {Radio75964.class}, {Radio75965.class}, {Radio75966.class}, {Radio75969.class},
                {Radio75970.class}, {Radio75971.class}, {Radio82906.class}, {Radio85993.class}, {Radio85994.class},
                {Radio85995.class}, {Radio91747.class}, {Radio91748.class}, {Radio91749.class}, {Radio113995.class},
                {Radio164200.class}, {Radio164202.class}});
    }

    private final Class<? extends Activity> screen;
    private StationScreenDriver driver;

    public StationScreensTest(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        driver = new StationScreenDriver();
    }

    @After
    public void tearDown() {
        driver.stop();
    }

    /** The list as its station's titles say; a tapped row plays, pause, next, stop and play go through the player. */
    @Test
    public void listsItsStationAndPlaysPausesGoesOnAndStops() throws Exception {
        driver.open(screen);
        Resources res = driver.app.getResources();
        // The resource name comes from the simple class name: Radio72196 looks up the array
        // "Radio72196_track_titles" in the app's package.
        List<String> titles = Arrays.asList(res.getStringArray(
                res.getIdentifier(screen.getSimpleName() + "_track_titles", "array", driver.app.getPackageName())));
        // List.equals compares element by element, so the rows must hold every title in the
        // resource's order and nothing more.
        driver.until("the list is shown", () -> driver.rows().equals(titles));

        driver.tapRow(0);
        driver.until("playing", () -> driver.audioService.isPlaying());
        // The first row is the live stream, or the .pls/.m3u the manager expanded into that stream.
        assertEquals(driver.radio.streamUrl(), driver.audioService.getCurrentItem().uri);
        // The title shown while playing row 0 must be the first entry of the titles array.
        assertEquals(titles.get(0), driver.text(R.id.track_title));
        assertTrue(driver.isShown(R.id.pause));
        // The screen hands its class name on as the playlist's owner: the notification reopens it.
        Notification playing = shadowOf(driver.audioService).getLastForegroundNotification();
        // The check uses getName, the fully qualified class name, because the component of the
        // saved intent carries the full name.
        assertEquals(screen.getName(), shadowOf(playing.contentIntent).getSavedIntent().getComponent().getClassName());

        driver.click(R.id.pause);
        driver.until("paused", () -> driver.audioService.isPaused());
        assertTrue(driver.isShown(R.id.play));
        // Next moves on to the second row, so each screen's array needs at least two titles, or
        // titles.get(1) throws.
        driver.click(R.id.next);
        driver.until("playing the file", () -> driver.audioService.isPlaying());
        assertEquals(StationScreenDriver.TRACK, driver.audioService.getCurrentItem().uri);
        assertEquals(titles.get(1), driver.text(R.id.track_title));

        driver.click(R.id.stop);
        driver.until("stopped", () -> driver.audioService.isStopped());
        assertTrue(driver.isShown(R.id.play));
        // Stopping resets the shown position to "0:00" while the screen still offers play.
        assertEquals("0:00", driver.text(R.id.time_current));
        driver.click(R.id.play);
        // Play after stop starts the player again, so stopping does not end the playlist.
        driver.until("playing again", () -> driver.audioService.isPlaying());
    }
}
