/*
 * Removes dialog 3 and shows a long toast saying track info is unavailable; no track-info fields
 * are changed.
 */
package com.mivorio.dev130378.app175220;

import android.widget.Toast;

final class Radio52841$18 implements Runnable {
    final Radio52841 radio;

    Radio52841$18(Radio52841 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
