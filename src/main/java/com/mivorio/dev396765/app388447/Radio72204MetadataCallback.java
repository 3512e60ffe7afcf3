/*
 * Fills the Radio72204 track-info fields once metadata arrives, taking title and description from
 * the AudioItem and artist, album and year from the metadata. Null metadata leaves those three
 * blank rather than null. Afterwards the info dialog is shown and the event is logged.
 */
package com.mivorio.dev396765.app388447;

final class Radio72204MetadataCallback implements MetadataCallback {
  private final Radio72204 radio;
  private final AudioItem item;

  Radio72204MetadataCallback(Radio72204 r,AudioItem audioItem) {
    radio = r;
    item = audioItem;
  } // End Radio72204MetadataCallback constructor

  @Override
  public final void onMetadata(TrackMetadata metadata) {
    radio.removeDialog(3);
    Radio72204.clearTrackInfo(radio);
    radio.trackTitle = item.title;
    if (metadata != null) {
      radio.trackArtist = metadata.artist;
      radio.trackAlbum = metadata.album;
      radio.trackYear = metadata.year;
    } else {
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackYear = "";
    }
    radio.trackShoutcast = "";
    radio.trackDescription = item.description;
    Radio72204.refreshTrackInfoViews(radio);
    // showingTrackInfo is set before updateTrackInfoVisibility runs, so that update sees the new
    // flag.
    radio.showingTrackInfo = true;
    Radio72204.updateTrackInfoVisibility(radio);
    radio.showDialog(2);
    Analytics.logEvent("Radio","Show Track Info","MediaMetadata");
  } // End onMetadata
} // End Radio72204MetadataCallback class
