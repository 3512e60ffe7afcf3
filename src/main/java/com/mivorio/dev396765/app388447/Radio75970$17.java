/*
 * After closing dialog 3 and clearing the pending item and task, this shows dialog 2 with only the
 * item's title and description. Artist, album, year and Shoutcast text are blanked, the scroll is
 * reset, and the event is logged under an error label.
 */
package com.mivorio.dev396765.app388447;

final class Radio75970$17 implements Runnable {
	Radio75970$17(Radio75970 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	private final Radio75970 radio;
	private final AudioItem item;

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.pendingTrackItem = null;
		radio.trackInfoTask = null;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.trackInfoShowing = true;
		radio.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
