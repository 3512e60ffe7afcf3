/*
 * Forwards the track info from a download to the Radio85995 instance for the given AudioItem, and
 * on an error with response code -3 or -1 keeps the response body in radio.lastBadHtml.
 */
package com.mivorio.dev396765.app388447;

final class Radio85995$15 implements Downloader.DownloadListener
{
    final Radio85995 radio;
    final AudioItem item;

    Radio85995$15(Radio85995 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        radio.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String bodystr, int responseCode)
    {
        if(responseCode == -3 || responseCode == -1)
        {
            radio.lastBadHtml = bodystr;
        }
    }
}
