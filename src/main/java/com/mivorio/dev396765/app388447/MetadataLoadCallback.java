/*
 * Receives track metadata and publishes it into the radio's track-info state, then swaps dialog 3
 * for dialog 2 and logs an analytics event. Title and description always come from the item, while
 * artist, album and year come from the metadata.
 */
package com.mivorio.dev396765.app388447;

final class MetadataLoadCallback implements MetadataCallback {
    final AudioItem item;
    final Radio91747 radio;

    MetadataLoadCallback(Radio91747 r, AudioItem item) {
        this.radio = r;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        this.radio.removeDialog(3);
        this.radio.trackInfoItem = null;
        this.radio.trackInfoTitle = this.item.title;
        // A null result still opens the display, with those three fields set to empty strings
        // rather than left null.
        if (trackMetadata != null) {
            this.radio.trackInfoArtist = trackMetadata.artist;
            this.radio.trackInfoAlbum = trackMetadata.album;
            this.radio.trackInfoYear = trackMetadata.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.trackInfoTask = null;
        this.radio.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
