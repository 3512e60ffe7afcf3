/*
 * Once metadata arrives for one AudioItem, removes dialog 3, fills the radio's track-info fields
 * and shows dialog 2, logging the event as MediaMetadata.
 */
package com.mivorio.dev396765.app388447;

final class Radio85994$16
implements MetadataCallback
{
    final Radio85994 radio;
    final AudioItem item;

    Radio85994$16(Radio85994 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    public final void onMetadata(TrackMetadata metadata)
    {
        radio.removeDialog(3);
        radio.gettingTrackInfo = null;
        radio.trackInfoTitle = item.title;
        // With null metadata, artist, album and year become empty strings, so only the item's
        // title and description carry content.
        if (metadata != null) {
            radio.trackInfoArtist = metadata.artist;
            radio.trackInfoAlbum = metadata.album;
            radio.trackInfoYear = metadata.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // Resets the scroll position so the dialog opens at its top for each new item.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.trackInfoLoader = null;
        radio.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
