/*
 * Runnable that removes dialog 3 and clears the pending item and task. It then opens dialog 2 with
 * only the item's title and description, blanks the other fields, and logs the error path to
 * analytics.
 */
package com.mivorio.dev396765.app388447;

final class Radio164200$17 implements Runnable {
    final Radio164200 this$0;
    final AudioItem val$item;

    Radio164200$17(Radio164200 radio, AudioItem item)
    {
        this.this$0 = radio;
        this.val$item = item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.pendingItem = null;
        this.this$0.trackInfoTask = null;
        this.this$0.trackInfoTitle = val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
