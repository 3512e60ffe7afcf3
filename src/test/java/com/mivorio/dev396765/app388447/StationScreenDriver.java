package com.mivorio.dev396765.app388447;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import radioserver.RadioServer;

/**
 * Runs a station screen as the device would: opened from the launcher's list, bound to the real
 * AudioService, its playlist manager and the services it starts run on their intents, against the
 * stand-in radio server.
 */
class StationScreenDriver {
    static final String TRACK = "http://localhost:" + RadioServer.DEFAULT_PORT + "/track.ogg";

    final Application app = RuntimeEnvironment.getApplication();
    final RadioServer radio;
    final AudioService audioService;
    private final ServiceController<AudioService> audioController;
    private final Map<String, ServiceController<? extends Service>> managers = new HashMap<>();
    private ActivityController<? extends Activity> screen;
    private int startId;

    StationScreenDriver() throws Exception {
        radio = startRadio();
        // The device's player would play these; Robolectric's needs to be told of them.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(radio.streamUrl()), new ShadowMediaPlayer.MediaInfo(60000, 50));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TRACK), new ShadowMediaPlayer.MediaInfo(3000, 50));
        audioController = Robolectric.buildService(AudioService.class).create();
        audioService = audioController.get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audioService.onBind(new Intent()));
    }

    /** The stand-in server on the port the station arrays name; another test run on this machine may hold it a while. */
    private static RadioServer startRadio() throws Exception {
        for (long end = System.currentTimeMillis() + 60000; ; Thread.sleep(500)) {
            try {
                return new RadioServer(RadioServer.DEFAULT_PORT);
            } catch (java.net.BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
            }
        }
    }

    /** Taps the station's title in the launcher's list and opens what that starts. */
    <T extends Activity> T open(Class<T> screenClass) throws Exception {
        return open(screenClass, new Intent());
    }

    /** As open(screenClass), with the extras another caller would add to the launcher's intent. */
    @SuppressWarnings("unchecked")
    <T extends Activity> T open(Class<T> screenClass, Intent extras) throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = home.getListView();
        String title = app.getString(app.getPackageManager().getActivityInfo(new ComponentName(app, screenClass), 0).labelRes);
        int position = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(list.getAdapter().getItem(i))) {
                position = i;
            }
        }
        assertTrue(title + " is listed", position >= 0);
        shadowOf(list).performItemClick(position);
        Intent started = shadowOf(home).getNextStartedActivity().putExtras(extras);
        screen = Robolectric.buildActivity(screenClass, started).setup();
        return (T) screen.get();
    }

    void stop() {
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        for (ServiceController<? extends Service> manager : managers.values()) {
            manager.destroy();
        }
        audioController.destroy();
        radio.stop();
    }

    /** Hands every started player and playlist-manager intent to its service and runs the main looper, until the condition holds. */
    void until(String what, BooleanSupplier condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return;
            }
        }
        throw new AssertionError("timed out waiting until " + what);
    }

    @SuppressWarnings("unchecked")
    private void runStartedServices() throws Exception {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                audioService.onStartCommand(intent, 0, ++startId);
            } else if (name.endsWith("_PlaylistManager")) {
                ServiceController<? extends Service> manager = managers.get(name);
                if (manager == null) {
                    manager = Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create();
                    managers.put(name, manager);
                }
                manager.withIntent(intent).startCommand(0, ++startId);
            }
        }
    }

    void click(int viewId) {
        assertTrue(screen.get().findViewById(viewId).performClick());
    }

    boolean isShown(int viewId) {
        View view = screen.get().findViewById(viewId);
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    String text(int viewId) {
        return ((TextView) screen.get().findViewById(viewId)).getText().toString();
    }

    /** Chooses an entry (its group) of a row's context menu, as the screen built it. */
    boolean chooseFromTrackMenu(int group, int row) {
        org.robolectric.fakes.RoboMenuItem item = new org.robolectric.fakes.RoboMenuItem(row);
        item.setGroupId(group);
        return screen.get().onContextItemSelected(item);
    }

    /** Opens a row's track info as its context menu does; the info dialog once it shows. */
    Dialog trackInfo(int row) throws Exception {
        // Robolectric's showDialog prepares a dialog only when it creates it, unlike a device, so
        // the last info dialog is removed to have the next one prepared with its track's info.
        screen.get().removeDialog(2);
        chooseFromTrackMenu(6, row);
        until("the track info dialog shows", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** What a view of a dialog shows; "" when it is hidden. */
    static String text(Dialog dialog, int viewId) {
        View view = dialog.findViewById(viewId);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
    }

    /** The titles the track list shows, laid out as on a screen. */
    List<String> rows() {
        RecyclerView recycler = (RecyclerView) screen.get().findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            titles.add(((TextView) recycler.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    /** Taps a row of the track list, as laid out by rows(). */
    void tapRow(int row) {
        rows();
        assertTrue(((RecyclerView) screen.get().findViewById(R.id.recycler)).getChildAt(row).performClick());
    }
}
