/*
 * Fills the radio's track-info state from the item alone, with its title and description and blank
 * artist, album, year and shoutcast fields. It then clears the pending lookup, resets scrolling,
 * swaps dialog 3 for dialog 2 and logs an analytics event.
 */
package com.mivorio.dev396765.app388447;

final class FallbackTrackInfoRunnable implements Runnable {
    final AudioItem item;
    final Radio91747 radio;

    FallbackTrackInfoRunnable(Radio91747 r, AudioItem item) {
        this.radio = r;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.trackInfoItem = null;
        this.radio.trackInfoTask = null;
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
