/*
 * Metadata callback that fills the Radio72206 track-info fields for one AudioItem, then shows the
 * track-info dialog and logs an analytics event. Title and description always come from the item;
 * artist, album and year come from the metadata, or are empty strings when it is null.
 */
package com.mivorio.dev396765.app388447;

final class Radio72206$16 implements MetadataCallback {

	final Radio72206 radio;
	final AudioItem item;
	
	Radio72206$16(Radio72206 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(final TrackMetadata metadata)
	{
        // Dialog 3 is removed before any field changes, and dialog 2 is shown only after all of
        // them are set.
        radio.removeDialog(3);

        radio.trackInfoItem = null;
        
        radio.trackInfoTitle = item.title;
        if (metadata != null)
        {
        	radio.trackInfoArtist = metadata.artist;
        	radio.trackInfoAlbum = metadata.album;
        	radio.trackInfoYear = metadata.year;
        }
        else
        {
        	radio.trackInfoArtist = "";
        	radio.trackInfoAlbum = "";
        	radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        
        radio.trackInfoScrollY = 0;    
        radio.showingTrackInfo = true;
        radio.trackInfoTask = null;
        radio.showDialog(2);		
        
    	Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
	}
};
