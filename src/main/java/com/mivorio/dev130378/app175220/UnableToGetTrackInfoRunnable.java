/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev130378.app175220;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
	private final Radio135149 radio;
	
	UnableToGetTrackInfoRunnable(Radio135149 r) {
		radio = r;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
