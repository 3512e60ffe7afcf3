/*
 * Fills the track-info fields of a Radio164202 once a metadata lookup for one AudioItem ends, then
 * closes dialog 3, opens dialog 2 and logs an analytics event. Title and description always come
 * from the item. Artist, album and year come from the metadata, or are set to empty strings when
 * it is null.
 */
package com.mivorio.dev396765.app388447;

final class MetadataTrackInfoCallback implements MetadataCallback {
    final AudioItem item;
    final Radio164202 radio;

    MetadataTrackInfoCallback(Radio164202 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        radio.removeDialog(3);
        // The lookup is over: no item is pending any more.
        radio.pendingItem = null;
        radio.trackInfoTitle = item.title;
        if (metadata != null) {
            radio.trackInfoArtist = metadata.artist;
            radio.trackInfoAlbum = metadata.album;
            radio.trackInfoYear = metadata.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // Shoutcast info has no source in this path, so it is always cleared.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.trackInfoTask = null;
        radio.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
