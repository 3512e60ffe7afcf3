/*
 * Runnable that closes dialog 3 and shows a toast saying track info is unavailable.
 */
package com.mivorio.dev396765.app388447;

import android.widget.Toast;

final class Radio75964$18
  implements Runnable
{
  final Radio75964 radio;

  Radio75964$18(Radio75964 radio)
  {
    this.radio = radio;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    // 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
  }
}
