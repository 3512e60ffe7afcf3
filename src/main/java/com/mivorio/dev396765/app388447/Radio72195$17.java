/*
 * Runnable that closes dialog 3, clears the pending track-info item and loader, and fills the
 * track-info fields with the item's title and description and empty artist, album, year and stream
 * text. It then resets scrolling and shows dialog 2.
 */
package com.mivorio.dev396765.app388447;

final class Radio72195$17
        implements Runnable {
    final Radio72195 outer;
    final AudioItem item;

    Radio72195$17(Radio72195 radio, AudioItem audioItem)
    {
        this.outer = radio;
        this.item = audioItem;
    }

    @Override
    public final void run()
    {
        // Remove the progress dialog being shown
        outer.removeDialog(3);
        outer.trackInfoItem = null;

        // Report the current track information
        outer.trackInfoLoader = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;

        // Show the track information dialog
        outer.showDialog(2);
        // The label records that the dialog was shown without metadata, on the error path.
        Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
