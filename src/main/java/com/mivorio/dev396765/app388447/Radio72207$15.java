/*
 * Forwards download callbacks for one AudioItem to the outer Radio72207 object: track info goes to
 * showTrackInfo, and the error text for response codes -3 or -1 is stored in lastBadHtml. Other
 * codes are ignored.
 */
package com.mivorio.dev396765.app388447;

final class Radio72207$15 implements Downloader.DownloadListener {
	final Radio72207 outer;
	final AudioItem item;

	Radio72207$15(final Radio72207 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		outer.showTrackInfo(item, trackInfo);
	}
	
	@Override
	public final void onError(final String trackInfo, final int responseCode) {
		if (responseCode == -3 || responseCode == -1) {
			outer.lastBadHtml = trackInfo;
		}
	}
}
