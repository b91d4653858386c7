/*
 * Shows dialog 2 for one item with only its title and description, after removing dialog 3 and
 * clearing the pending task and item. Artist, album, year and shoutcast are blanked, and the event
 * is logged under an AssetFileDescriptor error label.
 */
package com.mivorio.dev130378.app175220;

final class Radio52838$17 implements Runnable {
    final Radio52838 radio;
    final AudioItem item;
    
    Radio52838$17(Radio52838 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.pendingTask = null;
        radio.pendingItem = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // Reset before showingTrackInfo is set, as on the metadata path, so the dialog opens at
        // the top.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
    
}
