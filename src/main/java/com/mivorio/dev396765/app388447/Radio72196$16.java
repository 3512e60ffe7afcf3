package com.mivorio.dev396765.app388447;

final class Radio72196$16 implements com.mivorio.dev396765.app388447.MetadataCallback {
		final Radio72196 radio;
		final AudioItem item;

		Radio72196$16(final Radio72196 radio, final AudioItem item) {
			this.radio = radio;
			this.item = item;
		}

		@Override
		public final void onMetadata(final TrackMetadata metadata) {
			radio.removeDialog(3);
			Radio72196.access$5200(radio);
			radio.trackInfoTitle = item.title;
			if (metadata != null){
				radio.trackInfoArtist = metadata.artist;
				radio.trackInfoAlbum = metadata.album;
				radio.trackInfoYear = metadata.year;
			} else {
				radio.trackInfoArtist = "";
				radio.trackInfoAlbum = "";
				radio.trackInfoYear = "";
			}
			radio.trackInfoShoutcast = "";
			radio.trackInfoDescription = item.description;
			// Unlike the fallback path, access$5400 runs after the fields are filled here.
			Radio72196.access$5000(radio);
			radio.showingTrackInfo = true;
			Radio72196.access$5400(radio);
			radio.showDialog(2);
			Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
		}
	}
