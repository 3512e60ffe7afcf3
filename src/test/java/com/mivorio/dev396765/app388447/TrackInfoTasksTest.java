/*
 * Tests the two background lookups. RemoteTrackInfoTask reads a stream's status from a local HTTP
 * server, and AssetInfoTask reads tags from a bundled asset through Robolectric's shadow metadata
 * retriever. Each task is started with execute. finish() then waits for its background result and
 * idles the main looper, so callbacks posted to the main thread arrive before the assertions.
 * Recorder and a plain list keep every callback in the order it came. Both remote tests use one
 * fixed port, and each frees it before it ends.
 */
package com.mivorio.dev396765.app388447;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import radioserver.RadioServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    // A port of these tests' own, so they run beside other test runs on the same machine.
    private static final int PORT = 8461;

    /** What a DownloadListener was told, in order. */
    private static class Recorder implements Downloader.DownloadListener {
        /**
         * TrackInfo objects and error strings go into one list so that a single equals check
         * covers both kinds and their order.
         */
        final List<Object> calls = new ArrayList<>();

        @Override
        public void onTrackInfo(TrackInfo info) {
            calls.add(info);
        }

        @Override
        public void onError(String url, int code) {
            calls.add(url + " " + code);
        }
    }

    private static <R> void finish(AsyncTask<?, ?, R> task) throws Exception {
        // Blocks until the background work ends and throws TimeoutException if it takes more than
        // 20 seconds.
        task.get(20, TimeUnit.SECONDS);
        // AsyncTask delivers its result through the main looper, so the listener sees nothing
        // until the queued tasks run here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void streamStatusIsReadFromTheServersLivePage() throws Exception {
        // The server is stopped in finally. Another test here expects nothing to listen on this
        // port, and it would fail if the port stayed bound.
        RadioServer server = new RadioServer(PORT);
        InputStream listening = null;
        try {
            // The server counts a listener before it sends response headers, so by the time
            // openStream returns, this connection is counted. That is why current, unique and peak
            // all read 1.
            listening = new URL(server.streamUrl()).openStream();
            listening.read(new byte[417]);
            // The title changes every SONG_MILLIS, and it can change between this read and the
            // lookup, so either the earlier or the later title is accepted.
            String before = server.nowPlaying();
            Recorder recorder = new Recorder();
            finish(new RemoteTrackInfoTask(recorder).execute(server.streamUrl()));

            assertEquals(1, recorder.calls.size());
            TrackInfo info = (TrackInfo) recorder.calls.get(0);
            // Expected order: status 1, then one current, unique and peak listener, then the
            // server's MAX_LISTENERS and BITRATE_KBPS. The next line reads the TrackInfo fields in
            // the same order.
            assertArrayEquals(new int[]{1, 1, 1, 1, RadioServer.MAX_LISTENERS, RadioServer.BITRATE_KBPS},
                    new int[]{info.status, info.currentListeners, info.uniqueListeners, info.peakListeners, info.maxListeners, info.bitrate});
            assertTrue(Arrays.asList(before, server.nowPlaying()).contains(info.getSongTitle()));
        } finally {
            if (listening != null) {
                listening.close();
            }
            server.stop();
        }
    }

    @Test
    public void failedLookupsReportTheStreamUrlThenEmptyInfo() throws Exception {
        // The same port as the first test, and nothing is bound to it yet.
        String url = "http://localhost:" + PORT + "/stream";
        // Nothing listens on the port: the server is down.
        Recorder down = new Recorder();
        finish(new RemoteTrackInfoTask(down).execute(url));
        // A failed connection reports the url with -1, and then still delivers an empty TrackInfo
        // as a second call.
        assertEquals(Arrays.asList(url + " -1", TrackInfo.empty()), down.calls);

        // A server that answers something other than a status line.
        HttpServer other = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        other.createContext("/7.html", (HttpExchange ex) -> {
            byte[] body = "<html><body>Server is full</body></html>".getBytes("UTF-8");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        other.start();
        try {
            Recorder bad = new Recorder();
            finish(new RemoteTrackInfoTask(bad).execute(url));
            // A page that is not a comma-separated status line gives -3, again followed by empty
            // info.
            assertEquals(Arrays.asList(url + " -3", TrackInfo.empty()), bad.calls);
        } finally {
            // A delay of 0 releases the port at once, so later runs can bind it.
            other.stop(0);
        }
    }

    @Test
    public void assetTagsAreReadFromItsDescriptor() throws Exception {
        AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd("Radio72195/radio_playlist_1/chime.ogg");
        // The shadow retriever keys its canned tags by data source. These tags apply only if the
        // task hands the retriever this same descriptor, offset and length.
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bell Works");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Chimes");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        final List<TrackMetadata> results = new ArrayList<>();
        // The callback is results::add, so each finished task appends exactly what it delivered.
        finish(new AssetInfoTask(results::add).execute(fd));
        TrackMetadata metadata = results.get(0);
        // A tag the file lacks comes back empty.
        assertArrayEquals(new String[]{"Bell Works", "Chimes", "2019", ""},
                new String[]{metadata.artist, metadata.album, metadata.year, metadata.genre});

        // A file the retriever cannot read gives no metadata.
        AssetFileDescriptor broken = RuntimeEnvironment.getApplication().getAssets().openFd("Radio72195/radio_playlist_1/chime.ogg");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken.getFileDescriptor(), broken.getStartOffset(), broken.getLength()),
                new IllegalArgumentException("not audio"));
        finish(new AssetInfoTask(results::add).execute(broken));
        // The same list now holds both results. The failing read still calls back, and it delivers
        // null instead of skipping the call.
        assertEquals(2, results.size());
        assertNull(results.get(1));
    }
}
