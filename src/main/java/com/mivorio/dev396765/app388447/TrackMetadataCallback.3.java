package com.mivorio.dev396765.app388447;

final class TrackMetadataCallback implements MetadataCallback
{
  final Radio85993 radio;
  final AudioItem item;
  
  TrackMetadataCallback(Radio85993 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void onMetadataLoaded(final TrackMetadata metadata)
  {
    // Dialog 3 is removed before dialog 2 is shown so that both are never visible at once.
    radio.removeDialog(3);
    Radio85993.resetTrackInfo(radio);
    radio.trackInfoTitle = item.title;
    if (metadata != null)
    {
      radio.trackInfoArtist = metadata.artist;
      radio.trackInfoAlbum = metadata.album;
      radio.trackInfoYear = metadata.year;
    }
    else 
    {
      // Missing metadata gives empty strings rather than null, so the UI update needs no null
      // checks.
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    Radio85993.updateTrackInfoUi(radio);
    // Set before showDialog so the dialog setup sees the flag already set.
    radio.showingTrackInfo = true;
    Radio85993.prepareTrackInfoDialog(radio);
    radio.showDialog(2);
    Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
  }
}
