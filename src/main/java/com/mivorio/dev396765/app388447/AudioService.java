package com.mivorio.dev396765.app388447;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays a station's playlist. Only what the playlist model and managers need is here so far;
 * the playback issue completes it.
 */
public class AudioService extends Service {

    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    /** The managers call this with each playlist they load fresh from its file. */
    static void onPlaylistLoaded(Playlist playlist) {
    }

    /** The managers call this when a playlist has been expanded. */
    static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
