/*
 * Fallback that shows track info with only the item's title and description, blanking artist,
 * album, year and shoutcast, clearing pending state, then showing dialog 2 and logging an event
 * tagged as an AssetFileDescriptor error.
 */
package com.mivorio.dev396765.app388447;

final class Radio72197$17 implements Runnable {

	final Radio72197 radio;

	final AudioItem item;

	Radio72197$17(Radio72197 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.pendingItem = null;
		radio.infoTask = null;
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
