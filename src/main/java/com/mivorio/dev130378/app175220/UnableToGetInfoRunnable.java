/*
 * Runnable that removes the owner's dialog 3 and shows a long toast saying the track info could
 * not be retrieved.
 */
package com.mivorio.dev130378.app175220;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {
	final Radio52832 owner;

	UnableToGetInfoRunnable(Radio52832 owner) {
		this.owner = owner;
	}

	@Override
	@SuppressWarnings("deprecation")
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
