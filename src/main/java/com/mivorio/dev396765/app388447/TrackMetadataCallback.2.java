package com.mivorio.dev396765.app388447;

/**
 * Fills in the track info from retrieved media metadata and shows the
 * track info dialog.
 */
final class TrackMetadataCallback implements MetadataCallback
{
    // Locally cached radio instance
    private final Radio75969 radio;

    // Item whose info is shown
    private final AudioItem item;

    /**
     * Default constructor.
     *
     * @param radio The radio frame.
     * @param item   The {@link AudioItem} whose info is shown.
     */
    TrackMetadataCallback(Radio75969 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    /**
     * Sets the metadata into the radio frame.
     *
     * @param metaData Metadata retrieved for this item, or null.
     */
    @Override
    public final void onMetadataRetrieved(TrackMetadata metaData)
    {
        // Close the wait dialog
        radio.removeDialog(3);

        // The fallback is cancelled so the basic-info dialog does not also appear after the
        // metadata dialog.
        radio.cancelFallback();

        radio.trackInfoTitle = item.title;

        // Null metadata still shows the dialog, with empty artist, album and year.
        if (metaData != null)
        {
            radio.trackInfoArtist = metaData.artist;
            radio.trackInfoAlbum = metaData.album;
            radio.trackInfoYear = metaData.year;
        }
        else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        // The views are updated before the dialog is shown, so it opens with the new values.
        radio.updateTrackInfoViews();

        // Radio is showing track info dialog
        radio.showingTrackInfo = true;

        radio.muteAudio();

        // Show the track info dialog
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
