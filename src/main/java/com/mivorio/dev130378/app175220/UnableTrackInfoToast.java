/*
 * Closes dialog 3 and shows a long toast with the unable-to-get-track-info message on the radio.
 */
package com.mivorio.dev130378.app175220;

import android.widget.Toast;

final class UnableTrackInfoToast implements Runnable {

	final Radio124570 radio;

	UnableTrackInfoToast(Radio124570 r) {
		radio = r;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
