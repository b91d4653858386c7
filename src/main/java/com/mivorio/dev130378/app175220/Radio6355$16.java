/*
 * Fills the Radio6355 track-info fields from loaded TrackMetadata and the AudioItem, then shows
 * dialog 2 and logs an analytics event.
 */
package com.mivorio.dev130378.app175220;

final class Radio6355$16 implements MetadataCallback {
    final Radio6355 radio;

    final AudioItem item;

    Radio6355$16(Radio6355 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata meta) {
        this.radio.removeDialog(3);
        Radio6355.access$5200(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        // A null metadata result still shows the dialog, with artist, album and year set to empty
        // strings instead of keeping values from an earlier track.
        if (meta != null) {
            this.radio.trackInfoArtist = meta.artist;
            this.radio.trackInfoAlbum = meta.album;
            this.radio.trackInfoYear = meta.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio6355.access$5000(this.radio);
        this.radio.showingTrackInfo = true;
        Radio6355.access$5400(this.radio);
        this.radio.showDialog(2);
        // The MediaMetadata label separates this path from the error path in Radio6355$17.
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
