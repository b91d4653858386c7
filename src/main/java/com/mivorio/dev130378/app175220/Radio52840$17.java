/*
 * Used when track metadata cannot be read: clears the loader and pending item, shows dialog 2 with
 * only the item's title and description and every other track-info field blank, and logs this
 * error case to analytics.
 */
package com.mivorio.dev130378.app175220;

final class Radio52840$17 implements Runnable
{
    final AudioItem item;
    final Radio52840 radio;
    Radio52840$17(Radio52840 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.trackInfoLoader = null;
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
}
