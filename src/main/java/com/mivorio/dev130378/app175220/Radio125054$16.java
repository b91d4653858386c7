/*
 * Fills the radio screen's track-info fields when metadata for an item arrives, then removes
 * dialog 3 and shows dialog 2 with the scroll reset to the top.
 */
package com.mivorio.dev130378.app175220;

final class Radio125054$16 implements MetadataCallback {

    final Radio125054 radio;
    final AudioItem item;

    Radio125054$16(Radio125054 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        radio.removeDialog(3);
        radio.pendingTask = null;
        radio.trackInfoTitle = item.title;
        // Null metadata blanks artist, album and year, so values from an earlier track are not
        // shown; title and description always come from the item.
        if (metadata != null) {
            radio.trackInfoArtist = metadata.artist;
            radio.trackInfoAlbum = metadata.album;
            radio.trackInfoYear = metadata.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.pendingAudioItem = null;
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
