/*
 * Shows track info built from the item alone: it closes dialog 3, clears the pending task and
 * item, and takes title and description from the item. It blanks artist, album, year and
 * Shoutcast, resets the scroll position, shows dialog 2 and logs the AssetFileDescriptor error
 * label.
 */
package com.mivorio.dev130378.app175220;

final class Radio19991$17
        implements Runnable {

    @Override
    final public void run() {
        radio.removeDialog(3);
        radio.pendingTask = null;
        radio.pendingItem = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
    
    final AudioItem item;
    final Radio19991 radio;

    Radio19991$17(Radio19991 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
}
