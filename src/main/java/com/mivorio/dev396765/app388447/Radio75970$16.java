/*
 * Metadata callback that closes dialog 3, clears the pending item and task, and fills the radio's
 * track-info fields from the item and the metadata before showing dialog 2 and logging an
 * analytics event. With null metadata, artist, album and year become empty strings. The Shoutcast
 * text is always blanked and the scroll position reset to the top.
 */
package com.mivorio.dev396765.app388447;

final class Radio75970$16 implements MetadataCallback {
	Radio75970$16(Radio75970 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	private final Radio75970 radio;
	private final AudioItem item;

	@Override
	public final void onMetadata(TrackMetadata metadata)
	{
		radio.removeDialog(3);
		radio.pendingTrackItem = null;
		radio.trackInfoTitle = item.title;
		if(metadata != null)
		{
			radio.trackInfoArtist = metadata.artist;
			radio.trackInfoAlbum = metadata.album;
			radio.trackInfoYear = metadata.year;
		} else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.trackInfoShowing = true;
		// The fields are all set before the dialog is shown, so it opens with this track's details.
		radio.trackInfoTask = null;
		radio.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
