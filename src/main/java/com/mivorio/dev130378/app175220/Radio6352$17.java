/*
 * Fallback Runnable that closes dialog 3, clears the pending request and shows dialog 2 with only
 * the item's title and description, logged as an AssetFileDescriptor error.
 */
package com.mivorio.dev130378.app175220;

final class Radio6352$17
  implements Runnable {

  final Radio6352 radio;
  final AudioItem item;

  Radio6352$17(Radio6352 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run() {
    radio.removeDialog(3);
    radio.trackInfoTask = null;
    radio.trackInfoItem = null;
    // The scroll offset is reset so dialog 2 opens at the top.
    radio.trackInfoScrollY = 0;
    radio.trackInfoTitle = item.title;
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
