/*
 * Builds an email intent addressed to one recipient and starts it from the caller's context; the
 * class only holds static helpers and cannot be instantiated.
 */
package com.mivorio.dev130378.app175220;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class IntentUtils {

	private IntentUtils() {
	}

	/** Opens the user's email app on a new message. */
	public static void sendEmail(Context context, String to, String subject, String body) {
		final Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", to, null));
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { to });
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		// Without this flag, starting an activity from a context that is not an Activity fails.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
