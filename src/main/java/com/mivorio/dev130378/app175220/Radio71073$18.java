/*
 * Closes dialog 3 and shows the unable_to_get_track_info string in a long toast.
 */
package com.mivorio.dev130378.app175220;

import android.widget.Toast;

final class Radio71073$18 implements Runnable
{
	final Radio71073 radio;
	
	Radio71073$18(Radio71073 radio)
	{
		this.radio = radio;
	}
	
	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}
}
