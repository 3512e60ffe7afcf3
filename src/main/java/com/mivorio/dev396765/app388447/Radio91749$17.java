package com.mivorio.dev396765.app388447;

final class Radio91749$17 implements Runnable {
	final Radio91749 radio;
	final AudioItem track;

	@Override
	public final void run () {
		// Fallback when metadata cannot be read: only title and description are shown. Here
		// prepareTrackInfoDialog runs before the fields are filled, unlike in the metadata path.
		radio.removeDialog (3);
		Radio91749.clearTrackInfo (this.radio);
		Radio91749.prepareTrackInfoDialog (this.radio);
		radio.trackInfoTitle = track.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = track.description;
		Radio91749.refreshTrackInfo (this.radio);
		radio.showingTrackInfo = true;
		radio.showDialog (2);

		Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

	Radio91749$17(Radio91749 radio, AudioItem track) {
		super();
		this.radio = radio;
		this.track = track;
	}
}
