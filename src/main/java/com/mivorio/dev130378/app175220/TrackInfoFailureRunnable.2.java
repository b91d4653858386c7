/*
 * Handles a failed track-info lookup by dismissing dialog 3 and showing a long toast with the
 * unable-to-get-track-info message.
 */
package com.mivorio.dev130378.app175220;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {
	final Radio19989 radio;
	TrackInfoFailureRunnable(final Radio19989 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();						
	}
}
