package com.mivorio.dev396765.app388447;

/** Shows the basic track info when the details can't be read from an AssetFileDescriptor. */
final class TrackInfoErrorRunnable implements Runnable {
	
	/*
	 * Instance data:
	 */
	
	private final Radio72201 owner;
	private final AudioItem item;
	
	/*
	 * Constructors:
	 */

	TrackInfoErrorRunnable(final Radio72201 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/*
	 * Public methods:
	 */

	@Override
	public final void run() {
		// Dialog 3 is removed before the fallback info replaces it.
		owner.removeDialog(3);
		// On error, show whatever metadata we can:
		owner.resetTrackInfo();
		// Here the dialog is prepared before the fields are filled, unlike
		// TrackInfoMetadataCallback, which fills them first.
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
