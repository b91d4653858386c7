/*
 * Dismisses the busy dialog and shows a toast saying track info couldn't be fetched.
 */
package com.mivorio.dev130378.app175220;

import android.widget.Toast;

final class Radio83852$18 implements Runnable {
    @Override
    public final void run() {
        // Dismiss the busy dialog
        outer.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    Radio83852$18(final Radio83852 parentActivity) {
        outer = parentActivity;
    }

    private final Radio83852 outer;

}
