/*
 * Shows the track-info dialog with only the item's title and description. It removes dialog 3,
 * clears artist, album, year and trackInfoShoutcast to empty strings, resets the scroll position,
 * sets showingTrackInfo, shows dialog 2 and logs an analytics event labelled as an error.
 */
package com.mivorio.dev396765.app388447;

final class Radio72198$17 implements Runnable
{
  Radio72198$17(Radio72198 activity, AudioItem audioItem)
  {
	this.activity = activity;
	item = audioItem;
  }

  final Radio72198 activity;

  final AudioItem item;

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    activity.trackInfoItem = null;
    activity.infoLoader = null;
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.showDialog(2);
    Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
