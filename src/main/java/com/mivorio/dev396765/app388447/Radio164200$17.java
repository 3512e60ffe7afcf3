package com.mivorio.dev396765.app388447;

/**
 * Fallback when metadata cannot be read: it shows dialog 2 with only the item's title and
 * description.
 */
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
        Radio164200.access$5200(this.this$0);
        Radio164200.access$5400(this.this$0);
        this.this$0.trackTitle = val$item.title;
        // Cleared so that values from the previously shown track do not remain.
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackYear = "";
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = val$item.description;
        Radio164200.access$5000(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
