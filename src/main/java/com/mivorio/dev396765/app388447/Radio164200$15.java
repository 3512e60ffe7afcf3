/*
 * Download listener bound to a Radio164200 and an AudioItem. On error code -3 or -1 it stores the
 * returned html in lastBadHtml and ignores other codes; it forwards track info to showTrackInfo
 * together with the item.
 */
package com.mivorio.dev396765.app388447;

final class Radio164200$15 implements Downloader.DownloadListener {
    final Radio164200 this$0;
    final AudioItem val$item;

    Radio164200$15(Radio164200 radio, AudioItem item)
    {
        this.this$0 = radio;
        this.val$item = item;
    }

    @Override
    public final void onError(String html, int errorCode) {
        if ((errorCode == -3) || (errorCode == -1)) {
            this.this$0.lastBadHtml = html;
        }

    }

    @Override
    public final void onTrackInfo(TrackInfo ti) {
        this.this$0.showTrackInfo(this.val$item, ti);
    }
}
