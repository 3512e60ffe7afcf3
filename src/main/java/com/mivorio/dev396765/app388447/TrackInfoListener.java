/*
 * Shows received metadata for one audio item on the radio screen. It closes dialog 3, clears the
 * pending item and info task, and takes title and description from the item. Artist, album and
 * year come from the metadata, or are empty when it is null. It then opens dialog 2 and logs an
 * event.
 */
package com.mivorio.dev396765.app388447;

final class TrackInfoListener implements MetadataCallback {

	TrackInfoListener(final Radio75966 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		radio.removeDialog(3);
		radio.pendingAudioItem = null;
		radio.trackInfoTitle = item.title;
		if (metadata != null) {
			radio.trackInfoArtist = metadata.artist;
			radio.trackInfoAlbum = metadata.album;
			radio.trackInfoYear = metadata.year;
		} else {
			radio.trackInfoYear = radio.trackInfoAlbum = radio.trackInfoArtist = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.infoTask = null;
		radio.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info",
				"MediaMetadata");
	}

	final Radio75966 radio;
	final AudioItem item;
}
