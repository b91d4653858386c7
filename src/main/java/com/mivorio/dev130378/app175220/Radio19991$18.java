/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string; unlike the
 * other handlers it leaves pendingTask and pendingItem unchanged.
 */
package com.mivorio.dev130378.app175220;

import android.widget.Toast;

final class Radio19991$18
        implements Runnable {

    @Override
    final public void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    
    final Radio19991 radio;

    Radio19991$18(Radio19991 radio) {
        this.radio = radio;
    }
}
