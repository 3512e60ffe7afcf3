/*
 * Receives the metadata lookup result for one track and turns it into the track-info dialog. It
 * closes dialog 3 and fills the owner's track-info fields from the track and the metadata. It then
 * resets the scroll and task state, opens dialog 2 and logs an analytics event.
 */
package com.mivorio.dev396765.app388447;

final class MetadataLoadedCallback implements MetadataCallback {
	final Radio75971 owner;
	final AudioItem track;
	MetadataLoadedCallback(final Radio75971 owner, final AudioItem track) {
		this.owner=owner;
		this.track=track;
	}
	@Override
	public final void onMetadata(final TrackMetadata metadata) {
		owner.removeDialog(3);
		owner.pendingItem = null;
		owner.trackInfoTitle = track.title;
		// Null metadata still opens the dialog, with blank artist, album and year strings instead
		// of nulls.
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
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.trackInfoTask = null;
		owner.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
