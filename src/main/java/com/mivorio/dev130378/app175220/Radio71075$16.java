/*
 * Metadata callback for one AudioItem that closes dialog 3, fills Radio71075's track-info fields
 * from the item and the metadata, then opens dialog 2 and logs an analytics event.
 */
package com.mivorio.dev130378.app175220;

final class Radio71075$16 implements MetadataCallback {
	final Radio71075	radio;
	final AudioItem			item;

	Radio71075$16(Radio71075 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		radio.removeDialog(3);
		radio.currentTask = null;
		
		radio.trackInfoTitle = item.title;
		// Null metadata blanks artist, album and year, so values left from an earlier item are not
		// shown.
		if (metadata != null) {
			radio.trackInfoArtist = metadata.artist;
			radio.trackInfoAlbum = metadata.album;
			radio.trackInfoYear = metadata.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// This path never supplies a shoutcast value.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		// Clearing the pending item and task marks the request as finished before the dialog
		// opens.
		radio.pendingItem = null;
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
	
}
