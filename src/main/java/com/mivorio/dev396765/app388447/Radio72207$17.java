/*
 * Fallback that shows track info without metadata. It sets the same fields as the metadata
 * callback from the item alone, with artist, album and year blank, opens dialog 2 and logs an
 * error-labelled analytics event.
 */
package com.mivorio.dev396765.app388447;

final class Radio72207$17 implements Runnable {
	final Radio72207 outer;
	final AudioItem item;
	
	Radio72207$17(final Radio72207 outer, final AudioItem item) {
		super();
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.pendingInfoItem = null;
 		
		outer.trackInfoTask = null;
 		
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = outer.trackInfoAlbum = outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		
		outer.trackInfoScrollY = 0;
		
		outer.showingTrackInfo = true;
		outer.showDialog(2);
		
		Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
