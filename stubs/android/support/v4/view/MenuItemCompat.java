// Stand-in for the support library's MenuItemCompat (r7's lacks these members):
// only the members the app calls, handing on to the framework.
package android.support.v4.view;

import android.view.MenuItem;

public class MenuItemCompat {

	public static boolean expandActionView(MenuItem item) {
		return item.expandActionView();
	}

	public static boolean collapseActionView(MenuItem item) {
		return item.collapseActionView();
	}
}
