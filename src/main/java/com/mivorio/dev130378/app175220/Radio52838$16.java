/*
 * Fills the track-info fields of Radio52838 from the media metadata of one item and opens dialog
 * 2, after removing dialog 3 and clearing the pending task and item.
 */
package com.mivorio.dev130378.app175220;

final class Radio52838$16 implements MetadataCallback {
    final Radio52838 radio;
    final AudioItem item;
    
    Radio52838$16(Radio52838 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        radio.removeDialog(3);
        radio.pendingTask = null;
        radio.pendingItem = null;
        radio.trackInfoTitle = item.title;
        if (metadata != null) {
            radio.trackInfoArtist = metadata.artist;
            radio.trackInfoAlbum = metadata.album;
            radio.trackInfoYear = metadata.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The shoutcast field is always blanked on this path, whether or not metadata arrived.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // The dialog opens scrolled to the top before showingTrackInfo is set and it is shown.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
    
}
