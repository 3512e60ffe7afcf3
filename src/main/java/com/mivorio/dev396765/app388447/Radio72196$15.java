/*
 * Listens to a download for one audio item: any track info received is passed to the radio screen
 * for display, and for response codes -3 and -1 the error text is stored in the radio's
 * lastBadHtml.
 */
package com.mivorio.dev396765.app388447;

final class Radio72196$15 implements com.mivorio.dev396765.app388447.Downloader.DownloadListener {
		final Radio72196 radio;
		final AudioItem item;

		Radio72196$15(final Radio72196 radio, final AudioItem item) {
			this.radio = radio;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(final TrackInfo trackInfo) {
			radio.showTrackInfo(item, trackInfo);
		}

		@Override
		public final void onError(final String errorMsg, final int response) {
			// Keep the returned text for these response codes.
			if (response == -3 || response == -1) {
				radio.lastBadHtml = errorMsg;
			}
		}
	}
