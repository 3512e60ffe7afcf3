/*
 * Shows the track-info dialog for one AudioItem using only its title and description, with every
 * other field emptied.
 */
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

    public final void run()
    {
        // Clears the same pending state as the metadata callback, but logs under the
        // AssetFileDescriptor error label.
        radio.removeDialog(3);
        radio.gettingTrackInfo = null;
        radio.trackInfoLoader = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
