package com.mivorio.dev130378.app175220;

import android.widget.Toast;

/**
 * A runnable.
 */
final class Radio52839$18 implements Runnable {
	/**
	 * The outer class.
	 */
	final Radio52839 radio;

	Radio52839$18(final Radio52839 radio) {
		super();
		this.radio = radio;
	}

	@Override
    public final void run() {
		// 3 is the please-wait dialog
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
