package com.mivorio.dev396765.app388447;

final class Radio72195$16 implements TrackMetadataListener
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
    public final void onTrackMetadata(TrackMetadata trackMetadata)
    {
        // Remove the progress dialog being shown
        outer.removeDialog(3);
        outer.clearTrackInfoRequest();

        // Report the current track information
        outer.trackTitle = item.title;
        if (trackMetadata != null)
        {
            outer.trackArtist = trackMetadata.artist;
            outer.trackAlbum = trackMetadata.album;
            outer.trackGenre = trackMetadata.genre;
        }
        else
        {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackGenre = "";
        }
        // The year is always cleared because the metadata provides none.
        outer.trackYear = "";
        outer.trackDescription = item.description;

        outer.refreshTrackInfo();
        // The flag is set before updateControls so the controls can see that track info is
        // available.
        outer.trackInfoAvailable = true;
        outer.updateControls();
		
        // Show the track information dialog
        outer.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
