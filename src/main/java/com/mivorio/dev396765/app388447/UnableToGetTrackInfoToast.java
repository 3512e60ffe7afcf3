/*
 * Closes dialog 3 on the radio screen and shows a toast saying the track info could not be
 * obtained.
 */
package com.mivorio.dev396765.app388447;

import android.widget.Toast;

final class UnableToGetTrackInfoToast
implements Runnable
{
    UnableToGetTrackInfoToast(final Radio75966 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }

    final Radio75966 radio;
}
