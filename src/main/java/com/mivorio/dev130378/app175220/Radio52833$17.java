/*
 * Shows track info for one audio item from its title and description alone, with artist, album,
 * year and the Shoutcast field blanked, and logs it under an AssetFileDescriptor error label.
 */
package com.mivorio.dev130378.app175220;

final class Radio52833$17 implements Runnable {
    final Radio52833 radio;
    final AudioItem item;

    Radio52833$17(Radio52833 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        // The pending task and item are cleared before dialog 2 is shown.
        this.radio.infoLoadTask = null;
        this.radio.trackInfoItem = null;
        this.radio.trackInfoScrollY = 0;
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
