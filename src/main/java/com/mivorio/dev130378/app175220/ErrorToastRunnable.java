package com.mivorio.dev130378.app175220;

import android.widget.Toast;

final class ErrorToastRunnable implements Runnable {
	final Radio71078 radio;

	ErrorToastRunnable(Radio71078 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		// Dialog 3 is closed first so the toast is not hidden behind it.
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
