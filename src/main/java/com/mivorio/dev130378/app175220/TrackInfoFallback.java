/*
 * A Runnable used when track info cannot be fetched. It clears radio's pending task and item,
 * fills the track-info fields from the item's own title and description with the other fields
 * blank, shows dialog 2 and logs an analytics event.
 */
package com.mivorio.dev130378.app175220;

final class TrackInfoFallback implements Runnable {
    final Radio52834 radio;
    final AudioItem item;

    TrackInfoFallback(Radio52834 _radio, AudioItem _item) {
        radio = _radio;
        item = _item;
    }

    @Override
    public final void run() {
        // 3: track info progress dialog, 2: track info dialog
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.pendingItem = null;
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
