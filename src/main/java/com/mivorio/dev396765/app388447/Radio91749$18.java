/*
 * Runnable that closes the activity's dialog 3 and shows a long toast saying track info is
 * unavailable.
 */
package com.mivorio.dev396765.app388447;

import android.widget.Toast;

final class Radio91749$18 implements Runnable {
	final Radio91749 radio;

	@Override
	public final void run () {
		radio.removeDialog (3);
		Toast.makeText (radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show ();
	}

	Radio91749$18(Radio91749 radio) {
		super();
		this.radio = radio;
	}
}
