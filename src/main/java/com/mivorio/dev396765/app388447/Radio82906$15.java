/*
 * Download listener tied to one activity and audio item. It forwards track info to showTrackInfo
 * and stores the message for error codes -3 and -1.
 */
package com.mivorio.dev396765.app388447;

final class Radio82906$15 implements Downloader.DownloadListener {

	Radio82906$15(Radio82906 radio82906, AudioItem audioitem)
	{
		super();
		this0 = radio82906;
		audioItem = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		this0.showTrackInfo(audioItem, trackinfo);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Any other error code is ignored.
		if(i == -3 || i == -1)
			this0.lastBadTrackInfoHtml = s;
	}

	final Radio82906 this0;
	final AudioItem audioItem;
}
