/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev396765.app388447;

import android.widget.Toast;

final class Radio85995$18 implements Runnable
{
    final Radio85995 radio;

    Radio85995$18(Radio85995 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
