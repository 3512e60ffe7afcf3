/*
 * Metadata callback for one audio item that copies its metadata into the Radio75965 track-info
 * fields, then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev396765.app388447;

final class Radio75965$16 implements MetadataCallback
{
    final Radio75965 this$0;
    final AudioItem val$item;
    
    Radio75965$16(Radio75965 radio75965, AudioItem audioitem)
    {
        this$0 = radio75965;
        val$item = audioitem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata)
    {
        this$0.removeDialog(3);
        this$0.pendingTrackItem = null;
        this$0.trackInfoTitle = val$item.title;
        // A null result still opens the dialog; artist, album and year are set to empty strings so
        // values from an earlier item are not shown.
        if (trackmetadata != null)
        {
            this$0.trackInfoArtist = trackmetadata.artist;
            this$0.trackInfoAlbum = trackmetadata.album;
            this$0.trackInfoYear = trackmetadata.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.trackInfoTask = null;
        this$0.showDialog(2);
        // The MediaMetadata label separates this path from the error label logged by
        // Radio75965$17.
        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
