package com.mivorio.dev396765.app388447;

import com.mivorio.dev396765.app388447.TrackInfoDownloader.DownloadListener;

/**
 * Receives track-info download results on behalf of the Radio75971 screen.
 */
final class TrackInfoDownloadListener implements DownloadListener {
	final Radio75971 owner;
	final AudioItem track;

	TrackInfoDownloadListener(final Radio75971 owner,
			final AudioItem track) {
		this.owner = owner;
		this.track = track;
	}

	@Override
	public final void onDownloaded(final TrackInfo trackInfo) {
		Radio75971.showTrackInfo(owner, track, trackInfo);
	}

	@Override
	public final void onError(final String errorUrl, final int errorCode) {
		// Only the error codes -3 and -1 record the failing URL; other codes are ignored.
		if ((errorCode == -3)
				|| (errorCode == -1)) {
			owner.lastBadTrackHtml = errorUrl;
		}
	}
}
