package com.mivorio.dev130378.app175220;

final class Radio6352$16
  implements MetadataCallback {

  final Radio6352 radio;
  final AudioItem item;

  Radio6352$16(Radio6352 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onMetadata(TrackMetadata trackMetadata) {
    radio.removeDialog(3);
    radio.removeDialogs();
    radio.trackInfoTitle = item.title;
    if (trackMetadata != null) {
      radio.trackInfoArtist = trackMetadata.artist;
      radio.trackInfoAlbum = trackMetadata.album;
      radio.trackInfoYear = trackMetadata.year;
    } else {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.updateTrackInfoViews();
    radio.showingTrackInfo = true;
    // Views are refreshed before the track info is shown and dialog 2 is opened, so it opens with
    // the current values.
    radio.showTrackInfo();
    radio.showDialog(2);
    Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
  }
}
