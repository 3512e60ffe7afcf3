package com.mivorio.dev396765.app388447;

/**
 * Fallback used when the track metadata cannot be read; shows the dialog with only title and
 * description.
 */
final class Radio72203$17
    implements Runnable
{

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Radio72203.access$5200(owner);
        Radio72203.access$5400(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Radio72203.access$5000(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        // The event label separates this error route from the metadata route in analytics.
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    final Radio72203 owner;
    final AudioItem item;

    Radio72203$17(Radio72203 owner1, AudioItem audioitem)
    {
        owner = owner1;
        item = audioitem;
    }
}
