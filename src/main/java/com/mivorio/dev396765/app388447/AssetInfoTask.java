/*
 * Runs on TrackInfoLoader's worker to read tags from an asset descriptor through a
 * MediaMetadataRetriever. It hands the result to the callback in onPostExecute, or null when the
 * file cannot be read. The descriptor is consumed: it is closed here whether or not reading
 * worked, so the caller must not use it again.
 */
package com.mivorio.dev396765.app388447;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track bundled in the app's assets, from the descriptor the screen opened,
 * and closes that descriptor.
 */
class AssetInfoTask extends TrackInfoLoader<AssetFileDescriptor, TrackMetadata> {

    private final MetadataCallback callback;

    AssetInfoTask(MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The start offset and length limit the retriever to this asset's slice of the larger
            // file that the descriptor points into.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            return readMetadata(retriever);
        } catch (RuntimeException e) {
            // Not a file the retriever can read: there are no tags to show.
            e.printStackTrace();
            return null;
        } finally {
            release(retriever);
            try {
                descriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        callback.onMetadata(metadata);
    }
}
