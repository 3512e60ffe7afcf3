package com.mivorio.dev396765.app388447;

/**
 * Shows the track info dialog with only the item's title and description when reading the asset
 * fails.
 */
final class TrackInfoErrorRunnable implements Runnable {
    private final Radio72205 activity;
    private final AudioItem item;

    TrackInfoErrorRunnable(Radio72205 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3/*Dialog.PROGRESS*/);
        Radio72205.resetTrackInfoState(activity);
        Radio72205.prepareTrackInfoDialog(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Radio72205.refreshTrackInfoViews(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2/*Dialog.TRACK_INFO*/);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
