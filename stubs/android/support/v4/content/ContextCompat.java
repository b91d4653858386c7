// Stand-in for the support library's ContextCompat (not in the served support-v4 r7):
// only the members the app calls, handing on to the framework.
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;

public class ContextCompat {

	public static int checkSelfPermission(Context context, String permission) {
		return context.checkSelfPermission(permission);
	}

	public static void startForegroundService(Context context, Intent intent) {
		// No startService fallback, unlike library.
		context.startForegroundService(intent);
	}
}
