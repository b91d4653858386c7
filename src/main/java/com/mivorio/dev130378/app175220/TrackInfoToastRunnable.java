/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * obtained.
 */
package com.mivorio.dev130378.app175220;

import android.widget.Toast;

final class TrackInfoToastRunnable implements Runnable {

    private final Audio90244 activity;

    TrackInfoToastRunnable(Audio90244 audioService) {
        this.activity = audioService;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
