package com.mivorio.dev396765.app388447;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import radioserver.RadioServer;

/**
 * Drives a station screen as a user would: opened from the launcher, with the real AudioService
 * bound and each service the screen starts run on its intent, against the stand-in radio server.
 */
class StationDriver {
    final Application app = RuntimeEnvironment.getApplication();
    final RadioServer radio;
    final AudioService audioService;
    private int startId;
    private ActivityController<? extends Activity> screen;

    StationDriver() throws IOException {
        radio = new RadioServer(RadioServer.DEFAULT_PORT);
        // The device's player would open these; Robolectric's needs to be told of them.
        for (String uri : new String[] {radio.streamUrl(), "http://localhost:8396/track.ogg"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(60000, 10));
        }
        audioService = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audioService.onBind(null));
    }

    /** Closes the screen (its receivers outlive a test otherwise) and the server. */
    void stop() {
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        radio.stop();
    }

    /** Taps the screen's title in the launcher's list and opens what it starts. */
    <T extends Activity> T open(Class<T> screenClass, int titleRes) {
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = ((HomeActivity) home).getListView();
        String title = app.getString(titleRes);
        int position = 0;
        while (!title.equals(list.getAdapter().getItem(position))) {
            position++;
        }
        shadowOf(list).performItemClick(position);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(screenClass.getName(), started.getComponent().getClassName());
        return start(screenClass, started);
    }

    /** Starts the screen straight from the intent, as the notification or another screen would. */
    <T extends Activity> T start(Class<T> screenClass, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screenClass, intent.setClass(app, screenClass)).setup().visible();
        screen = controller;
        settleUntil(() -> rows(controller.get()) > 0);
        return controller.get();
    }

    /** Chooses "Track info" in the row's menu and gives the dialog's title and stream text. */
    String trackInfo(Activity screen, int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(6);
        screen.onContextItemSelected(item);
        settleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(R.id.title_text)).getText() + "|" + ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText();
    }

    static int rows(Activity screen) {
        RecyclerView.Adapter adapter = ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        return adapter == null ? 0 : adapter.getItemCount();
    }

    /** Taps row `position` of the screen's track list. */
    void tapRow(Activity screen, int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    void tap(Activity screen, int viewId) {
        screen.findViewById(viewId).performClick();
    }

    /** Waits for the service to reach the state, running what the screen started meanwhile. */
    void settleUntil(AudioService.PlaybackState state) {
        settleUntil(() -> audioService.getState() == state);
        assertEquals(state, audioService.getState());
    }

    /**
     * Runs the main looper and hands each service the screen started its intent (AudioService the
     * bound one; a playlist manager a new one, whose worker answers by broadcast) until done holds.
     */
    void settleUntil(BooleanSupplier done) {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
                    audioService.onStartCommand(intent, 0, ++startId);
                } else if (intent.getComponent().getClassName().endsWith("_PlaylistManager")) {
                    try {
                        Class<? extends android.app.Service> manager = Class.forName(intent.getComponent().getClassName()).asSubclass(android.app.Service.class);
                        Robolectric.buildService(manager, intent).create().startCommand(0, ++startId);
                    } catch (ClassNotFoundException e) {
                        throw new AssertionError(e);
                    }
                }
                continue;
            }
            if (done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
