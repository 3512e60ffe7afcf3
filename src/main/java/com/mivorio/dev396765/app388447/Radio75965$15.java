/*
 * Download listener tied to one audio item: a track-info result goes to Radio75965.showTrackInfo
 * for that item, while an error with status -3 or -1 keeps the returned HTML in lastBadHtml; other
 * statuses are ignored.
 */
package com.mivorio.dev396765.app388447;

final class Radio75965$15 implements Downloader.DownloadListener
{
    final Radio75965 this$0;
    final AudioItem val$item;
    
    Radio75965$15(Radio75965 radio75965, AudioItem audioitem)
    {
        this$0 = radio75965;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo result)
    {
        this$0.showTrackInfo(val$item, result);
    }

    @Override
    public final void onError(String html, int status)
    {
        if (status == -3 || status == -1)
        {
            this$0.lastBadHtml = html;
        }
    }
}
