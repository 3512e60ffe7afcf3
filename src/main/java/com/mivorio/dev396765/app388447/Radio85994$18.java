/*
 * Removes dialog 3 and shows a toast that track info is unavailable, leaving every track-info
 * field untouched.
 */
package com.mivorio.dev396765.app388447;

import android.widget.Toast;

final class Radio85994$18
implements Runnable
{
    final Radio85994 radio;

    Radio85994$18(Radio85994 radio)
    {
        this.radio = radio;
    }

    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
