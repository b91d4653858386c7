/*
 * Relays stream-info download callbacks for one audio item to the radio object it was built with.
 */
package com.mivorio.dev130378.app175220;

final class  Radio6354$15 implements StreamInfoTask.DownloadListener{

        
        final Radio6354 radio;
        final AudioItem item;

        Radio6354$15(Radio6354 radio,AudioItem item)
        {
            this.radio = radio;
            this.item = item;
        }

        // Event handlers
        // METADATA
        @Override
        public final void  onTrackInfo(TrackInfo ob)
        {
            radio.showTrackInfo(item, ob);
        }
        @Override
        public final void  onError(String s, int i)
        {
            // Only codes -3 and -1 overwrite lastBadHtml with the message; any other code is
            // dropped silently.
            if(i  == -3 || i  == -1)
                radio.lastBadHtml = s;
        }
    }
