/*
 * Removes dialog 3 and shows a toast with duration 1 (Toast.LENGTH_LONG) saying the track info
 * could not be retrieved.
 */
package com.mivorio.dev130378.app175220;

import android.widget.Toast;

final class Radio52836$18 implements Runnable {
    final Radio52836 radio;

    Radio52836$18(Radio52836 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
