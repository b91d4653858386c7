/*
 * Removes dialog 3 and shows a long toast saying track info could not be obtained, without
 * touching the pending task or the track-info fields.
 */
package com.mivorio.dev130378.app175220;

import android.widget.Toast;

final class Radio52838$18 implements Runnable {
    final Radio52838 radio;
    
    Radio52838$18(Radio52838 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    
}
