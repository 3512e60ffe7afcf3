/*
 * Runs SetRingtoneService on its own, without a screen, and checks where each sound ends up.
 * setSound builds the service and hands it an intent naming an AudioItem, the folder its assets
 * are looked for in and a RingtoneManager type. It then idles the main looper so the service's
 * local broadcasts reach the receiver registered in setUp. The receiver records each action in
 * order, so tests compare the whole list. The playlist is built from Radio72195's resources, so
 * item 1 is a file fetched from RadioServer and item 2 is an asset kept under that station's
 * folder.
 */
package com.mivorio.dev396765.app388447;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import radioserver.RadioServer;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix shared by the service's action names and extra keys; each name is this string plus a
     * suffix such as RINGTONE_SET or AUDIO_ITEM.
     */
    private static final String SERVICE = "com.mivorio.dev396765.app388447.SetRingtoneService.";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The receiver fills this on the main looper in delivery order. It starts empty in each test
     * because JUnit creates a new instance per test.
     */
    private final List<String> broadcasts = new ArrayList<String>();
    private RadioServer radio;
    private Playlist playlist;

    @Before
    public void setUp() throws Exception {
        // Serves the remote file that item 1 points at. It is stopped in tearDown so the port is
        // free for the next test.
        radio = new RadioServer(RadioServer.DEFAULT_PORT);
        // The screens register for these two.
        IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
        filter.addAction(SERVICE + "ERROR");
        // An IntentFilter accepts an intent only when the filter lists every category the intent
        // carries, so DEFAULT is added to let broadcasts carrying that category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Only the action is kept, so assertions compare the sequence and count of
                // outcomes.
                broadcasts.add(intent.getAction());
            }
        }, filter);
        // Radio72195's tracks as its screen builds them: live stream (.pls), file, asset.
        playlist = new Playlist.PlaylistExpander("com.mivorio.dev396765.app388447.Radio72195", "Radio72195/radio_playlist_1")
                .withResources(context, R.array.Radio72195_track_files, R.array.Radio72195_track_titles,
                        R.array.Radio72195_track_descriptions, R.array.Radio72195_track_types)
                .build();
    }

    @After
    public void tearDown() {
        radio.stop();
    }

    private void setSound(AudioItem item, String folder, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class)
                .putExtra(SERVICE + "AUDIO_ITEM", item)
                .putExtra(SERVICE + "AUDIO_FOLDER", folder)
                .putExtra(SERVICE + "RINGTONE_TYPE", type);
        // create() runs onCreate, then onHandleIntent is called directly on the test thread, so
        // the service's work is finished when this returns.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // LocalBroadcastManager posts delivery to the main looper; idling the looper runs the
        // receiver before the assertions read broadcasts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void remoteFileBecomesTheDefaultRingtone() throws Exception {
        // Item 1 is the file fetched from the server and stored as the phone ringtone.
        setSound(playlist.getItem(1), playlist.folder, RingtoneManager.TYPE_RINGTONE);

        assertEquals(List.of(SERVICE + "RINGTONE_SET"), broadcasts);
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
        ByteArrayOutputStream copied = new ByteArrayOutputStream();
        // Reading the default URI back through the content resolver shows it points at a stored
        // copy of the downloaded bytes.
        try (InputStream in = context.getContentResolver().openInputStream(ringtone)) {
            in.transferTo(copied);
        }
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/radioserver/track.ogg")), copied.toByteArray());
        try (Cursor row = context.getContentResolver().query(ringtone, new String[] {
                MediaStore.Audio.Media.IS_RINGTONE, MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null)) {
            row.moveToFirst();
            assertEquals(1, row.getInt(0));
            assertEquals("Ringtones", row.getString(1));
        }
    }

    @Test
    public void bundledAssetBecomesTheNotificationAndAlarmSound() throws Exception {
        // Each pair gives the expected relative path and the flag column for the type at the same
        // index of typeIds.
        String[][] types = {{"Notifications", MediaStore.Audio.Media.IS_NOTIFICATION}, {"Alarms", MediaStore.Audio.Media.IS_ALARM}};
        int[] typeIds = {RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < typeIds.length; i++) {
            // The same bundled asset is set once per type, and each call must set that type's
            // default and flag.
            setSound(playlist.getItem(2), playlist.folder, typeIds[i]);
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, typeIds[i]);
            try (Cursor row = context.getContentResolver().query(sound, new String[] {types[i][1], MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null)) {
                row.moveToFirst();
                assertEquals(1, row.getInt(0));
                assertEquals(types[i][0], row.getString(1));
            }
        }
        // One RINGTONE_SET arrives per call, so two calls give two entries.
        assertEquals(List.of(SERVICE + "RINGTONE_SET", SERVICE + "RINGTONE_SET"), broadcasts);
    }

    @Test
    public void missingAssetAnswersErrorAndLeavesTheDefault() {
        // The asset is bundled in Radio72195's folder only.
        setSound(playlist.getItem(2), "Radio72196/radio_playlist_2", RingtoneManager.TYPE_ALARM);

        // ERROR is the only broadcast, and the alarm default stays unset because nothing set it in
        // this fresh environment.
        assertEquals(List.of(SERVICE + "ERROR"), broadcasts);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
    }
}
