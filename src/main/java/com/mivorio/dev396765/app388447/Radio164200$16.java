/*
 * Metadata callback that removes dialog 3, clears the pending item and task, and fills the owner's
 * track-info fields from the item and the metadata. It then opens dialog 2 and logs an analytics
 * event.
 */
package com.mivorio.dev396765.app388447;

final class Radio164200$16 implements MetadataCallback {
    final Radio164200 this$0;
    final AudioItem val$item;

    Radio164200$16(Radio164200 radio, AudioItem item)
    {
        this.this$0 = radio;
        this.val$item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata)
    {
        this.this$0.removeDialog(3);
        this.this$0.pendingItem = null;
        this.this$0.trackInfoTitle = val$item.title;
        // Null metadata blanks the artist, album and year, so the dialog does not show values left
        // over from an earlier track.
        if (metadata != null) {
            this.this$0.trackInfoArtist = metadata.artist;
            this.this$0.trackInfoAlbum = metadata.album;
            this.this$0.trackInfoYear = metadata.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }

        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.trackInfoTask = null;
        // Every track-info field, including the reset scroll position, is set before showDialog,
        // so the dialog builds from the new values.
        this.this$0.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
