package com.mivorio.dev396765.app388447;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaMetadataRetriever;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.HashMap;

import radioserver.RadioServer;

@RunWith(RobolectricTestRunner.class)
public class Radio72197Test {
    private RadioServer radio;
    private ScreenDriver driver;

    @Before
    public void openFromLauncher() throws Exception {
        radio = ScreenDriver.startRadio();
        driver = new ScreenDriver("Valley Sound");
    }

    @After
    public void stopRadio() {
        radio.stop();
    }

    @Test
    public void opensWithItsTracksAndPlaysPausesStops() throws Exception {
        assertEquals(Arrays.asList("Valley Sound live", "Station jingle"), driver.rows());
        driver.playPauseStop(0, "Valley Sound live");
    }

    // This screen keeps the split wiring: its own listener for the stream's status page, its own
    // callback for a file's tags.
    @Test
    public void streamInfoShowsTheStatusPage() throws Exception {
        driver.chooseFromRowMenu(0, R.string.audio_context_menu_track_info);
        driver.waitForTrackInfo();
        assertTrue(ScreenDriver.dialogText(R.id.title_text).startsWith("Valley Sound live\n\n"));
        assertTrue(ScreenDriver.dialogText(R.id.shoutcast_text).startsWith("Stream online\n"));
        assertEquals("", ScreenDriver.dialogText(R.id.artist_text));
    }

    @Test
    public void fileInfoShowsItsTags() throws Exception {
        DataSource file = DataSource.toDataSource("http://localhost:8396/track.ogg", new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Valley Sound");
        driver.chooseFromRowMenu(1, R.string.audio_context_menu_track_info);
        driver.waitForTrackInfo();
        assertEquals("Station jingle", ScreenDriver.dialogText(R.id.title_text));
        assertEquals("Valley Sound", ScreenDriver.dialogText(R.id.artist_text));
        assertEquals("A short recorded jingle", ScreenDriver.dialogText(R.id.description_text));
        assertEquals("", ScreenDriver.dialogText(R.id.shoutcast_text));
    }
}
