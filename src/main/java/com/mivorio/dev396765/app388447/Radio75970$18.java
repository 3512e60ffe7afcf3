/*
 * Closes dialog 3 and shows a toast, with duration 1 (the long length), saying track info could
 * not be fetched.
 */
package com.mivorio.dev396765.app388447;

import android.widget.Toast;

final class Radio75970$18 implements Runnable {
	Radio75970$18(Radio75970 radio)
	{
		this.radio = radio;
	}
	
	private final Radio75970 radio;

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}
}
