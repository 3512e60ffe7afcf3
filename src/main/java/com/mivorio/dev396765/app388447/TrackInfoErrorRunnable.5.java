package com.mivorio.dev396765.app388447;

final class TrackInfoErrorRunnable implements Runnable
{
  final Radio85993 radio;
  final AudioItem item;
  
  TrackInfoErrorRunnable(Radio85993 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    radio.removeDialog(3);
    Radio85993.resetTrackInfo(radio);
    // Here the dialog is prepared before the fields are filled, unlike the metadata path, which
    // fills them first.
    Radio85993.prepareTrackInfoDialog(radio);
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    Radio85993.updateTrackInfoUi(radio);
    radio.showingTrackInfo = true;
    // Shows the same dialog as the metadata path, with only title and description filled.
    radio.showDialog(2);
    Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
