/*
 * Helpers for downloading a file over HTTP. openConnection sets timeouts and headers,
 * isUnacceptableContentType checks the answer's media type against a list, and download copies the
 * body to a file. The caller opens the connection first and may test the content type. It then
 * passes the same connection to download, which owns it from there and always disconnects it.
 */
package com.mivorio.dev396765.app388447;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

/**
 * The HTTP side of FileDownloader: open a request, judge the answer's content type, and copy the
 * body to a file while reporting progress.
 */
public class HttpUtils {

    public interface ProgressCallback {
        void setTotalBytes(long totalBytes);

        // Progress is reported each time this many more bytes are in.
        int getChunkSize();

        // Returns true to stop the download.
        boolean onProgress(long progressBytes);
    }

    /**
     * Returns null for a url that is not http or https.
     */
    public static HttpURLConnection openConnection(String url, String acceptHeader,
            Map<String, String> headers, int connectTimeout, int readTimeout) throws IOException {
        // URL.openConnection does not connect yet, so the settings below apply before the request
        // goes out.
        URLConnection connection = new URL(url).openConnection();
        if (!(connection instanceof HttpURLConnection)) {
            return null;
        }

        HttpURLConnection conn = (HttpURLConnection) connection;
        conn.setConnectTimeout(connectTimeout);
        conn.setReadTimeout(readTimeout);
        // The extra headers are set after Accept, so an Accept key in the map overrides
        // acceptHeader.
        if (acceptHeader != null) {
            conn.setRequestProperty("Accept", acceptHeader);
        }
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        return conn;
    }

    /**
     * Compares the answer's media type, without parameters such as charset, with the list.
     */
    public static boolean isUnacceptableContentType(HttpURLConnection conn,
            Collection<String> mimeTypes) {
        String contentType = conn.getContentType();
        // A missing Content-Type header counts as acceptable.
        if (contentType == null) {
            return false;
        }

        int ndx = contentType.indexOf(';');
        if (ndx >= 0) {
            contentType = contentType.substring(0, ndx);
        }
        // The list must already be lower case for a match. For example, "Audio/MPEG; charset=x"
        // becomes "audio/mpeg" before the lookup.
        return mimeTypes.contains(contentType.trim().toLowerCase(Locale.US));
    }

    /**
     * A failed or stopped download leaves no file behind, so a part of a track is never taken
     * for the whole of it.
     */
    public static void download(HttpURLConnection conn, File target, ProgressCallback callback)
            throws IOException {
        try {
            int code = conn.getResponseCode();
            // Any status outside 2xx, such as 404, aborts before the target file is opened, so no
            // file is created.
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + conn.getResponseMessage());
            }

            // getContentLength gives -1 when the server sends no length, and the callback receives
            // that value as it is.
            callback.setTotalBytes(conn.getContentLength());
            long chunk = callback.getChunkSize();
            long progress = 0, nextReport = chunk;
            boolean stopped = false, complete = false;
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[16 * 1024];
                int count;
                while (!stopped && (count = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, count);
                    progress += count;
                    // With a chunk of 65536 and full 16384-byte reads, reports come at 65536,
                    // 131072 and so on. A chunk of 0 reports after every read.
                    if (progress >= nextReport) {
                        nextReport = progress + chunk;
                        stopped = callback.onProgress(progress);
                    }
                }
                // A final report always follows the last read, and returning true there still
                // discards the finished file.
                complete = !stopped && !callback.onProgress(progress);
            } finally {
                out.close();
                in.close();
                // complete also stays false on any exception during the copy, so the partial file
                // is deleted then too.
                if (!complete) {
                    target.delete();
                }
            }
        } finally {
            conn.disconnect();
        }
    }
}
