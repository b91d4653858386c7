package com.mivorio.dev130378.app175220;

import android.widget.Toast;

final class Radio6351$18 implements Runnable {	// anonymous class implements interface Runnable
	final Radio6351 radio;

	Radio6351$18(Radio6351 radio) {
		this.radio = radio;
	}
	@Override
	public final void run() {
		// Dialog 3 is removed before the toast so it does not stay on screen after the failure.
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}	// run()
}	// anonymous Runnable
