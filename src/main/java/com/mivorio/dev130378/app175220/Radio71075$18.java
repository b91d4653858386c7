/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched, using the
 * radio activity as the context.
 */
package com.mivorio.dev130378.app175220;

import android.widget.Toast;

final class Radio71075$18  implements Runnable {
	final Radio71075		radio;

	Radio71075$18(Radio71075 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast toast = Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	}
	
}
