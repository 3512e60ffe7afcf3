/*
 * Forwards the track info from a download to the activity for the stored audio item. On error it
 * stores the HTML response on the activity only for statuses -3 and -1.
 */
package com.mivorio.dev396765.app388447;

final class Radio72198$15 implements Downloader.DownloadListener
{
  Radio72198$15(Radio72198 activity, AudioItem audioItem)
  {
    this.activity = activity;
    item = audioItem;
  }

  final Radio72198 activity;

  final AudioItem item;

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    activity.showTrackInfo(item, trackInfo);
  }

  @Override
  public final void onError(String html, int status)
  {
    // Keep the response of the failing statuses
    if (status == -3 || status == -1)
      activity.lastBadHtml = html;
  }
}
