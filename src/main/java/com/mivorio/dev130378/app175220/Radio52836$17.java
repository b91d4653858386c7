/*
 * Fallback that shows the track info dialog for one audio item with only its title and
 * description, clears the artist, album, year and Shoutcast fields, and records a tracker event
 * naming the AssetFileDescriptor error.
 */
package com.mivorio.dev130378.app175220;

final class Radio52836$17 implements Runnable {
    final Radio52836 radio;
    final AudioItem item;

    Radio52836$17(Radio52836 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.resetTrackInfo();
        // Here refreshTrackInfoDialog runs before the fields are filled; updateTrackInfoFields
        // then applies the new values before showDialog(2).
        this.radio.refreshTrackInfoDialog();
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.updateTrackInfoFields();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
        Tracker.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
