/*
 * Callback tied to one radio and audio item. Track info goes to Radio85993.showTrackInfo; for
 * error codes -3 and -1 the HTML is kept in lastBadTrackInfoHtml, and other codes are ignored.
 */
package com.mivorio.dev396765.app388447;

final class TrackDownloadListener implements Downloader.DownloadListener
{
  final Radio85993 radio;
  final AudioItem item;
  
  TrackDownloadListener(Radio85993 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    Radio85993.showTrackInfo(radio, item, info);
  }

  @Override
  public final void onError(String html, int errorCode)
  {
    if ((errorCode == -3)
        || (errorCode == -1))
    {
      radio.lastBadTrackInfoHtml = html;
    }
  }
}
