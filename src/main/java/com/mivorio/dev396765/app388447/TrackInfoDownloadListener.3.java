package com.mivorio.dev396765.app388447;

/**
 * Passes fetched track info to the activity and keeps the raw HTML from certain failures.
 */
final class TrackInfoDownloadListener implements RemoteTrackInfoTask.DownloadListener {
    private final Radio72205 activity;
    private final AudioItem item;

    TrackInfoDownloadListener(Radio72205 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        Radio72205.showTrackInfo(activity, item, trackInfo);
    }

    @Override
    public final void onFailure(String html, int failureType) {
        // Only failure types -3 and -1 keep the HTML; other failures discard it.
        if (failureType == -3 || failureType == -1)
            activity.lastBadHtml = html;
    }
}
