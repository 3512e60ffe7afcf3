/*
 * Fills the activity's track-info fields for one item and shows the info dialog: dialog 3 is
 * removed, pending item and info task are cleared, title and description come from the item,
 * artist, album and year from the metadata or blanks when it is null, scroll resets, then dialog 2
 * opens and an event is logged.
 */
package com.mivorio.dev396765.app388447;

final class Radio72197$16 implements MetadataCallback {

	final Radio72197 radio;
	final AudioItem item;

	Radio72197$16(Radio72197 radio, AudioItem audioItem) {
		this.radio = radio;
		item = audioItem;
	}

	@Override
	public final void onMetadata(TrackMetadata trackMetadata) {
		radio.removeDialog(3);
		radio.pendingItem = null;
		radio.trackInfoTitle = item.title;
		if (trackMetadata != null) {
			radio.trackInfoArtist = trackMetadata.artist;
			radio.trackInfoAlbum = trackMetadata.album;
			radio.trackInfoYear = trackMetadata.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.infoTask = null;
		radio.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
