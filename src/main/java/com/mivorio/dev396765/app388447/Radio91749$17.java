package com.mivorio.dev396765.app388447;

final class Radio91749$17 implements Runnable {
	final Radio91749 radio;
	final AudioItem track;

	@Override
	public final void run () {
		// Fallback when metadata cannot be read: only title and description are shown. Here
		// the task is cleared before the fields are filled, unlike in the metadata path.
		radio.removeDialog (3);
		radio.trackInfoItem = null;
		radio.trackInfoTask = null;
		radio.trackInfoTitle = track.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = track.description;
		radio.trackInfoScrollY = 0;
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
