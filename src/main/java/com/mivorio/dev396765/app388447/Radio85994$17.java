package com.mivorio.dev396765.app388447;

final class Radio85994$17
implements Runnable
{
    final Radio85994 radio;
    final AudioItem item;

    Radio85994$17(Radio85994 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    /**
     * Used when the metadata cannot be read; shows the item's own title and description with other
     * fields blank.
     */
    public final void run()
    {
        radio.removeDialog(3);
        radio.clearTrackInfoRequest();
        radio.prepareTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoGenre = "";
        radio.trackInfoComment = "";
        radio.trackInfoDescription = item.description;
        radio.applyTrackInfo();
        radio.trackInfoAvailable = true;
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
