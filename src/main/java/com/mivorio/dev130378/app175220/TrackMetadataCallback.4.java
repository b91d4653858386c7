/*
 * A metadata callback that closes dialog 3, rebuilds radio's track-info fields from the item and
 * the received metadata, refreshes the views and opens dialog 2, then logs an analytics event.
 */
package com.mivorio.dev130378.app175220;

final class TrackMetadataCallback implements MetadataCallback {
    final Radio52834 radio;
    final AudioItem item;

    TrackMetadataCallback(Radio52834 _radio, AudioItem _item) {
        radio = _radio;
        item = _item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        // 3: track info progress dialog, 2: track info dialog
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.trackInfoTitle = item.title;
        // A null metadata leaves artist, album and year blank rather than keeping values from an
        // earlier track.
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
        // Runs after every field is set so the views show this track's values.
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.resetTrackInfoState();
        radio.showDialog(2);

        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
