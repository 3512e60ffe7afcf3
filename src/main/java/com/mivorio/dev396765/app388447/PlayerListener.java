/*
 * Passes download callbacks for one audio item to the radio screen. Track info goes to it for
 * display, and the message from either of two error codes is stored on it.
 */
package com.mivorio.dev396765.app388447;

final class PlayerListener
implements Downloader.DownloadListener
{
    PlayerListener(final Radio75966 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
        radio.showTrackInfo(this.item, trackInfo);
    }

	@Override
    public final void onError(final String message, final int response) {
        if (response == -3 || response == -1) {
            radio.lastBadHtml = message;
        }
    }

    final Radio75966 radio;
    final AudioItem item;
}
