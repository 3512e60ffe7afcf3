/*
 * Dismisses dialog 3 and shows a long toast with the unable_to_get_track_info message in place of
 * track info.
 */
package com.mivorio.dev396765.app388447;

import android.widget.Toast;

final class Radio91748$18 implements Runnable {

	Radio91748$18(Radio91748 root) {
		this$0 = root;
	}

	@Override
	public final void run() {

		this$0.removeDialog(3);

		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

		return;
	}

	final Radio91748 this$0;
}
