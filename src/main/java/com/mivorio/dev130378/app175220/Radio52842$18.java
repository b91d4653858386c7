/*
 * Closes dialog 3 and shows a long toast (duration 1 is Toast.LENGTH_LONG) saying track info could
 * not be fetched.
 */
package com.mivorio.dev130378.app175220;

import android.widget.Toast;

final class Radio52842$18
    implements Runnable
{
    final Radio52842 radio;

    Radio52842$18(Radio52842 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
