/*
 * Metadata callback for one item. It removes dialog 3, clears the owner's pending item and info
 * task, fills the owner's track-info fields from the item and the metadata, then shows dialog 2
 * and logs an analytics event.
 */
package com.mivorio.dev396765.app388447;

final class Radio72203$16
    implements MetadataCallback
{

    @Override
    public final void onMetadata(TrackMetadata trackmetadata)
    {
        owner.removeDialog(3);
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        // With null metadata, artist, album and year become empty strings. The shoutcast field is
        // always cleared and the scroll position reset to 0.
        if(trackmetadata != null)
        {
            owner.trackInfoArtist = trackmetadata.artist;
            owner.trackInfoAlbum = trackmetadata.album;
            owner.trackInfoYear = trackmetadata.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.infoTask = null;
        owner.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
    }

    final Radio72203 owner;
    final AudioItem item;

    Radio72203$16(Radio72203 owner1, AudioItem audioitem)
    {
        owner = owner1;
        item = audioitem;
    }
}
