/*
 * Download listener bound to one Radio85994 and AudioItem: it passes that item's track info to the
 * radio and records the message in lastBadHtml only for error codes -3 and -1.
 */
package com.mivorio.dev396765.app388447;

final class Radio85994$15
implements Downloader.DownloadListener
{
    final Radio85994 radio;
    final AudioItem item;

    Radio85994$15(Radio85994 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    public final void onTrackInfo(TrackInfo trackInfo)
    {
        radio.showTrackInfo(item, trackInfo);
    }

    public final void onError(String message, int code)
    {
        if ((code == -3) || (code == -1)) {
            radio.lastBadHtml = message;
        }
    }
}
