/*
 * Closes dialog 3 on the owning activity and shows a long toast saying track info could not be
 * fetched.
 */
package com.mivorio.dev396765.app388447;

import android.widget.Toast;

final class DismissDialogToastRunnable implements Runnable {
	final Radio75971 owner;
	DismissDialogToastRunnable(final Radio75971 owner) {
		this.owner=owner;
	}
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
