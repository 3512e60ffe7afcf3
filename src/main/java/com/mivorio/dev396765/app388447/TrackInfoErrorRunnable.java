/*
 * Shows track info for one AudioItem when no metadata could be read. It clears the pending item
 * and task, takes only the title and description from the item, empties every other field, resets
 * scrolling, closes dialog 3, opens dialog 2 and logs an event.
 */
package com.mivorio.dev396765.app388447;

final class TrackInfoErrorRunnable implements Runnable {
    final AudioItem item;
    final Radio164202 radio;

    TrackInfoErrorRunnable(Radio164202 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.pendingItem = null;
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
