/*
 * Metadata callback that fills the Radio6352 instance's track-info fields from the AudioItem and
 * its metadata, then swaps dialog 3 for dialog 2 and logs an analytics event.
 */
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
    // Clearing the task and item marks the track-info request as finished before the result is
    // shown.
    radio.trackInfoTask = null;
    radio.trackInfoItem = null;
    radio.trackInfoTitle = item.title;
    // Without metadata, artist, album and year become empty strings rather than keeping an earlier
    // track's values.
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
    radio.showingTrackInfo = true;
    // The scroll offset is reset before dialog 2 is opened, so it opens at the top with the
    // current values.
    radio.trackInfoScrollY = 0;
    radio.showDialog(2);
    Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
  }
}
