/*
 * Runnable that closes dialog 3 and opens dialog 2 showing only the item's title and description,
 * with every other track-info field empty. It logs a different event label than the metadata path.
 */
package com.mivorio.dev396765.app388447;

final class Radio75964$17
  implements Runnable
{
  final Radio75964 radio;
  final AudioItem item;

  Radio75964$17(Radio75964 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    this.radio.trackInfoItem = null;
    this.radio.trackInfoLoader = null;
    this.radio.trackInfoTitle = this.item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.trackInfoScrollY = 0;
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
    Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
