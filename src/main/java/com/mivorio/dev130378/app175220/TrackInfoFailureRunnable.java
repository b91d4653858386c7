/*
 * Closes dialog 3 on the owner and shows a long toast saying track info could not be fetched. It
 * touches widgets, so it must run on a thread with a Looper, normally the main thread.
 */
package com.mivorio.dev130378.app175220;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {

    final Radio19988 owner;

    TrackInfoFailureRunnable(Radio19988 radio19988) {
        owner = radio19988;
    }

    @Override
    public void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
