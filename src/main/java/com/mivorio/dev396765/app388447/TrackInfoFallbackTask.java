package com.mivorio.dev396765.app388447;

/**
 * Shows the basic track info of an item when no further information
 * could be retrieved.
 */
final class TrackInfoFallbackTask implements Runnable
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
    TrackInfoFallbackTask(Radio75969 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }
    
    /**
     * Shows the track info with only the item's title and description.
     */
    @Override
    public final void run()
    {
        // Close the wait dialog
        radio.removeDialog(3);

        // The request is answered, so its pending item and task are cleared.
        radio.pendingItem = null;

        radio.infoTask = null;

        // Show everything we have
        radio.trackInfoTitle = item.title;
        // The fields are blanked so values from an earlier track do not show up in the dialog.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        // The dialog opens scrolled to the top.
        radio.trackInfoScrollY = 0;

        // Radio is showing track info dialog
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
