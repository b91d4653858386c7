/*
 * Handles track metadata for an item by dismissing dialog 3, clearing the pending task and item,
 * filling the radio's track-info fields from the metadata (or with blanks when it is null),
 * resetting the scroll position, showing dialog 2 and logging the event.
 */
package com.mivorio.dev130378.app175220;

final class Radio6350$16 implements MetadataCallback {
   final Radio6350 radio;
   final AudioItem item;

   Radio6350$16(Radio6350 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onMetadata(TrackMetadata metadata) {
      this.radio.removeDialog(3);
      this.radio.trackInfoTask = null;
      this.radio.trackInfoTitle = this.item.title;
      // A null result still opens dialog 2, with only the item's title and description filled in.
      if(metadata != null) {
         this.radio.trackInfoArtist = metadata.artist;
         this.radio.trackInfoAlbum = metadata.album;
         this.radio.trackInfoYear = metadata.year;
      } else {
         Radio6350 activity = this.radio;
         this.radio.trackInfoArtist = "";
         activity.trackInfoAlbum = "";
         this.radio.trackInfoYear = "";
      }

      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.description;
      this.radio.trackInfoScrollY = 0;
      this.radio.showingTrackInfo = true;
      this.radio.pendingTrackItem = null;
      this.radio.showDialog(2);
      Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
   }
}
