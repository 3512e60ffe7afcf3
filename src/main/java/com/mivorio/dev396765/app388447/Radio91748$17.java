/*
 * Shows track info for one AudioItem without metadata. It clears the pending request and loader,
 * takes title and description from the item, leaves artist, album, year and Shoutcast empty,
 * resets the scroll, swaps dialog 3 for dialog 2 and logs an AssetFileDescriptor error label.
 */
package com.mivorio.dev396765.app388447;

final class Radio91748$17 implements Runnable {

	Radio91748$17(Radio91748 root, final AudioItem item0) {
		this$0 = root;
		item = item0;
	}

	@Override
	public final void run() {

		this$0.removeDialog(3);
		this$0.pendingTrackInfoItem = null;
		this$0.trackInfoLoader = null;

		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;

		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
		final String category = "Radio";
		final String action = "Show Track Info";
		final String label = "Error (AssetFileDescriptor)";
		com.mivorio.dev396765.app388447.Analytics.logEvent(category, action, label);

		return;
	}

	final Radio91748 this$0;
	final AudioItem item;
}
