/*
 * Download listener bound to one Radio75964 and one AudioItem: HTML from error codes -3 and -1 is
 * stored in lastBadHtml, and received track info is shown for the item.
 */
package com.mivorio.dev396765.app388447;

final class Radio75964$15
  implements Downloader.DownloadListener
{
  final Radio75964 radio;
  final AudioItem item;

  Radio75964$15(Radio75964 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onError(String html, int errorCode)
  {
    // Other error codes are ignored, leaving any earlier lastBadHtml in place.
    if ((errorCode == -3) || (errorCode == -1))
      this.radio.lastBadHtml = html;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.radio.showTrackInfo(this.item, trackInfo);
  }
}
