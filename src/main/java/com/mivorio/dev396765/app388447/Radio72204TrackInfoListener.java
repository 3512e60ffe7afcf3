/*
 * Receives the Downloader's track-info callbacks for one AudioItem and hands each result to
 * Radio72204.showTrackInfo along with that item. Errors of type -3 or -1 store their message in
 * the screen's lastBadHtml, and any other error type is ignored.
 */
package com.mivorio.dev396765.app388447;

final class Radio72204TrackInfoListener implements Downloader.DownloadListener {
  private final Radio72204 radio;
  private final AudioItem item;

  Radio72204TrackInfoListener(Radio72204 r, AudioItem audioItem) {
    radio = r;
    item = audioItem;
  } // End Radio72204TrackInfoListener constructor

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    Radio72204.showTrackInfo(radio,item,trackInfo);
  } // End onTrackInfo

  @Override
  public final void onError(String message,int errorType) {
    if (errorType == -3 || errorType == -1) {
      radio.lastBadHtml = message;
    }
  } // End onError
} // End Radio72204TrackInfoListener class
