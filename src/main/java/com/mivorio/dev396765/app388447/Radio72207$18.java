/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev396765.app388447;

import android.widget.Toast;

final class Radio72207$18 implements Runnable {
	final Radio72207 outer;
	
	Radio72207$18(final Radio72207 outer) {
		super();
		this.outer = outer;
	}
    
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer
   		, R.string.unable_to_get_track_info
   		, Toast.LENGTH_LONG)
   		.show();
	}
}
