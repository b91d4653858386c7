/*
 * Runnable that removes dialog 3 and shows a toast saying the track info could not be fetched.
 */
package com.mivorio.dev130378.app175220;

import android.widget.Toast;

final class Radio6355$18 implements Runnable {
    final Radio6355 radio;

    Radio6355$18(Radio6355 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
