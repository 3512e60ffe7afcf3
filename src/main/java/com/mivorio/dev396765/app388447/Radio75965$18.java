/*
 * Runnable that removes dialog 3 and shows the unable-to-get-track-info message as a toast;
 * duration 1 is Toast.LENGTH_LONG.
 */
package com.mivorio.dev396765.app388447;

import android.widget.Toast;

final class Radio75965$18 implements Runnable
{
    final Radio75965 this$0;
    
    Radio75965$18(Radio75965 radio75965)
    {
        this$0 = radio75965;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
