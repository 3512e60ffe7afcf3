/*
 * Starts the station's playlist manager service with the same intents the screen uses, against a
 * RadioServer on the default local port. It then waits for the local broadcasts its worker sends
 * back. start posts one command under a new start id and polls the main looper until the expected
 * number of answers arrives, asserting that exact count. The manager's static current playlist is
 * shared state: EXPAND and SAVE work on whatever is set there, and LOAD replaces it. So each test
 * sets or clears it before a command. Broadcasts collect across a whole test, so start returns
 * only the new tail.
 */
package com.mivorio.dev396765.app388447;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

import radioserver.RadioServer;

/** A station's playlist manager, started with its intents as the screen starts it, against the stand-in radio server. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions and broadcasts carry the station's own prefix; extras use a prefix shared by all
     * managers.
     */
    private static final String MANAGER = "com.mivorio.dev396765.app388447.Radio72198.PlaylistManager.";
    private static final String EXTRA = "com.mivorio.dev396765.app388447.PlaylistManager.extra.";
    private static final String FILE = "Radio72198_playlist.json";
    private static final String OWNER = "com.mivorio.dev396765.app388447.Radio72198";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private RadioServer radio;
    private ServiceController<Radio72198_PlaylistManager> manager;
    /**
     * Raised on every start, so each command gets a new start id.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        radio = new RadioServer(RadioServer.DEFAULT_PORT);
        // The screen's receiver listens for these five.
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(MANAGER + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // One service per test, destroyed in tearDown.
        manager = Robolectric.buildService(Radio72198_PlaylistManager.class).create();
    }

    @After
    public void tearDown() {
        manager.destroy();
        if (radio != null) {
            radio.stop();
        }
    }

    private Intent intent(String action) {
        return new Intent(MANAGER + "action." + action, null, context, Radio72198_PlaylistManager.class);
    }

    private Intent expandIntent() {
        Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(context);
        template.name = "Radio72198/radio_playlist_4";
        template.ownerClassName = OWNER;
        // The expand works on the current playlist, so this template gives it the folder name and
        // owner. The intent's resource ids give it the tracks.
        Radio72198_PlaylistManager.setCurrentPlaylist(template.build());
        return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Radio72198_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio72198_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio72198_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio72198_track_types)
                .putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** Starts the manager with the intent; its worker answers with this many local broadcasts. */
    private List<Intent> start(Intent intent, int answers) throws InterruptedException {
        int before = broadcasts.size();
        manager.withIntent(intent).startCommand(0, ++startId);
        // Polls every 10 ms for up to 10 s, idling the main looper so broadcasts from the worker
        // are delivered. A start expecting 0 answers returns at once.
        for (long end = System.currentTimeMillis() + 10000; broadcasts.size() < before + answers
                && System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails on too many answers as well as too few.
        assertEquals(before + answers, broadcasts.size());
        // A view of the shared list, so it reflects any later broadcasts too.
        return broadcasts.subList(before, broadcasts.size());
    }

    @Test
    public void expandsFromTheServerSavesAndLoadsBackFresh() throws Exception {
        List<Intent> answers = start(expandIntent(), 2);
        assertEquals(MANAGER + "broadcast.PLAYLIST_EXPANDED", answers.get(0).getAction());
        assertEquals(OWNER, answers.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(MANAGER + "broadcast.PLAYLIST_SAVED", answers.get(1).getAction());
        Playlist expanded = Radio72198_PlaylistManager.getCurrentPlaylist();
        // The .pls is replaced by the stream it lists; the plain file stays.
        assertEquals(2, expanded.size());
        // The first track is now the server's stream address, not the .pls file.
        assertEquals(radio.streamUrl(), expanded.getUri(0));
        assertTrue(expanded.getItem(0).type.isLiveStream());
        assertTrue(expanded.getItem(1).isDownloadable());
        assertEquals("Radio72198/radio_playlist_4", expanded.folder);

        // The screen's reload: no max age extra, so the one-day limit.
        Radio72198_PlaylistManager.setCurrentPlaylist(null);
        Intent loaded = start(intent("LOAD").putExtra(EXTRA + "FILENAME", FILE), 1).get(0);
        assertEquals(MANAGER + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        // The status saved with the file is read back as FRESH.
        assertEquals(PlaylistStatus.FRESH, Radio72198_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
        Playlist back = Radio72198_PlaylistManager.getCurrentPlaylist();
        assertTrue(back.isSamePlaylist(expanded));
        assertEquals(2, back.size());
        assertTrue(AudioItem.areSame(expanded.getItem(0), back.getItem(0)));
        assertTrue(back.getItem(1).isDownloadable());
        assertEquals(expanded.folder, back.folder);
    }

    @Test
    public void answersStaleNotFoundExpandErrorAndCancel() throws Exception {
        // Another station's tracks are used as the content to save under this manager's file name.
        Radio72198_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(context).withResources(context,
                R.array.Radio72207_track_files, R.array.Radio72207_track_titles,
                R.array.Radio72207_track_descriptions, R.array.Radio72207_track_types).build());
        assertEquals(MANAGER + "broadcast.PLAYLIST_SAVED",
                start(intent("SAVE").putExtra(EXTRA + "FILENAME", FILE), 1).get(0).getAction());
        // With a 10 ms max age and at least 20 ms since the save, the file is too old, so the
        // manager answers STALE.
        Thread.sleep(20);
        Intent stale = start(intent("LOAD").putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L), 1).get(0);
        assertEquals(MANAGER + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
        Intent missing = start(intent("LOAD").putExtra(EXTRA + "FILENAME", "Radio72198_none.json"), 1).get(0);
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));

        // The .pls cannot be fetched: the screen stops its spinner on ERROR_EXPANDING.
        radio.stop();
        // Nulled so tearDown does not stop it a second time.
        radio = null;
        Intent failed = start(expandIntent(), 1).get(0);
        assertEquals(MANAGER + "broadcast.ERROR", failed.getAction());
        assertEquals("ERROR_EXPANDING", failed.getStringExtra(EXTRA + "STATUS"));

        // CANCEL sends no answer; its effect shows on the commands that follow it.
        start(intent("CANCEL"), 0);
        Intent cancelled = start(intent("LOAD").putExtra(EXTRA + "FILENAME", FILE), 1).get(0);
        assertEquals(MANAGER + "broadcast.ERROR", cancelled.getAction());
        assertEquals("CANCELLED_LOADING", cancelled.getStringExtra(EXTRA + "STATUS"));
        // An expand after the cancel is reported once, as cancelled.
        assertEquals("CANCELLED_EXPANDING", start(expandIntent(), 1).get(0).getStringExtra(EXTRA + "STATUS"));
        // Waits and idles once more so that any late extra answer would be counted.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        // One answer each for the save, stale load, missing file, failed expand, cancelled load
        // and cancelled expand: six in all.
        assertEquals(6, broadcasts.size());
    }
}
