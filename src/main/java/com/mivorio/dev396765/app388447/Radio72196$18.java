/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev396765.app388447;

import android.widget.Toast;

final class Radio72196$18 implements Runnable {
		final Radio72196 radio;

		Radio72196$18(final Radio72196 radio) {
			this.radio = radio;
		}

		@Override
		public final void run() {
			radio.removeDialog(3);
			Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
