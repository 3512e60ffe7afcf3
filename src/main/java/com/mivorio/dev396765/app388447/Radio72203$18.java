/*
 * Removes dialog 3 and shows a toast that track info is unavailable; the duration 1 is
 * Toast.LENGTH_LONG.
 */
package com.mivorio.dev396765.app388447;

import android.widget.Toast;

final class Radio72203$18
    implements Runnable
{

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    final Radio72203 owner;

    Radio72203$18(Radio72203 owner1)
    {
        owner = owner1;
    }
}
