/*
 * Fallback runnable for one audio item that removes dialog 3 and opens track-info dialog 2 with
 * only the item's title and description, clearing artist, album, year and the shoutcast field to
 * empty strings.
 */
package com.mivorio.dev396765.app388447;

final class Radio75965$17
    implements Runnable
{

    final Radio75965 this$0;
    final AudioItem val$item;

    Radio75965$17(Radio75965 radio75965, AudioItem audioitem)
    {
        this$0 = radio75965;
        val$item = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.pendingTrackItem = null;
        this$0.trackInfoTask = null;
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
        // The error label separates this path from the MediaMetadata label logged by
        // Radio75965$16.
        Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
