/*
 * Handles a metadata result for one AudioItem by closing dialog 3, filling the outer object's
 * track info fields from the item and the metadata, resetting the scroll and opening dialog 2. It
 * then logs a MediaMetadata analytics event.
 */
package com.mivorio.dev396765.app388447;

final class Radio72207$16 implements MetadataCallback {
	final Radio72207 outer;
	final AudioItem item;
	
	Radio72207$16(final Radio72207 outer, final AudioItem item) {
		super();
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onMetadata(final TrackMetadata metadata) {
		// Dialog 3 is removed before track info is shown.
		outer.removeDialog(3);
		outer.pendingInfoItem = null;
		
		outer.trackInfoTitle = item.title;
		// Null metadata blanks artist, album and year, so values from a previous track are not
		// shown.
		if (metadata != null) {
			outer.trackInfoArtist = metadata.artist;
			outer.trackInfoAlbum = metadata.album;
			outer.trackInfoYear = metadata.year;
		} else {
			outer.trackInfoArtist = outer.trackInfoAlbum = outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		
		// Reset so the new track info starts at the top.
		outer.trackInfoScrollY = 0;
		
		outer.showingTrackInfo = true;
		outer.trackInfoTask = null;
        outer.showDialog(2);
        
		Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
