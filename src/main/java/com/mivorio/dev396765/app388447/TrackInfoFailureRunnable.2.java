package com.mivorio.dev396765.app388447;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast when track info cannot be obtained.
 */
final class TrackInfoFailureRunnable implements Runnable {
    final Radio91747 radio;

    TrackInfoFailureRunnable(Radio91747 r) {
        this.radio = r;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        // The value 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
