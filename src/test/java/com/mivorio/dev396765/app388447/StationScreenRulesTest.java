/*
 * Checks behaviour that differs between station screens, each test opening one screen through a
 * fresh StationScreenDriver. Track info is checked by opening a row's info dialog and reading each
 * field, with hidden fields read as empty. Other tests stop the server before a status lookup,
 * launch with an AutoPlayTrack extra, pause to watch the elapsed time blink, or leave and return
 * to a screen to drive its cache sync one step at a time. Every wait goes through the driver's
 * until, which also runs the services the screen starts.
 */
package com.mivorio.dev396765.app388447;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;

import com.mivorio.dev396765.app388447.CacheItem.CacheState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import radioserver.RadioServer;

/**
 * The station screens' own rules, one screen for each way the screens are wired: track info
 * through the $15/$16 satellites (Radio85994; Radio82906 whose $16 refreshes the views itself),
 * through nested listeners (Radio75966), for a bundled file (Radio113995), a stream whose status
 * page fails, the auto-play gate, the paused time blink and the cache sync (Radio72197).
 */
@RunWith(RobolectricTestRunner.class)
public class StationScreenRulesTest {
    /**
     * The expected info title is built with the platform line separator.
     */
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

    /** The live stream's info comes from the server's 7.html, the file's from its tags; each shows only its own fields. */
    private void showsStreamStatusAndFileTags(Class<? extends Activity> screen, String streamTitle) throws Exception {
        // Tags are registered for TRACK before the screen opens, so any retriever reading that URL
        // returns them.
        ShadowMediaMetadataRetriever.addMetadata(StationScreenDriver.TRACK, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Harbour Crew");
        ShadowMediaMetadataRetriever.addMetadata(StationScreenDriver.TRACK, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Jingles");
        ShadowMediaMetadataRetriever.addMetadata(StationScreenDriver.TRACK, MediaMetadataRetriever.METADATA_KEY_YEAR, "2021");
        driver.open(screen);
        // These screens list two rows: the stream first, then the file.
        driver.until("the list is shown", () -> driver.rows().size() == 2);

        // The song is read before the dialog opens; the check below also accepts the value read
        // after it.
        String song = driver.radio.nowPlaying();
        Dialog info = driver.trackInfo(0);
        // The title, a blank line, then the song the server reports (its rotation may move on meanwhile).
        String title = StationScreenDriver.text(info, R.id.title_text);
        assertTrue(title, Arrays.asList(streamTitle + NL + NL + song, streamTitle + NL + NL + driver.radio.nowPlaying()).contains(title));
        String status = StationScreenDriver.text(info, R.id.shoutcast_text);
        // The status must start with the online text and contain the server's listener limit and
        // bitrate, formatted with the screen's own strings.
        assertTrue(status, status.startsWith(driver.app.getString(R.string.metadata_status_online)));
        assertTrue(status, status.contains(driver.app.getString(R.string.metadata_max_listeners, RadioServer.MAX_LISTENERS)));
        assertTrue(status, status.contains(driver.app.getString(R.string.metadata_bitrate, RadioServer.BITRATE_KBPS)));
        // The stream has no tags, so its artist field reads as empty.
        assertEquals("", StationScreenDriver.text(info, R.id.artist_text));

        info = driver.trackInfo(1);
        assertEquals("Station jingle", StationScreenDriver.text(info, R.id.title_text));
        assertEquals("Harbour Crew", StationScreenDriver.text(info, R.id.artist_text));
        assertEquals("Jingles", StationScreenDriver.text(info, R.id.album_text));
        assertEquals("2021", StationScreenDriver.text(info, R.id.year_text));
        assertEquals("A short recorded jingle", StationScreenDriver.text(info, R.id.description_text));
        // The status field belongs to streams only, so it reads as empty for the file.
        assertEquals("", StationScreenDriver.text(info, R.id.shoutcast_text));
    }

    @Test
    public void radio85994ShowsTrackInfoThroughItsSatellites() throws Exception {
        // Its $16 once put the year tag in another field.
        showsStreamStatusAndFileTags(Radio85994.class, "Lighthouse FM live");
    }

    @Test
    public void radio82906ShowsTrackInfoThroughItsOwnSatellites() throws Exception {
        showsStreamStatusAndFileTags(Radio82906.class, "Westgate FM live");
    }

    @Test
    public void radio75966ShowsTrackInfoThroughItsNestedListeners() throws Exception {
        showsStreamStatusAndFileTags(Radio75966.class, "Stonebridge FM live");
    }

    @Test
    public void radio113995ShowsABundledTracksTitleAndDescription() throws Exception {
        driver.open(Radio113995.class);
        driver.until("the list is shown", () -> driver.rows().size() == 3);
        // Row 2 is the chime; its title and description are checked against the station's texts.
        Dialog info = driver.trackInfo(2);
        assertEquals("Station chime", StationScreenDriver.text(info, R.id.title_text));
        assertEquals("A chime that comes with the app", StationScreenDriver.text(info, R.id.description_text));
    }

    @Test
    public void radio75971RemembersAStreamWhoseServerIsDown() throws Exception {
        Radio75971 screen = driver.open(Radio75971.class);
        driver.until("the list is shown", () -> driver.rows().size() == 2);
        // The server stops after the list is shown, so the stream row exists but its status lookup
        // fails.
        driver.radio.stop();
        Dialog info = driver.trackInfo(0);
        assertEquals("Highland Radio live", StationScreenDriver.text(info, R.id.title_text));
        assertEquals("", StationScreenDriver.text(info, R.id.shoutcast_text));
        assertEquals("The live stream", StationScreenDriver.text(info, R.id.description_text));
        // The screen records the failed stream's URL in lastBadTrackHtml.
        assertEquals(driver.radio.streamUrl(), screen.lastBadTrackHtml);
    }

    @Test
    public void radio164202RemembersAStreamWhoseStatusPageFailedAndAsksNoMore() throws Exception {
        Radio164202 screen = driver.open(Radio164202.class);
        driver.until("the list is shown", () -> driver.rows().size() == 2);
        driver.radio.stop();
        Dialog info = driver.trackInfo(0);
        assertEquals("Old Mill Radio live", StationScreenDriver.text(info, R.id.title_text));
        assertEquals("", StationScreenDriver.text(info, R.id.shoutcast_text));
        // The screen records the failed stream's URL in lastBadHtml.
        assertEquals(driver.radio.streamUrl(), screen.lastBadHtml);
        // The next lookup of that stream opens the dialog without asking the server.
        driver.trackInfo(0);
        // trackInfoTask stays null, which shows no lookup was started for the recorded URL.
        assertNull(screen.trackInfoTask);
    }

    /** A track asked for by the launching intent plays once the list arrives, the player being stopped. */
    private void autoPlays(Class<? extends Activity> screen) throws Exception {
        // AutoPlayTrack names row 1, the TRACK file, and the player is still stopped when the list
        // arrives.
        driver.open(screen, new Intent().putExtra("AutoPlayTrack", 1));
        driver.until("the requested track plays", () -> driver.audioService.isPlaying());
        assertEquals(StationScreenDriver.TRACK, driver.audioService.getCurrentItem().uri);
        assertEquals("Station jingle", driver.text(R.id.track_title));
    }

    @Test
    public void radio75965PlaysTheRequestedTrack() throws Exception {
        autoPlays(Radio75965.class);
    }

    @Test
    public void radio85995PlaysTheRequestedTrack() throws Exception {
        // Its auto-play gate reads hasTrack(), meaning the player is stopped.
        autoPlays(Radio85995.class);
    }

    @Test
    public void radio72205BlinksTheTimeOnlyWhilePaused() throws Exception {
        Activity screen = driver.open(Radio72205.class);
        driver.until("the list is shown", () -> driver.rows().size() == 2);
        driver.tapRow(1);
        driver.until("playing", () -> driver.audioService.isPlaying());
        driver.click(R.id.pause);
        driver.until("paused", () -> driver.audioService.isPaused());
        View time = screen.findViewById(R.id.time_current);
        // The visibility is read once the player is paused. After 500 ms of looper time it must
        // differ, so the blink toggles within that span.
        int shown = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotEquals(shown, time.getVisibility());
        driver.click(R.id.play);
        driver.until("playing", () -> driver.audioService.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // After Play, 500 ms of looper time leave the time VISIBLE, so blinking has stopped.
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    // Each time the cache connects, the screen names its files and its sync brings the cache's
    // record of every track in line with the disk and the player.
    @Test
    public void cacheSyncKeepsADownloadedTrackAndFollowsThePlayer() throws Exception {
        // On a mobile network too, a file on disk keeps its track's record.
        shadowOf((ConnectivityManager) driver.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        driver.open(Radio72197.class);
        AudioCacheService cache = driver.cacheService;
        String stream = driver.radio.streamUrl();
        // The download is requested from the cache directly; the helper services it starts run
        // inside the following until.
        cache.download(StationScreenDriver.TRACK);
        driver.click(R.id.play);
        // The screen named the shared index, which the download is saved to, and looked for its own.
        driver.until("the track is downloaded into the index and the stream plays", () -> driver.app.getFileStreamPath("audio_cache.dat").exists()
                && cache.getCacheItem(StationScreenDriver.TRACK).state == CacheState.DOWNLOADED && driver.audioService.isPlaying());
        // The flag shows the screen looked for its own index file and did not find it.
        assertTrue(driver.app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_Radio72197_cache.dat", false));

        driver.leaveAndReturn();
        // After returning, the sync marks the playing stream STREAMING, while the downloaded track
        // keeps its DOWNLOADED state and its pin.
        driver.until("the sync marks the stream", () -> cache.getCacheItem(stream).state == CacheState.STREAMING);
        CacheItem track = cache.getCacheItem(StationScreenDriver.TRACK);
        assertEquals(CacheState.DOWNLOADED, track.state);
        assertTrue(track.pinned);
        // The cached file's path is built from the record's fileName.
        File file = new File(cache.getFilePath(track.fileName));
        assertTrue(file.exists());

        // The file gone, the track loses its pin and then its mark; the stopped stream is STOPPED.
        assertTrue(file.delete());
        driver.click(R.id.stop);
        driver.until("stopped", () -> driver.audioService.isStopped());
        driver.leaveAndReturn();
        driver.until("the sync unpins the track", () -> !cache.getCacheItem(StationScreenDriver.TRACK).pinned);
        assertEquals(CacheState.STOPPED, cache.getCacheItem(stream).state);
        // A second sync is needed: the first removed only the pin, and this one takes the
        // DOWNLOADED mark down to NONE.
        driver.leaveAndReturn();
        driver.until("the track's mark goes", () -> cache.getCacheItem(StationScreenDriver.TRACK).state == CacheState.NONE);
    }
}
