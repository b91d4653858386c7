/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be
 * obtained.
 */
package com.mivorio.dev130378.app175220;

import android.widget.Toast;

final class Radio100935$18 implements Runnable
{

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio100935 radio;

    Radio100935$18(Radio100935 radio)
    {
        this.radio = radio;
    }
}
