/*
 * Runnable that shows track info with only the item's title and description, leaving artist, album
 * and year blank. It is logged as the AssetFileDescriptor error case.
 */
package com.mivorio.dev396765.app388447;

final class Radio82906$17 implements Runnable {

	Radio82906$17(Radio82906 radio82906, AudioItem audioitem)
	{
		super();
		this0 = radio82906;
		audioItem = audioitem;
	}

	@Override
	public final void run()
	{
		this0.removeDialog(3);
		this0.clearTrackInfo();
		// Here the layout is updated before the fields are filled, unlike the metadata callback,
		// which updates it afterwards.
		this0.updateTrackInfoLayout();
		this0.trackInfoTitle = audioItem.title;
		this0.trackInfoArtist = "";
		this0.trackInfoAlbum = "";
		this0.trackInfoYear = "";
		this0.trackInfoShoutcast = "";
		this0.trackInfoDescription = audioItem.description;
		this0.refreshTrackInfoViews();
		this0.showingTrackInfo = true;
		this0.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

	final Radio82906 this0;
	final AudioItem audioItem;
}
