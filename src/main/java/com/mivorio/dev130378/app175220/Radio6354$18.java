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
            // The duration argument 1 equals Toast.LENGTH_LONG.
            Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
        }
    }
