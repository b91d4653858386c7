/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev130378.app175220;

import android.widget.Toast;

final class Radio52835$18 implements Runnable {
	
	private final Radio52835 radio;

	Radio52835$18(Radio52835 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
