/*
 * The single callback through which both tag readers report their result.
 */
package com.mivorio.dev396765.app388447;

/**
 * Told on the main thread what AssetInfoTask or HtmlFetchTask read from a track's file: its tags,
 * or null when the file could not be read.
 */
interface MetadataCallback {
    void onMetadata(TrackMetadata metadata);
}
