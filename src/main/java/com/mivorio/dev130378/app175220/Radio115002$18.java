/*
 * Runnable that closes dialog 3 and shows a toast saying the track info could not be obtained.
 */
package com.mivorio.dev130378.app175220;

import android.widget.Toast;

final class Radio115002$18 implements Runnable
{

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }

    final Radio115002 radio;

    Radio115002$18(Radio115002 r)
    {
        radio = r;
    }
}
