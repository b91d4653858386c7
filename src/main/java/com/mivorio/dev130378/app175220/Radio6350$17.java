package com.mivorio.dev130378.app175220;

/**
 * Shows track info for an item without metadata: it dismisses dialog 3, clears the pending task,
 * blanks artist, album, year and the other fields, keeps the item's title and description, shows
 * dialog 2 and logs an error event.
 */
final class Radio6350$17 implements Runnable {
   final Radio6350 radio;
   final AudioItem item;

   Radio6350$17(Radio6350 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.radio.removeDialog(3);
      this.radio.trackInfoTask = null;
      this.radio.pendingTrackItem = null;
      this.radio.trackInfoTitle = this.item.title;
      Radio6350 activity = this.radio;
      this.radio.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.description;
      this.radio.trackInfoScrollY = 0;
      this.radio.showingTrackInfo = true;
      this.radio.showDialog(2);
      Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
   }
}
