/*
 * When media metadata for an item arrives, closes dialog 3, clears the pending track-info request
 * and fills the owner's track-info fields from the item and the metadata, using empty strings when
 * metadata is null, then resets the scroll, shows dialog 2 and logs an analytics event.
 */
package com.mivorio.dev130378.app175220;

final class Radio6357$16 implements MetadataCallback {

   final Radio6357 owner;
   final AudioItem item;

   Radio6357$16(Radio6357 radio, AudioItem item) {
      owner = radio;
      this.item = item;
   }

   @Override
   public final void onMetadata(TrackMetadata metadata) {
      owner.removeDialog(3);
      owner.trackInfoTask = null;
      owner.pendingItem = null;
      owner.trackInfoTitle = item.title;
      if (metadata != null) {
         owner.trackInfoArtist = metadata.artist;
         owner.trackInfoAlbum = metadata.album;
         owner.trackInfoYear = metadata.year;
      }
      else {
         owner.trackInfoArtist = "";
         owner.trackInfoAlbum = "";
         owner.trackInfoYear = "";
      }
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      owner.showingTrackInfo = true;
      owner.trackInfoScrollY = 0;
      owner.showDialog(2);
      Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
   }

}
