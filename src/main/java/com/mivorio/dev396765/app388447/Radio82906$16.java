/*
 * Metadata callback that closes dialog 3 and rebuilds the activity's track-info fields from the
 * audio item and the metadata. It then shows dialog 2 and logs the event.
 */
package com.mivorio.dev396765.app388447;

final class Radio82906$16 implements MetadataCallback {

	Radio82906$16(Radio82906 radio82906, AudioItem audioitem)
	{
		super();
		this0 = radio82906;
		audioItem = audioitem;
	}

	@Override
	public final void onMetadata(TrackMetadata trackmetadata)
	{
		this0.removeDialog(3);
		this0.clearTrackInfo();
		this0.trackInfoTitle = audioItem.title;
		// With null metadata the artist, album and year are set to empty strings, so values from
		// an earlier track are not shown.
		if(trackmetadata != null)
		{
			this0.trackInfoArtist = trackmetadata.artist;
			this0.trackInfoAlbum = trackmetadata.album;
			this0.trackInfoYear = trackmetadata.year;
		} else
		{
			this0.trackInfoArtist = "";
			this0.trackInfoAlbum = "";
			this0.trackInfoYear = "";
		}
		this0.trackInfoShoutcast = "";
		this0.trackInfoDescription = audioItem.description;
		// Views and layout are refreshed before showDialog(2), so the dialog opens with the new
		// values.
		this0.refreshTrackInfoViews();
		this0.showingTrackInfo = true;
		this0.updateTrackInfoLayout();
		this0.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
	}

	final Radio82906 this0;
	final AudioItem audioItem;
}
