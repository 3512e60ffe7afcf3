/*
 * Runnable that closes dialog 3 and tells the user the track info could not be obtained.
 */
package com.mivorio.dev396765.app388447;

import android.widget.Toast;

final class Radio82906$18 implements Runnable {

	Radio82906$18(Radio82906 radio82906)
	{
		super();
		this0 = radio82906;
	}

	@Override
	public final void run()
	{
		this0.removeDialog(3);
        // The duration 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(this0, R.string.unable_to_get_track_info, 1).show();
	}

	final Radio82906 this0;
}
