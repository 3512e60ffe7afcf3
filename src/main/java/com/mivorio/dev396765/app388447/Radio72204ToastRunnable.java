/*
 * Dismisses dialog 3 on the Radio72204 screen and shows a long toast saying the track info could
 * not be obtained.
 */
package com.mivorio.dev396765.app388447;

import android.widget.Toast;

final class Radio72204ToastRunnable implements Runnable {
  private final Radio72204 radio;

  Radio72204ToastRunnable(Radio72204 r) {
    radio = r;
  } // End Radio72204ToastRunnable constructor

  @Override
  public final void run() {
    radio.removeDialog(3);
    Toast.makeText(radio,R.string.unable_to_get_track_info,Toast.LENGTH_LONG).show();
  } // End run
} // End Radio72204ToastRunnable
