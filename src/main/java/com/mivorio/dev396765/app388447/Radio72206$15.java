/*
 * Download listener tied to one Radio72206 and one AudioItem: track info is handed to
 * showTrackInfo for that item, and error messages with codes -3 or -1 are kept in lastBadHtml.
 */
package com.mivorio.dev396765.app388447;

final class Radio72206$15 implements Downloader.DownloadListener {
	
	final Radio72206 radio;
	final AudioItem item;
	
	Radio72206$15(Radio72206 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo info)
	{
		radio.showTrackInfo(item, info);
	}
	
	@Override
	public final void onError(String msg, int httpStatusCode)
	{
        // Any other code leaves lastBadHtml unchanged.
        if (httpStatusCode == -3 ||
        	httpStatusCode == -1)
        {
        	radio.lastBadHtml = msg;
        }
	}
};
