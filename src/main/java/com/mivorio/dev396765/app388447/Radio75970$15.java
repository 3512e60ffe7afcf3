/*
 * Downloader listener bound to one audio item: it passes track info to the radio's showTrackInfo
 * and, for error codes -3 or -1, keeps the returned HTML in lastBadHtml.
 */
package com.mivorio.dev396765.app388447;

final class Radio75970$15 implements Downloader.DownloadListener {
	Radio75970$15(Radio75970 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	private final Radio75970 radio;
	private final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		radio.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String html, int code)
	{
		// Any other error code is ignored.
		if(code == -3 || code == -1)
			radio.lastBadHtml = html;
	}
}
