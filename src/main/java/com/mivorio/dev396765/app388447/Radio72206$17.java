/*
 * Runnable that shows the track-info dialog for one AudioItem with only its title and description,
 * clearing the artist, album, year and shoutcast fields, and logs the event under an
 * AssetFileDescriptor error label.
 */
package com.mivorio.dev396765.app388447;

final class Radio72206$17 implements Runnable {

	final Radio72206 radio;
	final AudioItem item;
	
	Radio72206$17(Radio72206 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
        // Makes the same field updates as the metadata callback does when given null metadata;
        // only the analytics label differs.
        radio.removeDialog(3);

        radio.trackInfoItem = null;
        // The dialog shows only the title and description.
        radio.trackInfoTask = null;
        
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
};
