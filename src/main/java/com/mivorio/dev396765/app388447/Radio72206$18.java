/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string,
 * using the Radio72206 as its context.
 */
package com.mivorio.dev396765.app388447;

import android.widget.Toast;

final class Radio72206$18 implements Runnable {

	final Radio72206 radio;
	
	Radio72206$18(Radio72206 radio)
	{
		this.radio = radio;
	}
	
	@Override
	public final void run()
	{
    	radio.removeDialog(3);
    	Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();   		
	}
};
