package com.mivorio.dev130378.app175220;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/** Plain message boxes. */
public final class Alerts {

	private Alerts() {
	}

	/**
	 * Shows a message with an OK button.
	 *
	 * @param title may be null for none
	 * @param onOk runs when OK is tapped; may be null
	 */
	public static void Alert(Context context, int iconResId, String title, String message,
			DialogInterface.OnClickListener onOk) {
		// The icon and OK button are always set; the title is optional.
		final AlertDialog.Builder builder = new AlertDialog.Builder(context)
				.setIcon(iconResId)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onOk);
		// Without setTitle the dialog has no title area at all.
		if (title != null) {
			builder.setTitle(title);
		}
		builder.show();
	}
}
