/*
 * Download listener for one activity and track: track info is passed to showTrackInfo, and for
 * errors -3 or -1 the HTML is kept in lastBadHtml.
 */
package com.mivorio.dev396765.app388447;

final class Radio91749$15 implements Downloader.DownloadListener {
	final Radio91749 radio;
	final AudioItem track;

	@Override
	public final void onTrackInfo (TrackInfo trackInfo) {
		this.radio.showTrackInfo (this.track, trackInfo);
	}

	@Override
	public final void onError (String html, int error) {
		if ((error == -3) || (error == -1)) radio.lastBadHtml = html;
	}

	Radio91749$15(Radio91749 radio, AudioItem track) {
		super();
		this.radio = radio;
		this.track = track;
	}
}
