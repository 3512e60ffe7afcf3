/*
 * Base for the screens' background lookups, with helpers for reading a track's tags from a
 * MediaMetadataRetriever. Callers set the retriever's data source, call readMetadata, and then
 * release it.
 */
package com.mivorio.dev396765.app388447;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A track-info lookup started by a screen's "getting track info" dialog. The screen keeps the
 * running one in a single field and cancels it when that dialog is cancelled or the screen stops;
 * a cancelled lookup reports nothing.
 */
abstract class TrackInfoLoader<P, R> extends AsyncTask<P, Void, R> {

    /**
     * Reads the tags the info dialog shows from a retriever whose data source is set. A tag the
     * file lacks comes back empty, as the dialog prints what it gets.
     */
    static TrackMetadata readMetadata(MediaMetadataRetriever retriever) {
        // Artist, album, year and genre are read one by one; each missing tag becomes an empty
        // string.
        TrackMetadata metadata = new TrackMetadata();
        metadata.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        metadata.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        metadata.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        metadata.genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
        return metadata;
    }

    /**
     * Catches the release failure and only prints it, so cleanup in a finally block cannot throw
     * over an earlier result.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
