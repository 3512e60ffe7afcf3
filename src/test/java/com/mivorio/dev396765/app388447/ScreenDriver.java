package com.mivorio.dev396765.app388447;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Method;
import java.net.BindException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.android.internal.view.menu.ContextMenuBuilder;

import radioserver.RadioServer;

/**
 * Drives a station screen as the app joins it: opened from the launcher by its title, bound to the
 * real AudioService, with every service the screen starts run in place.
 */
final class ScreenDriver {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audio = Robolectric.buildService(AudioService.class).create().get();
    final Activity screen;
    private final Map<String, Service> services = new HashMap<String, Service>();

    ScreenDriver(String title) throws Exception {
        // The device's player would open the stand-in server's stream and file.
        for (String path : new String[] {"stream", "track.ogg"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8396/" + path),
                    new ShadowMediaPlayer.MediaInfo(3000, 50));
        }
        services.put(AudioService.class.getName(), audio);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        int position = -1;
        for (int i = 0; i < home.getListAdapter().getCount(); i++) {
            if (title.equals(home.getListAdapter().getItem(i))) {
                position = i;
            }
        }
        assertTrue(title + " is listed", position >= 0);
        shadowOf(home.getListView()).performItemClick(position);
        Intent open = shadowOf(home).getNextStartedActivity();
        screen = Robolectric.buildActivity(Class.forName(open.getComponent().getClassName()).asSubclass(Activity.class), open).setup().get();
        run();
    }

    /** Runs the services started so far, their broadcasts and the screen's posted work. */
    void run() throws Exception {
        for (int round = 0; round < 20; round++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            String name = intent.getComponent().getClassName();
            Service service = services.get(name);
            if (service == null) {
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get();
                services.put(name, service);
            }
            if (service instanceof IntentService) {
                Method handle = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } else {
                service.onStartCommand(intent, 0, 1);
            }
        }
    }

    /** The titles of the list's rows, as shown. */
    List<String> rows() {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    void tapRow(int index) throws Exception {
        rows();
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(index).performClick();
        run();
    }

    void tap(int viewId) throws Exception {
        screen.findViewById(viewId).performClick();
        run();
    }

    /** Long-presses a row and picks the entry with that text from its menu. */
    void chooseFromRowMenu(int index, int textId) throws Exception {
        rows();
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(index).createContextMenu(menu);
        MenuItem chosen = null;
        for (int i = 0; i < menu.size(); i++) {
            if (screen.getString(textId).equals(menu.getItem(i).getTitle().toString())) {
                chosen = menu.getItem(i);
            }
        }
        assertTrue(screen.getString(textId) + " is offered", chosen != null);
        screen.onContextItemSelected(chosen);
        run();
    }

    /** Runs the screen until a track-info lookup it started has opened the info dialog. */
    void waitForTrackInfo() throws Exception {
        for (int i = 0; i < 200 && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) == null; i++) {
            Thread.sleep(100);
            run();
        }
    }

    /** The stand-in for the stations' server, on the port the station arrays name. */
    static RadioServer startRadio() throws Exception {
        // Another test run on this machine may hold the port for a moment.
        for (int i = 0; ; i++) {
            try {
                return new RadioServer(RadioServer.DEFAULT_PORT);
            } catch (BindException e) {
                if (i == 30) {
                    throw e;
                }
                Thread.sleep(1000);
            }
        }
    }

    /** The text of a view in the dialog shown last. */
    static String dialogText(int viewId) {
        TextView text = (TextView) ShadowDialog.getLatestDialog().findViewById(viewId);
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : "";
    }

    /** Plays a row, then pauses and stops it with the screen's buttons. */
    void playPauseStop(int row, String nowPlaying) throws Exception {
        tapRow(row);
        assertTrue(audio.isPlaying());
        assertEquals(nowPlaying, audio.getNowPlayingText());
        assertTrue(shown(R.id.pause));
        tap(R.id.pause);
        assertTrue(audio.isPaused());
        assertTrue(shown(R.id.play));
        tap(R.id.stop);
        assertTrue(audio.isStopped());
    }

    private boolean shown(int viewId) {
        return screen.findViewById(viewId).getVisibility() == View.VISIBLE;
    }
}
