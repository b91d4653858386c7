/*
 * Runnable that removes dialog 3 and shows a long toast that track info could not be got, leaving
 * the pending task and item set.
 */
package com.mivorio.dev130378.app175220;

import android.widget.Toast;

final class  Radio6354$18  implements Runnable{

        
        final Radio6354 radio;

        Radio6354$18(Radio6354 radio)
        {
            this.radio = radio;
        }

        @Override
        public final void  run()
        {
            radio.removeDialog(3);
            Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
