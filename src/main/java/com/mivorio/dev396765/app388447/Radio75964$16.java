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
  public final void onMetadataLoaded(TrackMetadata metadata)
  {
    // Dialog 3 is removed before dialog 2 with the track info is shown.
    this.radio.removeDialog(3);
    Radio75964.access$5200(this.radio);
    this.radio.trackInfoTitle = this.item.title;
    if (metadata != null)
    {
      this.radio.trackInfoArtist = metadata.artist;
      this.radio.trackInfoAlbum = metadata.album;
      this.radio.trackInfoYear = metadata.year;
    }
    else
    {
      // With no metadata, the fields are set to empty strings rather than left holding the
      // previous track's values.
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    Radio75964.access$5000(this.radio);
    this.radio.showingTrackInfo = true;
    Radio75964.access$5400(this.radio);
    this.radio.showDialog(2);
    Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
  }
}
