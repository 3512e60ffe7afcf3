package com.mivorio.dev396765.app388447;

/**
 * Fills the track info fields from metadata, then shows dialog 2 in place of dialog 3.
 */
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
        Radio164200.access$5200(this.this$0);
        this.this$0.trackTitle = val$item.title;
        // With no metadata, the artist, album and year are cleared to empty strings, so values
        // from a previous track are not shown.
        if (metadata != null) {
            this.this$0.trackArtist = metadata.artist;
            this.this$0.trackAlbum = metadata.album;
            this.this$0.trackYear = metadata.year;
        }
        else {
            this.this$0.trackArtist = "";
            this.this$0.trackAlbum = "";
            this.this$0.trackYear = "";
        }

        // The title and description always come from the item, not from the metadata.
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = val$item.description;
        Radio164200.access$5000(this.this$0);
        this.this$0.showingTrackInfo = true;
        Radio164200.access$5400(this.this$0);
        this.this$0.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
