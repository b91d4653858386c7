/*
 * Removes dialog 3 and shows a toast saying track info could not be obtained.
 */
package com.mivorio.dev130378.app175220;

import android.widget.Toast;

final class Radio124571$18 implements Runnable {
	final Radio124571 radio;

	Radio124571$18(Radio124571 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		// Duration 1 matches Toast.LENGTH_LONG.
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
	}

}
