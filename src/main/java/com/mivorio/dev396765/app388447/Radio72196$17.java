/*
 * Opens track info dialog 2 using only the item's title and description, after removing dialog 3.
 * It clears the pending item and the metadata task, blanks the artist, album, year and shoutcast
 * fields, resets the scroll position, and logs the event with an error label.
 */
package com.mivorio.dev396765.app388447;

final class Radio72196$17 implements Runnable {
		final Radio72196 radio;
		final AudioItem item;

		Radio72196$17(final Radio72196 radio, final AudioItem item) {
			this.radio = radio;
			this.item = item;
		}

		@Override
		public final void run() {
			radio.removeDialog(3);
			radio.trackInfoItem = null;
			radio.metadataTask = null;
			radio.trackInfoTitle = item.title;
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
			radio.trackInfoShoutcast = "";
			radio.trackInfoDescription = item.description;
			radio.trackInfoScrollY = 0;
			radio.showingTrackInfo = true;
			radio.showDialog(2);
			Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
		}
	}
