package com.mivorio.dev130378.app175220;

final class Radio6350$16 implements MetadataCallback {
   final Radio6350 radio;
   final AudioItem item;

   Radio6350$16(Radio6350 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackMetadata metadata) {
      // Dialog 3 is removed before dialog 2, the track info, is shown.
      this.radio.removeDialog(3);
      Radio6350.access$5200(this.radio);
      this.radio.trackInfoTitle = this.item.title;
      // A null metadata result still opens the dialog, with blank artist, album and year.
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
      Radio6350.access$5000(this.radio);
      this.radio.showingTrackInfo = true;
      Radio6350.access$5400(this.radio);
      this.radio.showDialog(2);
      Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
   }
}
