/*
 * Fills the Radio72204 track-info fields from an AudioItem alone, then shows the info dialog and
 * logs the event. Artist, album, year and shoutcast are blanked, so only the item's title and
 * description remain.
 */
package com.mivorio.dev396765.app388447;

final class Radio72204ErrorRunnable implements Runnable {
  private final Radio72204 radio;
  private final AudioItem item;

  Radio72204ErrorRunnable(Radio72204 r,AudioItem audioItem) {
    radio = r;
    item = audioItem;
  } // End Radio72204ErrorRunnable constructor

  @Override
  public final void run() {
    radio.removeDialog(3);
    Radio72204.clearTrackInfo(radio);
    Radio72204.updateTrackInfoVisibility(radio);
    radio.trackTitle = item.title;
    radio.trackArtist = "";
    radio.trackAlbum = "";
    radio.trackYear = "";
    radio.trackShoutcast = "";
    radio.trackDescription = item.description;
    Radio72204.refreshTrackInfoViews(radio);
    radio.showingTrackInfo = true;
    radio.showDialog(2);
    Analytics.logEvent("Radio","Show Track Info","Error (AssetFileDescriptor)");
  } // End run
} // End Radio72204ErrorRunnable class
