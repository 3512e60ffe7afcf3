/*
 * Downloader listener tied to one AudioItem: track info goes to the owner's showTrackInfo, and the
 * error HTML is kept in lastBadHtml only for codes -3 and -1.
 */
package com.mivorio.dev396765.app388447;

final class Radio91748$15 implements Downloader.DownloadListener {

	Radio91748$15(Radio91748 root, final AudioItem item0) {
		this$0 = root;
		item = item0;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		this$0.showTrackInfo(item, info);
		return;
	}

	@Override
	public final void onError(final String html, final int errorCode) {

		if ((errorCode == -3) || (errorCode == -1)) {
			this$0.lastBadHtml = html;
		}

		return;
	}

	final Radio91748 this$0;
	final AudioItem item;
}
