/*
 * Closes dialog 3 on the owner and reports that track info is unavailable.
 */
package com.mivorio.dev130378.app175220;

import android.widget.Toast;

final class Radio6353$18 implements Runnable {

    Radio6353$18(Radio6353 radio) {
        owner = radio;
    }

    public final void run() {
        owner.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    final Radio6353 owner;
}
