package com.mivorio.dev396765.app388447;

import android.widget.Toast;

/**
 * Closes dialog 3 on the given Radio164202 and shows a long toast with the
 * unable_to_get_track_info string.
 */
final class TrackInfoToastRunnable implements Runnable {
    final Radio164202 radio;

    TrackInfoToastRunnable(Radio164202 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
