/*
 * Receives media metadata for one audio item and opens track info dialog 2 after removing dialog
 * 3. The title and description come from the item, and the artist, album and year come from the
 * metadata, or are set blank when it is null. The shoutcast field is blanked, the scroll position
 * is reset, and the event is logged.
 */
package com.mivorio.dev396765.app388447;

final class Radio72196$16 implements com.mivorio.dev396765.app388447.MetadataCallback {
		final Radio72196 radio;
		final AudioItem item;

		Radio72196$16(final Radio72196 radio, final AudioItem item) {
			this.radio = radio;
			this.item = item;
		}

		@Override
		public final void onMetadata(final TrackMetadata metadata) {
			radio.removeDialog(3);
			radio.trackInfoItem = null;
			radio.trackInfoTitle = item.title;
			if (metadata != null){
				radio.trackInfoArtist = metadata.artist;
				radio.trackInfoAlbum = metadata.album;
				radio.trackInfoYear = metadata.year;
			} else {
				radio.trackInfoArtist = "";
				radio.trackInfoAlbum = "";
				radio.trackInfoYear = "";
			}
			radio.trackInfoShoutcast = "";
			radio.trackInfoDescription = item.description;
			// Unlike the fallback path, the task is let go after the fields are filled here.
			radio.trackInfoScrollY = 0;
			radio.showingTrackInfo = true;
			radio.metadataTask = null;
			radio.showDialog(2);
			Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
		}
	}
