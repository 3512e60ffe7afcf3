package com.mivorio.dev396765.app388447;

final class Radio72195$16 implements MetadataCallback
{
    final Radio72195 outer;
    final AudioItem item;

    Radio72195$16(Radio72195 radio, AudioItem audioItem)
    {
        this.outer = radio;
        this.item = audioItem;
    }

    /**
     * Called when metadata arrives. It fills the track fields and then shows the info dialog.
     */
    @Override
    public final void onMetadata(TrackMetadata trackMetadata)
    {
        // Remove the progress dialog being shown
        outer.removeDialog(3);
        outer.trackInfoItem = null;

        // Report the current track information
        outer.trackInfoTitle = item.title;
        if (trackMetadata != null)
        {
            outer.trackInfoArtist = trackMetadata.artist;
            outer.trackInfoAlbum = trackMetadata.album;
            outer.trackInfoYear = trackMetadata.year;
        }
        else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // The stream status is always cleared because metadata has none.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.trackInfoLoader = null;
		
        // Show the track information dialog
        outer.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
