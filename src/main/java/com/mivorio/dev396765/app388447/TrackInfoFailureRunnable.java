/*
 * Removes the progress dialog (id 3) from the activity and shows a long toast saying track info
 * could not be fetched.
 */
package com.mivorio.dev396765.app388447;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {
    private final Radio72205 activity;

    TrackInfoFailureRunnable(Radio72205 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3/*Dialog.PROGRESS*/);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
