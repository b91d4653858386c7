package com.mivorio.dev130378.app175220;

import android.widget.Toast;

final class Radio52840$18 implements Runnable {
    final Radio52840 this$0;

    Radio52840$18(Radio52840 radio52840) {
        this$0 = radio52840;
    }

    @Override
    public final void run() {
        // Closes dialog 3 and shows a long toast, since no track info can be shown.
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
