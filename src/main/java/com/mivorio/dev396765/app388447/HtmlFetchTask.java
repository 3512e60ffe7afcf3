/*
 * Reads the tags of one track off the main thread with a MediaMetadataRetriever. It passes them,
 * or null on failure, to its MetadataCallback on the main thread.
 */
package com.mivorio.dev396765.app388447;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track that is neither a live stream nor an asset: a remote audio file by
 * its URL, or a file on the device by its path.
 */
class HtmlFetchTask extends TrackInfoLoader<String, TrackMetadata> {

    private final MetadataCallback callback;

    HtmlFetchTask(MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The overload that takes a header map accepts a remote URL as well as a local path;
            // the map here is empty.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return readMetadata(retriever);
        } catch (RuntimeException e) {
            // Unreachable or not audio: there are no tags to show.
            e.printStackTrace();
            return null;
        } finally {
            // The retriever is released on every path, including a failed read.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        callback.onMetadata(metadata);
    }
}
