package com.mivorio.dev130378.app175220;

import android.widget.Toast;

final class Radio6356$18
    implements Runnable
{

	final Radio6356 radio;

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // The value 1 is Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }

    Radio6356$18(Radio6356 radio)
    {
    	this.radio = radio;
    }
}
