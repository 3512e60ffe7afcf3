package com.mivorio.dev396765.app388447;

// Shows the track info dialog using the metadata read from the track:
final class TrackInfoMetadataCallback implements MetadataCallback {
	
	/*
	 * Instance data:
	 */
	
	private final Radio72201 owner;
	private final AudioItem item;
	
	/*
	 * Constructors:
	 */

	TrackInfoMetadataCallback(final Radio72201 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/*
	 * Public methods:
	 */

	@Override
	public final void onMetadata(final TrackMetadata info) {
		// Dialog 3 is dismissed before dialog 2 is shown with the results.
		owner.removeDialog(3);

		// Fields are reset first so nothing from a previous track is left behind; missing metadata
		// becomes empty strings.
		owner.pendingTrack = null;
		// Obtain the item's title, description and extended metadata (and hide details we can't find):
		owner.trackInfoTitle = item.title;
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";

		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.trackInfoLoader = null;
		owner.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
