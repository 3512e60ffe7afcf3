package com.mivorio.dev396765.app388447;

/**
 * Listens for track info loads or failures.
 */
final class TrackInfoLoadListener implements Downloader.DownloadListener
{
    // Radio that dispatched this
    private final Radio75969 radio;
    // Parent audio item
    private final AudioItem item;

    /**
     * Passes the loaded track info to the radio.
     * 
     * @param trackInfo Loaded track info.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
    	// The item passed to the constructor goes along with the info, so the radio knows which
    	// entry the result belongs to.
    	radio.showTrackInfo(item, trackInfo);
    }
    
    /**
     * Called when loading the track info failed.
     *
     * @param html Diagnostic info about the error.
     * @param errCode Error code.
     */
    @Override
    public final void onError(String html, int errCode)
    {
        // Keep the response for these error codes
        if (errCode == -3 || errCode == -1)
            radio.lastBadHtml = html;
    }
    
    /**
     * Listener constructor.
     * 
     * @param radio Dispatcher of this instance.
     * @param item {@link AudioItem} that will have its track info loaded.
     */
    TrackInfoLoadListener(Radio75969 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }
}
