/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a toast on the
 * owning Radio164200.
 */
package com.mivorio.dev396765.app388447;

import android.widget.Toast;

final class Radio164200$18 implements Runnable {
    final Radio164200 this$0;

    Radio164200$18(Radio164200 radio)
    {
        this.this$0 = radio;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
