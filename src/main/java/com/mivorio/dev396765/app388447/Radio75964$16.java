/*
 * Metadata callback that closes dialog 3, fills the radio's track-info fields from the item and
 * the received metadata, then opens dialog 2 and logs the event. Fields not set from the metadata
 * are set to empty strings, and the scroll position is reset to zero.
 */
package com.mivorio.dev396765.app388447;

final class Radio75964$16
  implements MetadataCallback
{
  final Radio75964 radio;
  final AudioItem item;

  Radio75964$16(Radio75964 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onMetadata(TrackMetadata metadata)
  {
    this.radio.removeDialog(3);
    this.radio.trackInfoItem = null;
    this.radio.trackInfoTitle = this.item.title;
    // Null metadata leaves artist, album and year empty, so only the item's title and description
    // show.
    if (metadata != null)
    {
      this.radio.trackInfoArtist = metadata.artist;
      this.radio.trackInfoAlbum = metadata.album;
      this.radio.trackInfoYear = metadata.year;
    }
    else
    {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.trackInfoScrollY = 0;
    this.radio.showingTrackInfo = true;
    this.radio.trackInfoLoader = null;
    this.radio.showDialog(2);
    Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
  }
}
