/*
 * A Runnable that closes dialog 3 on radio and shows a long toast saying track info could not be
 * loaded.
 */
package com.mivorio.dev130378.app175220;

import android.widget.Toast;

final class TrackInfoFailureToast implements Runnable {
	final Radio52834 radio;

	TrackInfoFailureToast(Radio52834 _radio) {
		radio = _radio;
	}

	@Override
	public final void run() {
		// track info progress dialog
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
