/*
 * Fallback for the error path: it resets the same track-info state as a metadata result but leaves
 * artist, album and year blank, shows dialog 2, and logs the event with an error label.
 */
package com.mivorio.dev130378.app175220;

final class Radio52841$17 implements Runnable {
    final Radio52841 radio;
    final AudioItem item;

    Radio52841$17(Radio52841 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.currentInfoTask = null;
        radio.pendingTrackItem = null;
        radio.trackInfoTitle = this.item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = this.item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
