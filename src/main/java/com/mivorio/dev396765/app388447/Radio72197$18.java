/*
 * Dismisses dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.mivorio.dev396765.app388447;

import android.widget.Toast;

final class Radio72197$18 implements Runnable {
	final Radio72197 radio;

	Radio72197$18(Radio72197 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
