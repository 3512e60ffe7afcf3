/*
 * Removes dialog 3 from the activity and shows the unable_to_get_track_info string as a toast; the
 * duration argument 1 equals Toast.LENGTH_LONG.
 */
package com.mivorio.dev396765.app388447;

import android.widget.Toast;

final class Radio72198$18 implements Runnable
{
  Radio72198$18(Radio72198 activity)
  {
    this.activity = activity;
  }

  final Radio72198 activity;

  @Override
  public final void run()
  {
	activity.removeDialog(3);
	Toast
	  .makeText(
		activity,
		R.string.unable_to_get_track_info,
		1)
	  .show();
  }
}
