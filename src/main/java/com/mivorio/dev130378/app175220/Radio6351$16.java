/*
 * Handles the metadata result for one AudioItem. It closes dialog 3, clears the pending info task
 * and item, and fills the activity's info fields from the item and the metadata, using empty
 * strings when the metadata is null. It then resets the scroll, shows dialog 2 and records an
 * analytics event.
 */
package com.mivorio.dev130378.app175220;

final class Radio6351$16 implements MetadataCallback {	// anonymous class implements interface MetadataCallback
	final Radio6351 radio;
	final AudioItem item;

	Radio6351$16(Radio6351 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	@Override
	public final void onMetadata(TrackMetadata metadata) {
		radio.removeDialog(3);
		radio.infoTask = null;
		radio.infoItem = null;
		radio.infoTitle = item.title;
		if (metadata != null) {
			radio.infoArtist = metadata.artist;
			radio.infoAlbum = metadata.album;
			radio.infoYear = metadata.year;
		} else {
			radio.infoArtist = radio.infoAlbum = radio.infoYear = "";
		}
		radio.infoShoutcast = "";
		radio.infoDescription = item.description;
		radio.showingTrackInfo = true;
		radio.infoScrollY = 0;
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}	// anonymous interface MetadataCallback
