// Stand-in for the support library's ViewCompat (r7's lacks this member):
// only the member the app calls, handing on to the framework.
package android.support.v4.view;

import android.view.View;

public class ViewCompat {

	public static void postInvalidateOnAnimation(View view) {
		view.postInvalidateOnAnimation();
	}
}
