/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be
 * retrieved.
 */
package com.mivorio.dev130378.app175220;

import android.widget.Toast;

final class Radio71077$18  implements Runnable  { 
	Radio71077$18(Radio71077 radio) {
		this.radio = radio;
	}
	
	final Radio71077 radio;

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
