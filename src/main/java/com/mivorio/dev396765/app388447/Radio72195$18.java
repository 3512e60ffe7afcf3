/*
 * Runnable that closes progress dialog 3 and shows a long toast saying track info could not be
 * obtained; it opens no dialog.
 */
package com.mivorio.dev396765.app388447;

import android.widget.Toast;

final class Radio72195$18
        implements Runnable {
    final Radio72195 outer;

    Radio72195$18(Radio72195 radio) {
        this.outer = radio;
    }

    @Override
    public final void run()
    {
        // Remove the progress dialog being shown
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
