/*
 * Declares only the listener interface for stream status lookups. The private constructor means
 * the class itself is never instantiated.
 */
package com.mivorio.dev396765.app388447;

/**
 * Holds the listener of a stream's status-page download (RemoteTrackInfoTask).
 */
final class Downloader {

    private Downloader() {
    }

    /**
     * Told on the main thread how a stream's 7.html lookup went. A failed lookup first calls
     * onError with the stream url and a code (-1 server not reached, -2 timed out, -3 not a 7.html
     * status page), then onTrackInfo with TrackInfo.empty(), so the dialog still opens with the
     * item's basic info.
     */
    interface DownloadListener {
        void onTrackInfo(TrackInfo info);

        void onError(String url, int code);
    }
}
