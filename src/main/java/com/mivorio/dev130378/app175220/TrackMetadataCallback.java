package com.mivorio.dev130378.app175220;

/**
 * Handles a metadata result by closing dialog 3, clearing the pending task and item, and filling
 * the radio's track fields from the item plus the metadata artist, album and year, with shoutcast
 * left blank. It then resets the scroll, shows dialog 2 and logs an analytics event.
 */
final class TrackMetadataCallback implements MetadataCallback {

	final Radio124570 radio;
	final AudioItem item;

	TrackMetadataCallback(Radio124570 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata trackInfo) {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.trackTitle = item.title;
		// Null metadata still shows the dialog, with artist, album and year blank.
		if (trackInfo != null) {
			radio.trackArtist = trackInfo.artist;
			radio.trackAlbum = trackInfo.album;
			radio.trackYear = trackInfo.year;
		} else {
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackYear = "";
		}
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.trackInfoItem = null;
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
