/*
 * Metadata callback that closes dialog 3, fills the activity's track-info fields from the track
 * and its metadata, opens dialog 2, and logs an analytics event.
 */
package com.mivorio.dev396765.app388447;

final class Radio91749$16 implements MetadataCallback {
	final Radio91749 radio;
	final AudioItem track;

	@Override
	public final void onMetadata (TrackMetadata metadata) {
		radio.removeDialog (3);
		radio.trackInfoItem = null;
		radio.trackInfoTitle = track.title;

		if (metadata != null) {
			radio.trackInfoArtist = metadata.artist;
			radio.trackInfoAlbum = metadata.album;
			radio.trackInfoYear = metadata.year;
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}

		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = track.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.trackInfoTask = null;
		radio.showDialog (2);

		Analytics.logEvent ("Radio", "Show Track Info", "MediaMetadata");
	}

	Radio91749$16(Radio91749 radio, AudioItem track) {
		super();
		this.radio = radio;
		this.track = track;
	}
}
