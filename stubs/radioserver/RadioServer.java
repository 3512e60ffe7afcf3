/*
 * Stand-in for the internet radio stations' servers that the station playlists point at (a
 * Shoutcast-style server). It runs on this machine, on localhost only, so the app and its tests
 * play, expand, download and query something real without going out to the internet.
 *
 * Start: java stubs/radioserver/RadioServer.java [port]   (default port 8396)
 *
 * Serves:
 *   /stream      a live audio/mpeg stream that goes on until the client disconnects
 *   /stream.pls  a PLS playlist listing http://localhost:PORT/stream
 *   /stream.m3u  an M3U playlist listing the same stream
 *   /7.html      the Shoutcast status line CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONG
 *   /track.ogg   a plain audio file (the short sound track.ogg beside this file)
 */
package radioserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class RadioServer {

    public static final int DEFAULT_PORT = 8396;
    // Capacity the status page reports as MAX.
    public static final int MAX_LISTENERS = 32;
    public static final int BITRATE_KBPS = 128;
    // How long each title of the rotation plays.
    public static final long SONG_MILLIS = 20_000;
    private static final String[] SONGS = {
        "Harbour Lights - Slow Tide",
        "The Lanterns - Night Train North",
        "Mira Vale - Paper Moon",
        "Copper Fields - Open Road",
        "Evening Quartet - Blue Hour",
    };
    // One silent MPEG-1 Layer III frame: 128 kbps, 44.1 kHz, stereo, 417 bytes
    // (a header, then zero side info and zero main data: every decoder plays it as silence).
    private static final byte[] FRAME = new byte[417];
    static {
        FRAME[0] = (byte) 0xFF;
        FRAME[1] = (byte) 0xFB;
        FRAME[2] = (byte) 0x90;
        FRAME[3] = (byte) 0x04;
    }
    // Ten frames at a time, about 261 ms of audio, sent at the rate they play.
    private static final int FRAMES_PER_BURST = 10;
    private static final long BURST_MILLIS = FRAMES_PER_BURST * 1152 * 1000L / 44100;

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final int port;
    private final long startedAt = System.currentTimeMillis();
    private final AtomicInteger current = new AtomicInteger();
    private final AtomicInteger peak = new AtomicInteger();
    private final Set<String> uniqueClients = ConcurrentHashMap.newKeySet();
    private final byte[] track;

    public RadioServer(int port) throws IOException {
        this.port = port;
        track = Files.readAllBytes(trackFile());
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/stream", this::stream);
        server.createContext("/stream.pls", ex -> send(ex, "audio/x-scpls",
                "[playlist]\nNumberOfEntries=1\nFile1=" + streamUrl()
                + "\nTitle1=Stand-in radio stream\nLength1=-1\nVersion=2\n"));
        server.createContext("/stream.m3u", ex -> send(ex, "audio/x-mpegurl",
                "#EXTM3U\n#EXTINF:-1,Stand-in radio stream\n" + streamUrl() + "\n"));
        // STATUS is always 1 in this stub. A real Shoutcast server reports 0 on this page while no
        // source is connected.
        server.createContext("/7.html", ex -> send(ex, "text/html", "<html><body>" + current.get()
                + ",1," + peak.get() + "," + MAX_LISTENERS + "," + uniqueClients.size() + ","
                + BITRATE_KBPS + "," + nowPlaying() + "</body></html>"));
        server.createContext("/track.ogg", ex -> send(ex, "audio/ogg", track));
        server.setExecutor(executor);
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public String streamUrl() {
        return "http://localhost:" + port + "/stream";
    }

    public String nowPlaying() {
        long slot = (System.currentTimeMillis() - startedAt) / SONG_MILLIS;
        return SONGS[(int) (slot % SONGS.length)];
    }

    // track.ogg sits beside this source; found from the working directory (project root) or stubs/.
    private static Path trackFile() {
        Path path = Path.of("stubs", "radioserver", "track.ogg");
        return Files.exists(path) ? path : Path.of("radioserver", "track.ogg");
    }

    private void stream(HttpExchange ex) throws IOException {
        // createContext matches by prefix: /stream.pls and /stream.m3u have their own contexts,
        // anything else under /stream is not here.
        if (!ex.getRequestURI().getPath().equals("/stream")) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        uniqueClients.add(ex.getRemoteAddress().getAddress().getHostAddress());
        peak.accumulateAndGet(current.incrementAndGet(), Math::max);
        try (OutputStream out = ex.getResponseBody()) {
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            ex.getResponseHeaders().set("icy-br", String.valueOf(BITRATE_KBPS));
            ex.sendResponseHeaders(200, 0);
            if (ex.getRequestMethod().equals("HEAD")) {
                return;
            }
            // Only silent frames are sent, and no ICY metadata is ever interleaved. A real
            // Shoutcast server inserts StreamTitle blocks when a client asks for them with the
            // Icy-MetaData header, so titles here come only from the status page.
            while (true) {
                for (int i = 0; i < FRAMES_PER_BURST; i++) {
                    out.write(FRAME);
                }
                out.flush();
                Thread.sleep(BURST_MILLIS);
            }
        } catch (IOException | InterruptedException e) {
            // The listener went away (or the server stops): the stream ends for this client.
        } finally {
            current.decrementAndGet();
            ex.close();
        }
    }

    private static void send(HttpExchange ex, String type, String body) throws IOException {
        send(ex, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = ex.getRequestMethod().equals("HEAD");
        if (head) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
        }
        ex.sendResponseHeaders(200, head ? -1 : body.length);
        if (!head) {
            ex.getResponseBody().write(body);
        }
        ex.close();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("radioserver.port", DEFAULT_PORT);
        RadioServer radio = new RadioServer(port);
        System.out.println("Stand-in radio server on " + radio.streamUrl().replace("/stream", "/"));
    }
}
