/*
 * Takes the metadata lookup result for one audio item, copies it with the item's title and
 * description into the activity's track-info fields, then replaces the progress dialog with the
 * track-info dialog.
 */
package com.mivorio.dev396765.app388447;

final class TrackMetadataCallback implements MetadataCallback {
    private final Radio72205 activity;
    private final AudioItem item;

    TrackMetadataCallback(Radio72205 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        activity.removeDialog(3/*Dialog.PROGRESS*/);
        // Clears the pending item and the task reference so another lookup can start.
        activity.pendingInfoItem = null;
        activity.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year left blank.
        if (metadata != null) {
            activity.trackInfoArtist = metadata.artist;
            activity.trackInfoAlbum = metadata.album;
            activity.trackInfoYear = metadata.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.infoTask = null;
        activity.showDialog(2/*Dialog.TRACK_INFO*/);
        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
