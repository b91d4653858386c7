/*
 * Runnable that shows track info for one item using only its title and description, logged as an
 * AssetFileDescriptor error.
 */
package com.mivorio.dev130378.app175220;

final class  Radio6354$17  implements Runnable{

        
        final Radio6354 radio;
        final AudioItem item;

		Radio6354$17(Radio6354 radio, AudioItem item)
        {
            this.radio = radio;
			this.item = item;
        }

        @Override
        public final void  run()
        {
            radio.removeDialog(3);
            radio.pendingTask = null;
            radio.pendingItem = null;
            radio.trackInfoScrollY = 0;
         
         radio.trackInfoTitle = item.title;
            // Artist, album, year and shoutcast are blanked so values from an earlier track do not
            // appear in the dialog.
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            radio.showingTrackInfo = true;
            radio.showDialog(2);
            Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
        }
    }
