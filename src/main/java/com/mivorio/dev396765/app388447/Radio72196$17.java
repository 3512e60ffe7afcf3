package com.mivorio.dev396765.app388447;

final class Radio72196$17 implements Runnable {
		final Radio72196 radio;
		final AudioItem item;

		Radio72196$17(final Radio72196 radio, final AudioItem item) {
			this.radio = radio;
			this.item = item;
		}

		@Override
		public final void run() {
			radio.removeDialog(3);
			Radio72196.access$5200(radio);
			Radio72196.access$5400(radio);
			radio.trackInfoTitle = item.title;
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
			radio.trackInfoShoutcast = "";
			radio.trackInfoDescription = item.description;
			Radio72196.access$5000(radio);
			radio.showingTrackInfo = true;
			radio.showDialog(2);
			Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
		}
	}
