/*
 * Metadata callback for one AudioItem. It fills Radio91748's track-info fields, with title and
 * description from the item and artist, album and year from the metadata, then replaces dialog 3
 * with dialog 2 and logs an analytics event.
 */
package com.mivorio.dev396765.app388447;

final class Radio91748$16 implements MetadataCallback {

	Radio91748$16(Radio91748 root, final AudioItem item0) {
		this$0 = root;
		item = item0;
	}

	@Override
	public final void onMetadata(final TrackMetadata metadata) {

		this$0.removeDialog(3);
		this$0.pendingTrackInfoItem = null;

		this$0.trackInfoTitle = item.title;

		// Null metadata sets artist, album and year to empty strings, so values from an earlier
		// track are not shown.
		if (metadata != null) {

			this$0.trackInfoArtist = metadata.artist;
			this$0.trackInfoAlbum = metadata.album;
			this$0.trackInfoYear = metadata.year;
		}
		else {

			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}

		this$0.trackInfoShoutcast = "";

		this$0.trackInfoDescription = item.description;

		this$0.trackInfoScrollY = 0;

		this$0.showingTrackInfo = true;
		this$0.trackInfoLoader = null;
		this$0.showDialog(2);
		final String category = "Radio";
		final String action = "Show Track Info";
		final String label = "MediaMetadata";
		com.mivorio.dev396765.app388447.Analytics.logEvent(category, action, label);

		return;
	}

	final Radio91748 this$0;
	final AudioItem item;
}
