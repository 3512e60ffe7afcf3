package com.mivorio.dev396765.app388447;

// Receives the results of downloading track info.
final class TrackInfoDownloadListener implements Downloader.DownloadListener {

	/*
	 * Instance data:
	 */

	private final Radio72201 owner;
	private final AudioItem item;

	/*
	 * Constructors:
	 */

	TrackInfoDownloadListener(final Radio72201 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/*
	 * Public methods:
	 */

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// The download result is passed straight to the owner to display for this item.
		owner.showTrackInfo(item, trackInfo);		
	}

	@Override
	public final void onError(final String html, final int errorCode) {
		// Cases -3 and -1 share the same handling; every other error code is ignored and leaves
		// lastBadHtml unchanged.
		switch (errorCode) {
		case -3:

		case -1:
			// Keep the HTML for these errors:
			owner.lastBadHtml = html;
			break;
		}
	}
}
