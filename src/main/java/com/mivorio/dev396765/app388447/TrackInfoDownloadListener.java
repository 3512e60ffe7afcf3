/*
 * Passes downloaded track info for one AudioItem on to Radio164202.showTrackInfo. On error, it
 * stores the message in lastBadHtml only for op codes -3 and -1 and ignores all other codes.
 */
package com.mivorio.dev396765.app388447;

final class TrackInfoDownloadListener implements Downloader.DownloadListener {
    final AudioItem item;
    final Radio164202 radio;

    TrackInfoDownloadListener(Radio164202 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String message, int opCode) {
        if (opCode == -3 || opCode == -1) {
            radio.lastBadHtml = message;
        }
    }
}
