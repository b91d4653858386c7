/*
 * Removes dialog 3 and shows a long toast that track info could not be obtained, using the radio
 * as context.
 */
package com.mivorio.dev130378.app175220;

import android.widget.Toast;

final class Radio19992$18 implements Runnable {
	
	final Radio19992 radio;
	
	Radio19992$18(Radio19992 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	
}
