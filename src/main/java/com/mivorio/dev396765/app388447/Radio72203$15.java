/*
 * Download listener bound to one owner and one audio item. Track info is passed to
 * owner.showTrackInfo with that item. An error whose status is -3 or -1 records the HTML file name
 * in owner.lastBadHtml; other errors are ignored.
 */
package com.mivorio.dev396765.app388447;

final class Radio72203$15
    implements Downloader.DownloadListener
{

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.showTrackInfo(item, trackinfo);
    }

    @Override
    public final void onError(String htmlFile, int status)
    {
        if(status == -3 || status == -1)
           owner.lastBadHtml = htmlFile;
    }

    final Radio72203 owner;
    final AudioItem item;

    Radio72203$15(Radio72203 owner1, AudioItem audioitem)
    {
        owner = owner1;
        item = audioitem;
    }
}
