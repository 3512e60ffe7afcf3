/*
 * Runnable that removes dialog 3 from the given radio and shows a long toast saying track info
 * could not be fetched.
 */
package com.mivorio.dev396765.app388447;

import android.widget.Toast;

final class ErrorToastRunnable implements Runnable
{
  final Radio85993 radio;
  
  ErrorToastRunnable(Radio85993 radio)
  {
    this.radio = radio;
  }
  
  @Override
  public final void run()
  {
    radio.removeDialog(3);
    Toast.makeText(radio, R.string.unable_to_get_track_info,
        Toast.LENGTH_LONG).show();
  }
}
