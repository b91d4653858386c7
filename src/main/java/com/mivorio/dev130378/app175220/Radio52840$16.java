/*
 * Handles metadata arriving for one audio item: clears the loader and pending item on the outer
 * Radio52840, fills its track-info fields, removes dialog 3, shows dialog 2 and logs an analytics
 * event.
 */
package com.mivorio.dev130378.app175220;

final class Radio52840$16 implements MetadataCallback {
    final AudioItem item;
    final Radio52840 radio;

    Radio52840$16(Radio52840 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        radio.removeDialog(3);
        radio.trackInfoLoader = null;
        radio.trackInfoTitle = item.title;
        // Null metadata leaves artist, album and year empty, while title and description still
        // come from the item.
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
        radio.pendingItem = null;
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
