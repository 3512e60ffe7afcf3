package com.mivorio.dev396765.app388447;

/**
 * Fills the track-info fields from loaded metadata and shows dialog 2. It closes dialog 3 first.
 */
final class MetadataLoadedCallback implements MetadataCallback {
	final Radio75971 owner;
	final AudioItem track;
	MetadataLoadedCallback(final Radio75971 owner, final AudioItem track) {
		this.owner=owner;
		this.track=track;
	}
	@Override
	public final void onMetadataLoaded(final TrackMetadata metadata) {
		owner.removeDialog(3);
		Radio75971.resetTrackInfo(owner);
		owner.trackInfoTitle = track.title;
		// Null metadata clears the artist, album and year instead of keeping values from an
		// earlier track.
		if (metadata != null) {
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		} else {
			owner.trackInfoArtist="";
			owner.trackInfoAlbum="";
			owner.trackInfoYear="";
		}
		owner.trackInfoShoutcast="";
		owner.trackInfoDescription=track.description;
		Radio75971.refreshTrackInfoText(owner);
		owner.showingTrackInfo = true;
		Radio75971.prepareTrackInfoDialog(owner);
		owner.showDialog(2);
		EventTracker.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
