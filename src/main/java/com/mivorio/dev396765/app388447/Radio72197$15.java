/*
 * Download listener bound to one audio item: it forwards track info for that item to the activity,
 * and on error codes -3 or -1 keeps the error string in lastBadHtml, ignoring other codes.
 */
package com.mivorio.dev396765.app388447;

final class Radio72197$15 implements Downloader.DownloadListener {

	final Radio72197 radio;
	final AudioItem item;

	Radio72197$15(Radio72197 radio, AudioItem audioItem) {
		this.radio = radio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String s, int i) {
		if (i == -3 || i == -1) {
			radio.lastBadHtml = s;
		}
	}
}
