/*
 * Runnable that removes dialog 3 and shows a toast saying track info is unavailable.
 */
package com.mivorio.dev130378.app175220;

import android.widget.Toast;

final class Radio71074$18
	implements Runnable
{
	final com.mivorio.dev130378.app175220.Radio71074 radio;

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		// Duration 1 equals Toast.LENGTH_LONG.
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}

	Radio71074$18(com.mivorio.dev130378.app175220.Radio71074 radio1)
	{
		radio = radio1;
	}
}
