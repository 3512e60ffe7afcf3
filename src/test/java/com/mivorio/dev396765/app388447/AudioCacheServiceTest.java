/*
 * Tests an audio cache service that fetches tracks from a local test HTTP server into the app's
 * cache directory, records them in a saved index and announces SAVED and DELETED through local
 * broadcasts. Each test binds the service through bindCache and then calls runStartedServices to
 * do the queued work, because Robolectric only records startService calls. A test asserts on state
 * only after that step. The receiver collects broadcast action suffixes into a list that tests
 * inspect. setUp and tearDown reset the static registry, the receiver, the bound controllers and
 * the server between tests.
 */
package com.mivorio.dev396765.app388447;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev396765.app388447.CacheItem.CacheState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import radioserver.RadioServer;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Uses the same port that setUp starts RadioServer on, so TRACK points at the test server.
     */
    private static final String SERVER = "http://localhost:" + RadioServer.DEFAULT_PORT;
    private static final String TRACK = SERVER + "/track.ogg";
    /**
     * Shared action prefix: "…broadcast.SAVED" arrives in the receiver and is stored as "SAVED".
     */
    private static final String BROADCAST = "com.mivorio.dev396765.app388447.AudioCache.broadcast.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled only when the main looper is idled, since LocalBroadcastManager delivers on it.
     */
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * Every controller bindCache creates is kept here so unbindAll can destroy it and no service
     * outlives its test.
     */
    private final List<ServiceController<AudioCacheService>> bound = new ArrayList<>();
    private RadioServer server;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only actions matching the filter built in setUp reach this method, so the prefix is
            // always present to cut.
            broadcasts.add(intent.getAction().substring(BROADCAST.length()));
        }
    };

    @Before
    public void setUp() throws Exception {
        // A fresh server starts for each test, and tearDown stops it; the failure test also stops
        // it partway through.
        server = new RadioServer(RadioServer.DEFAULT_PORT);
        // The registry is static and outlives a test.
        AudioCacheService.registerMap("audio_cache.dat", null);
        IntentFilter filter = new IntentFilter(BROADCAST + "SAVED");
        filter.addAction(BROADCAST + "DELETED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager is a singleton that outlives a test, and so would its receivers.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        unbindAll();
        server.stop();
    }

    private void unbindAll() {
        for (ServiceController<AudioCacheService> controller : bound) {
            // Destroying runs each service's own teardown before the list is emptied.
            controller.destroy();
        }
        bound.clear();
    }

    /** Binds as a screen does and names its files as Radio72195 does: the shared index, then its own. */
    private AudioCacheService bindCache() throws Exception {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        bound.add(controller);
        // The binder's serviceRef yields the service object itself, so tests call its methods
        // directly without a ServiceConnection.
        AudioCacheService cache = (AudioCacheService) ((ServiceBinder) controller.get().onBind(new Intent())).serviceRef.get();
        cache.selectFile("audio_cache.dat");
        cache.preloadFile("Radio72195_cache.dat");
        // Any jobs queued by the two file calls run here, so the returned cache is ready before a
        // test uses it.
        runStartedServices();
        return cache;
    }

    /** Robolectric only records started services: run each one's job in turn and deliver what it broadcasts. */
    private void runStartedServices() throws Exception {
        Intent intent;
        // Pulls one recorded start at a time until none is left, so work started by a job is also
        // drained.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            // Built with the recorded intent so the service sees the same extras it was started
            // with.
            IntentService service = (IntentService) Robolectric.buildService(type.asSubclass(IntentService.class), intent).create().get();
            // onHandleIntent is protected, so it is found by reflection and run synchronously on
            // the test thread.
            Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(service, intent);
            // Idling delivers any broadcasts the job posted, so the receiver's list is current
            // after each job.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void downloadedTrackIsKeptSavedAndLoadedBack() throws Exception {
        AudioCacheService cache = bindCache();
        assertTrue(cache.download(TRACK));
        // The download only happens here; before this call the job is merely recorded.
        runStartedServices();

        CacheItem item = cache.getCacheItem(TRACK);
        assertEquals(CacheState.DOWNLOADED, item.state);
        assertTrue(item.pinned);
        File file = new File(cache.getFilePath(item.fileName));
        // The saved file must match the stub the server sends, byte count for byte count.
        assertEquals(Files.size(Path.of("stubs", "radioserver", "track.ogg")), file.length());
        assertTrue(file.getPath().startsWith(app.getCacheDir().getPath()));
        assertTrue(broadcasts.contains("SAVED"));

        // A later service that finds no index in memory loads it from the saved file.
        unbindAll();
        // Clearing the registry forces the next bound service to read the saved index file.
        AudioCacheService.registerMap("audio_cache.dat", null);
        AudioCacheService later = bindCache();
        CacheItem loaded = later.getCacheItem(TRACK);
        assertEquals(CacheState.DOWNLOADED, loaded.state);
        assertEquals(item.fileName, loaded.fileName);
        // Asked for a track it holds, it answers at once and starts no foreground job.
        assertTrue(later.download(TRACK));
        // No foreground notification shows that the held track was answered without starting a
        // download job.
        assertNull(shadowOf(later).getLastForegroundNotification());
    }

    @Test
    public void refusedOrFailedDownloadEndsInErrorWithoutFile() throws Exception {
        AudioCacheService cache = bindCache();
        // Audio was asked for and a page came back.
        String page = SERVER + "/7.html";
        cache.download(page);
        runStartedServices();
        assertEquals(CacheState.ERROR, cache.getCacheItem(page).state);
        assertFalse(new File(cache.getFilePath(page)).exists());

        // With the server down the connection fails, and the second download must end in ERROR
        // too.
        server.stop();
        cache.download(TRACK);
        runStartedServices();
        assertEquals(CacheState.ERROR, cache.getCacheItem(TRACK).state);
        assertFalse(new File(cache.getFilePath(TRACK)).exists());
    }

    @Test
    public void downloadForAScreenNoLongerSelectedIsRecordedInItsIndex() throws Exception {
        AudioCacheService cache = bindCache();
        cache.download(TRACK);
        // The selection changes before the job runs, yet the result still lands in the shared
        // index read below.
        cache.selectFile("Radio72196_cache.dat");
        runStartedServices();

        AudioCacheMap stored = AudioCacheMap.read(app.getFileStreamPath("audio_cache.dat"));
        assertEquals(CacheState.DOWNLOADED, stored.getItem(TRACK).state);
        assertFalse(cache.isComplete(TRACK));
    }

    @Test
    public void deleteRemovesTheDownloadedFile() throws Exception {
        AudioCacheService cache = bindCache();
        cache.download(TRACK);
        runStartedServices();
        File file = new File(cache.getFilePath(TRACK));
        assertTrue(file.exists());

        assertTrue(cache.deleteCached(TRACK));
        // The file is deleted off the main thread and the result comes back on it.
        for (int i = 0; i < 500 && !broadcasts.contains("DELETED"); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(broadcasts.contains("DELETED"));
        assertFalse(file.exists());
        // Deleting also clears the item's pinned flag that a download set.
        assertFalse(cache.getCacheItem(TRACK).pinned);
    }
}
