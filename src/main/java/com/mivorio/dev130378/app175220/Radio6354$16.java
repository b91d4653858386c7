/*
 * Fills the radio's track-info fields from media metadata for one audio item, then shows dialog 2
 * and logs an analytics event.
 */
package com.mivorio.dev130378.app175220;

final class  Radio6354$16 implements MetadataCallback{

        
        final Radio6354 radio;
        final AudioItem item;

        Radio6354$16(Radio6354 radio,AudioItem item)
        {
            this.radio = radio;
            this.item = item;
        }

        // Event handlers
        // METADATA
        @Override
        public final void  onMetadata(TrackMetadata metadata)
        {
            // Drops dialog 3 and clears the pending task and item, since this callback ends that
            // lookup.
            radio.removeDialog(3);
            radio.pendingTask = null;
            radio.pendingItem = null;
                radio.trackInfoTitle = item.title;
            // Null metadata still shows the dialog, with artist, album and year set to empty
            // strings instead of keeping values from a previous track.
            if(metadata != null)
            {
                radio.trackInfoArtist = metadata.artist;
                radio.trackInfoAlbum = metadata.album;
                radio.trackInfoYear = metadata.year;
            } else
            {
                radio.trackInfoArtist = "";
                radio.trackInfoAlbum = "";
                radio.trackInfoYear = "";
            }
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            radio.showingTrackInfo = true;
            radio.trackInfoScrollY = 0;
            radio.showDialog(2);
            Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
        }

     
    }
