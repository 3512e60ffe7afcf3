package com.mivorio.dev396765.app388447;

import android.widget.Toast;

/** Tells the user that the track info couldn't be obtained. */
final class UnableToGetInfoRunnable implements Runnable {
	
	/*
	 * Instance data:
	 */
	
	private final Radio72201 owner;
	
	/*
	 * Constructors:
	 */

	UnableToGetInfoRunnable(final Radio72201 owner) {
		this.owner = owner;
	}

	/*
	 * Public methods:
	 */

	@Override
	public final void run() {
		// Dialog 3 is closed before the failure toast, so no dialog stays on screen.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
