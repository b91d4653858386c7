/*
 * Runnable that shows the track-info dialog for an AudioItem with only its title and description,
 * clearing the artist, album, year and shoutcast fields.
 */
package com.mivorio.dev130378.app175220;

final class Radio6355$17 implements Runnable {
    final Radio6355 radio;

    final AudioItem item;

    Radio6355$17(Radio6355 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Radio6355.access$5200(this.radio);
        // Unlike Radio6355$16, access$5400 runs here before the fields are filled and before
        // showingTrackInfo is set.
        Radio6355.access$5400(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio6355.access$5000(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
