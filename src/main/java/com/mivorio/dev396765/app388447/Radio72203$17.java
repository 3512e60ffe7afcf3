/*
 * Fallback for when metadata can't be read: it fills the owner's track-info fields with only the
 * item's title and description, clears everything else, shows dialog 2 and logs the event under an
 * error label.
 */
package com.mivorio.dev396765.app388447;

final class Radio72203$17
    implements Runnable
{

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // The pending item and the info task are cleared before dialog 2 opens.
        owner.pendingItem = null;
        owner.infoTask = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    final Radio72203 owner;
    final AudioItem item;

    Radio72203$17(Radio72203 owner1, AudioItem audioitem)
    {
        owner = owner1;
        item = audioitem;
    }
}
