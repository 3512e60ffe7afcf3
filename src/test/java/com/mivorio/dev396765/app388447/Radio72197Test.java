package com.mivorio.dev396765.app388447;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.mivorio.dev396765.app388447.CacheItem.CacheState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import radioserver.RadioServer;

@RunWith(RobolectricTestRunner.class)
public class Radio72197Test {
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
        driver.open(Radio72197.class);
        assertEquals(List.of("Valley Sound live", "Station jingle"), driver.rows());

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

    // The split wiring: the screen's own $15 for the stream's status page, its $16 for a file's tags.
    @Test
    public void trackInfoComesFromTheStreamsStatusPageAndTheFilesTags() throws Exception {
        Radio72197 screen = driver.open(Radio72197.class);
        Dialog info = driver.trackInfo(0);
        assertTrue(StationScreenDriver.text(info, R.id.title_text).startsWith("Valley Sound live\n\n"));
        String status = StationScreenDriver.text(info, R.id.shoutcast_text);
        assertTrue(status, status.contains(screen.getString(R.string.metadata_bitrate, RadioServer.BITRATE_KBPS)));

        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(StationScreenDriver.TRACK, new HashMap<>()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Valley Singers");
        info = driver.trackInfo(1);
        assertEquals("Station jingle", StationScreenDriver.text(info, R.id.title_text));
        assertEquals("Valley Singers", StationScreenDriver.text(info, R.id.artist_text));
        assertEquals("A short recorded jingle", StationScreenDriver.text(info, R.id.description_text));
        assertEquals("", StationScreenDriver.text(info, R.id.shoutcast_text));
    }

    // Each time the cache connects, the screen names its files and its sync brings the cache's
    // record of every track in line with the disk and the player.
    @Test
    public void cacheSyncKeepsADownloadedTrackAndFollowsThePlayer() throws Exception {
        // Cached files are kept and used on Wi-Fi only.
        shadowOf((ConnectivityManager) driver.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        driver.open(Radio72197.class);
        AudioCacheService cache = driver.cacheService;
        String stream = driver.radio.streamUrl();
        cache.download(StationScreenDriver.TRACK);
        driver.click(R.id.play);
        // The screen named the shared index, which the download is saved to, and looked for its own.
        driver.until("the track is downloaded into the index and the stream plays", () -> driver.app.getFileStreamPath("audio_cache.dat").exists()
                && cache.getCacheItem(StationScreenDriver.TRACK).state == CacheState.DOWNLOADED && driver.audioService.isPlaying());
        assertTrue(driver.app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_Radio72197_cache.dat", false));

        driver.leaveAndReturn();
        driver.until("the sync marks the stream", () -> cache.getCacheItem(stream).state == CacheState.STREAMING);
        CacheItem track = cache.getCacheItem(StationScreenDriver.TRACK);
        assertEquals(CacheState.DOWNLOADED, track.state);
        assertTrue(track.pinned);
        File file = new File(cache.getFilePath(track.fileName));
        assertTrue(file.exists());

        // The file gone, the track loses its pin and then its mark; the stopped stream is STOPPED.
        assertTrue(file.delete());
        driver.click(R.id.stop);
        driver.until("stopped", () -> driver.audioService.isStopped());
        driver.leaveAndReturn();
        driver.until("the sync unpins the track", () -> !cache.getCacheItem(StationScreenDriver.TRACK).pinned);
        assertEquals(CacheState.STOPPED, cache.getCacheItem(stream).state);
        driver.leaveAndReturn();
        driver.until("the track's mark goes", () -> cache.getCacheItem(StationScreenDriver.TRACK).state == CacheState.NONE);
    }
}
