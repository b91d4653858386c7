/*
 * Closes the radio's dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.mivorio.dev130378.app175220;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable
{
	
	final Radio19990 radio;
	
	UnableToGetTrackInfoRunnable(Radio19990 radio)
	{
		this.radio = radio;
	}

	
	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(
				radio,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

}
