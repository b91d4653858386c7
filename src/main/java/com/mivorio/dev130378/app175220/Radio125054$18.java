/*
 * Removes dialog 3 and shows a long toast saying track info could not be obtained, using the radio
 * as Context.
 */
package com.mivorio.dev130378.app175220;

import android.widget.Toast;

final class Radio125054$18 implements Runnable {

    final Radio125054 radio;

    Radio125054$18(Radio125054 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
