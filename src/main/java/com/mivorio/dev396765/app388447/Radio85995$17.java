/*
 * Fallback that shows the track-info dialog for one AudioItem with only its title and description.
 * It clears the pending item and the task, leaves the artist, album, year and Shoutcast fields
 * empty, and logs an analytics event labelled as an AssetFileDescriptor error.
 */
package com.mivorio.dev396765.app388447;

final class Radio85995$17 implements Runnable
{
    final Radio85995 radio;
    final AudioItem item;

    Radio85995$17(Radio85995 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.pendingTrackItem = null;
        radio.trackInfoTask = null;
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
