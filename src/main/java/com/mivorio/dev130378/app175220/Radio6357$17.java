package com.mivorio.dev130378.app175220;

final class Radio6357$17 implements Runnable {

   final Radio6357 owner;
   final AudioItem item;

   Radio6357$17(Radio6357 radio, AudioItem item) {
      owner = radio;
      this.item = item;
   }

   @Override
   public final void run() {
      // Fallback used when the metadata cannot be read: shows dialog 2 with just the item's title
      // and description.
      owner.removeDialog(3);
      owner.trackInfoTask = null;
      owner.pendingItem = null;
      // The scroll position is reset here before the fields are filled, unlike the metadata path
      // which resets it after filling them.
      owner.trackInfoScrollY = 0;
      owner.trackInfoTitle = item.title;
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      owner.showingTrackInfo = true;
      owner.showDialog(2);
      Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
   }

}
