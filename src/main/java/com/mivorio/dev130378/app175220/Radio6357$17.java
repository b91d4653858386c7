package com.mivorio.dev130378.app175220;

final class Radio6357$17 implements Runnable {

   final Radio6357 owner;
   final AudioItem item;

   Radio6357$17(Radio6357 radio6357, AudioItem audioItem) {
      owner = radio6357;
      item = audioItem;
   }

   @Override
   public final void run() {
      // Fallback used when the metadata cannot be read: shows dialog 2 with just the item's title
      // and description.
      owner.removeDialog(3);
      owner.cancelTimedDialogDismiss();
      // The dismiss timer is restarted here before the dialog opens, unlike the metadata path
      // which schedules it after filling the fields.
      owner.scheduleTimedDialogDismiss();
      owner.trackInfoTitle = item.title;
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      owner.setItemTrackUri();
      owner.showingTrackInfo = true;
      owner.showDialog(2);
      Tracker.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
   }

}
