/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev130378.app175220;

import android.widget.Toast;

final class Radio6357$18 implements Runnable {
    final Radio6357 owner;

    Radio6357$18(Radio6357 radio) {
        owner = radio;
    }
    
    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
