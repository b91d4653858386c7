/*
 * Fallback run when metadata cannot be read: it shows the same track-info dialog as the metadata
 * path, using only the item's title and description with every other field blanked, and logs the
 * error case to analytics.
 */
package com.mivorio.dev130378.app175220;

final class Radio125054$17 implements Runnable {

    final Radio125054 radio;
    final AudioItem item;

    Radio125054$17(Radio125054 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.pendingTask = null;
        radio.pendingAudioItem = null;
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
}
