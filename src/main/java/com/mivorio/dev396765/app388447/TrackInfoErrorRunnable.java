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
        // Same steps as the metadata path, with the title and description from the item and every
        // other field left empty.
        radio.removeDialog(3);
        Radio164202.resetTrackInfo(radio);
        radio.prepareTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
