/*
 * Receives the metadata for one AudioItem and shows it: dialog 3 is removed, the radio's
 * track-info fields are filled from the item and the metadata, dialog 2 is shown, and an analytics
 * event is logged.
 */
package com.mivorio.dev396765.app388447;

final class Radio85995$16 implements MetadataCallback
{
    final Radio85995 radio;
    final AudioItem item;

    Radio85995$16(Radio85995 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata)
    {
        radio.removeDialog(3);
        radio.pendingTrackItem = null;
        radio.trackInfoTitle = item.title;

        // With null metadata, artist, album and year become empty strings, so the dialog shows no
        // values left over from an earlier track.
        if(metadata != null)
        {
            radio.trackInfoArtist = metadata.artist;
            radio.trackInfoAlbum = metadata.album;
            radio.trackInfoYear = metadata.year;
        }
        else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }

        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.trackInfoTask = null;
        radio.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
