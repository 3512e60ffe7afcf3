package com.mivorio.dev396765.app388447;

/**
 * Forwards track info results to the radio screen. Failure codes -3 and -1 keep the returned HTML,
 * and other codes are ignored.
 */
final class TrackInfoDownloadListener implements Downloader.DownloadListener {
    final AudioItem item;
    final Radio91747 radio;

    TrackInfoDownloadListener(Radio91747 r, AudioItem item) {
        this.radio = r;
        this.item = item;
    }

    @Override
    public final void onDownloadComplete(TrackInfo trackInfo) {
        this.radio.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onDownloadFailed(String html, int failureReason) {
        // Only these two failure codes carry HTML worth keeping for later use.
        if (failureReason == -3 || failureReason == -1) {
            this.radio.lastBadHtml = html;
        }
    }
}
