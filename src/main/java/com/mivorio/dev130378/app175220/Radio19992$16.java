/*
 * Fills the radio's track-info fields from the captured AudioItem and the loaded metadata, then
 * removes dialog 3, shows dialog 2 and logs an analytics event.
 */
package com.mivorio.dev130378.app175220;

final class Radio19992$16 implements MetadataCallback {

	final Radio19992 radio;
	final AudioItem item;

	Radio19992$16(Radio19992 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		radio.removeDialog(3);
		radio.clearTrackInfoState();

		// title always from audio item
		radio.trackInfoTitle = item.title;

		if (metadata != null) {
			radio.trackInfoArtist = metadata.artist;
			radio.trackInfoAlbum = metadata.album;
			radio.trackInfoYear = metadata.year;
		} else {
			// Null metadata leaves artist, album and year as empty strings rather than null.
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfoDisplay();

		// show track info
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);

		// analytics
		Analytics.sendEvent("Radio", "Show Track Info", "MediaMetadata");

	}

}
