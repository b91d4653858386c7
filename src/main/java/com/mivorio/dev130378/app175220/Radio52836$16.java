/*
 * Fills the Radio52836 track info fields when metadata for one audio item arrives, then shows the
 * track info dialog and records a tracker event. The item supplies the title and description.
 * Artist, album and year come from the metadata, or become empty strings when it is null, and the
 * Shoutcast field is cleared.
 */
package com.mivorio.dev130378.app175220;

final class Radio52836$16 implements MetadataListener {
    final Radio52836 radio;
    final AudioItem item;

    Radio52836$16(Radio52836 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackMetadata) {
        // Dialog 3 is removed and the fields reset before they are refilled.
        this.radio.removeDialog(3);
        this.radio.resetTrackInfo();
        this.radio.trackInfoTitle = this.item.title;
        if (trackMetadata != null) {
            this.radio.trackInfoArtist = trackMetadata.artist;
            this.radio.trackInfoAlbum = trackMetadata.album;
            this.radio.trackInfoYear = trackMetadata.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        // updateTrackInfoFields and refreshTrackInfoDialog run before showDialog(2), so the dialog
        // opens with the values just set.
        this.radio.updateTrackInfoFields();
        this.radio.showingTrackInfo = true;
        this.radio.refreshTrackInfoDialog();
        this.radio.showDialog(2);
        Tracker.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
