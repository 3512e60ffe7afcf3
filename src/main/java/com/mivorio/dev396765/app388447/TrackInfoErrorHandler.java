/*
 * Fallback that shows track info for one audio item when its metadata can't be read. It closes
 * dialog 3, clears the pending item and info task, fills the track info from the item's title and
 * description with the other fields empty, then opens dialog 2 and logs an event.
 */
package com.mivorio.dev396765.app388447;

final class TrackInfoErrorHandler
implements Runnable
{
    TrackInfoErrorHandler(final Radio75966 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
    	radio.removeDialog(3);
		radio.pendingAudioItem = null;
		radio.infoTask = null;
		radio.trackInfoTitle = item.title;
		radio.trackInfoYear = radio.trackInfoAlbum = radio.trackInfoArtist = radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info",
				"Error (AssetFileDescriptor)");
	}

	final Radio75966 radio;
	final AudioItem item;
}
