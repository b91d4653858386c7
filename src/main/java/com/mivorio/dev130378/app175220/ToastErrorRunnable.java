/*
 * Removes dialog 3 from the radio and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev130378.app175220;

import android.widget.Toast;

final class ToastErrorRunnable implements Runnable {
  final Radio52831 radio;
  
  ToastErrorRunnable(Radio52831 radio) {
    this.radio     = radio;
  }

  @Override
  public final void run() {
    
    radio.removeDialog(3);
    
    Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    
  }
  
}
