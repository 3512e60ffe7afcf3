/*
 * Fills the activity's track-info fields for the stored item from a metadata result, then removes
 * dialog 3, shows dialog 2 and logs an analytics event. Title and description come from the item;
 * a null result leaves artist, album and year as empty strings.
 */
package com.mivorio.dev396765.app388447;

final class Radio72198$16 implements MetadataCallback
{
  Radio72198$16(Radio72198 activity, AudioItem audioItem)
  {
    this.activity = activity;
    item = audioItem;
  }

  final Radio72198 activity;

  final AudioItem item;

  @Override
  public final void onMetadata(TrackMetadata result)
  {
	activity.removeDialog(3);
	activity.trackInfoItem = null;
	activity.trackInfoTitle = item.title;
	if (result != null) {
	  activity.trackInfoArtist = result.artist;
	  activity.trackInfoAlbum = result.album;
	  activity.trackInfoYear = result.year;
	} else {
	  activity.trackInfoArtist = "";
	  activity.trackInfoAlbum = "";
	  activity.trackInfoYear = "";
	}
	activity.trackInfoShoutcast = "";
	activity.trackInfoDescription = item.description;
	// Starts the shown dialog at the top.
	activity.trackInfoScrollY = 0;
	activity.showingTrackInfo = true;
	activity.infoLoader = null;
	activity.showDialog(2);
	Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
  }
}
