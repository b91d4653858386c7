/*
 * Removes dialog 3 and shows a long toast, duration 1 being Toast.LENGTH_LONG, saying track info
 * could not be obtained.
 */
package com.mivorio.dev130378.app175220;

import android.widget.Toast;

final class Radio52840$18 implements Runnable {
    final Radio52840 radio;

    Radio52840$18(Radio52840 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
