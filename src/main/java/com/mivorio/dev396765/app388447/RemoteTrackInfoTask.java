/*
 * Fetches a Shoutcast stream's status line in the background and turns it into a TrackInfo for the
 * listener. doInBackground derives the status-page address from the stream address, downloads it,
 * and hands it to parse. On any failure it returns null and leaves a code in errorCode.
 * onPostExecute then reports that code and sends the shared empty TrackInfo, so the listener
 * always gets an onTrackInfo call.
 */
package com.mivorio.dev396765.app388447;

import android.text.Html;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * Asks a live stream's Shoutcast server for its status page, /7.html on the stream's host and
 * port, and reports it as a TrackInfo. The page body is one line:
 * CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONG (current listeners, stream status, peak and
 * maximum listeners, unique listeners, bitrate, the song now playing).
 */
class RemoteTrackInfoTask extends TrackInfoLoader<String, TrackInfo> {

    /**
     * Called on the main thread from onPostExecute, for errors and for results alike.
     */
    private final Downloader.DownloadListener listener;
    /**
     * Kept so that onError can name the stream that failed.
     */
    private String url;
    /**
     * Written on the background thread and read in onPostExecute: -1 for an I/O error, -2 for a
     * timeout, -3 for a non-200 answer or an unreadable page.
     */
    private int errorCode;

    RemoteTrackInfoTask(Downloader.DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(url);
            // Keeps the stream's protocol, host and port and replaces its path, so a stream at
            // port 8000, path /live, is asked for /7.html on port 8000; a port of -1 (none given)
            // makes URL use the protocol's default.
            connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(60000);
            // Shoutcast servers answer 7.html only to browsers; others get the stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = -3;
                return null;
            }
            InputStream in = connection.getInputStream();
            // The page is wrapped in HTML, which parse strips.
            String page = Playlist.readText(in);
            in.close();
            return parse(page);
        } catch (SocketTimeoutException e) {
            errorCode = -2;
        } catch (IOException e) {
            errorCode = -1;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    /** The seven values of the page's text; the song title may itself hold commas. */
    private TrackInfo parse(String page) {
        // The limit of 7 leaves the remaining commas in the song: "12,1,40,500,30,128,Artist -
        // Song, Part 2" gives "Artist - Song, Part 2" as the seventh value; fewer than seven
        // fields or a non-number ends as -3.
        String[] values = Html.fromHtml(page).toString().trim().split(",", 7);
        try {
            TrackInfo info = new TrackInfo();
            info.currentListeners = Integer.parseInt(values[0].trim());
            info.status = Integer.parseInt(values[1].trim());
            info.peakListeners = Integer.parseInt(values[2].trim());
            info.maxListeners = Integer.parseInt(values[3].trim());
            info.uniqueListeners = Integer.parseInt(values[4].trim());
            info.bitrate = Integer.parseInt(values[5].trim());
            info.songTitle = values[6].trim();
            return info;
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            errorCode = -3;
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // A failed lookup is reported twice: onError with the code, then onTrackInfo with the
        // shared empty instance, so screens can test for it by reference.
        if (info == null) {
            listener.onError(url, errorCode);
            info = TrackInfo.empty();
        }
        listener.onTrackInfo(info);
    }
}
