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

    public final void onMetadataRetrieved(TrackMetadata metadata)
    {
        // Removes dialog 3 before showing dialog 2 with the retrieved details.
        radio.removeDialog(3);
        radio.clearTrackInfoRequest();
        radio.trackInfoTitle = item.title;
        if (metadata != null) {
            radio.trackInfoArtist = metadata.artist;
            radio.trackInfoAlbum = metadata.album;
            radio.trackInfoGenre = metadata.genre;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoGenre = "";
        }
        radio.trackInfoComment = "";
        radio.trackInfoDescription = item.description;
        // Fields are applied and flagged available before the dialog is prepared and shown.
        radio.applyTrackInfo();
        radio.trackInfoAvailable = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
