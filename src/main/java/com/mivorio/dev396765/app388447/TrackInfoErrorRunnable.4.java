package com.mivorio.dev396765.app388447;

/**
 * Fallback when metadata cannot be read: the title and description come from the track and the
 * other fields are cleared.
 */
final class TrackInfoErrorRunnable implements Runnable {
	final Radio75971 owner;
	final AudioItem track;
	TrackInfoErrorRunnable(final Radio75971 owner, final AudioItem track) {
		this.owner=owner;
		this.track=track;
	}
	@Override
	public final void run() {
		owner.removeDialog(3);
		Radio75971.resetTrackInfo(owner);
		// Here the dialog is prepared before the fields are set, while MetadataLoadedCallback does
		// it after.
		Radio75971.prepareTrackInfoDialog(owner);
		owner.trackInfoTitle = track.title;
			owner.trackInfoArtist="";
			owner.trackInfoAlbum="";
			owner.trackInfoYear="";
		owner.trackInfoShoutcast="";
		owner.trackInfoDescription=track.description;
		Radio75971.refreshTrackInfoText(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		EventTracker.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
