package com.mivorio.dev130378.app175220;

import android.widget.Toast;

final class Radio125054$18 implements Runnable {

    final Radio125054 this$0;

    Radio125054$18(Radio125054 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
