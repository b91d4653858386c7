/*
 * Handles metadata for one AudioItem by closing dialog 3, clearing the pending task and item,
 * filling the radio's track-info fields and showing dialog 2. Title and description come from the
 * item, while artist, album and year come from the metadata, or are blank when it is null.
 * Shoutcast text and scroll position are reset, so no earlier values remain.
 */
package com.mivorio.dev130378.app175220;

final class Radio19991$16
        implements MetadataCallback {

    @Override
    final public void onMetadata(TrackMetadata metadata) {
        radio.removeDialog(3);
        radio.pendingTask = null;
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
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.pendingItem = null;
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
    
    final AudioItem item;
    final Radio19991 radio;

    Radio19991$16(Radio19991 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
}
