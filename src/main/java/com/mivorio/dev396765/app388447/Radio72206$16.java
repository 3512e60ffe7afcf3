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
	public final void onMetadataReady(final TrackMetadata metadata)
	{
        // Dialog 3 is dismissed before dialog 2 is shown for the same item.
        radio.removeDialog(3);

        radio.clearTrackInfoState();
        
        radio.trackInfoTitle = item.title;
        // A null metadata result still shows the dialog, with empty artist, album and year fields.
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
        
        radio.populateTrackInfoFields();    
        radio.showingTrackInfo = true;
        // The fields are filled before the dialog is prepared and shown, so the dialog opens with
        // this item's values.
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);		
        
    	Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
	}
};
