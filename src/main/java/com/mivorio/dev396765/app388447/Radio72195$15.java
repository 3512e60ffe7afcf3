/*
 * Download listener tied to one AudioItem: it passes track info to the Radio72195 instance, and it
 * stores the error message as lastBadHtml only for error codes -3 and -1.
 */
package com.mivorio.dev396765.app388447;

final class Radio72195$15 implements Downloader.DownloadListener
{
    final Radio72195 outer;
    final AudioItem item;

    Radio72195$15(Radio72195 paramRadio, AudioItem paramAudioItem)
    {
        this.outer = paramRadio;
        this.item = paramAudioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
		outer.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String errorMessage, int errorCode)
    {
        if ((errorCode == -3) || (errorCode == -1))
        {
            outer.lastBadHtml = errorMessage;
        }
    }
}
