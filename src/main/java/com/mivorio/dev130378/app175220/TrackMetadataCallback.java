package com.mivorio.dev130378.app175220;

/**
 * Fills the radio's track info fields from received metadata and shows the track info dialog.
 */
final class TrackMetadataCallback implements MetadataCallback {

	final Radio124570 radio;
	final AudioItem item;

	TrackMetadataCallback(Radio124570 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadataReceived(TrackMetadata trackInfo) {
		radio.removeDialog(3);
		Radio124570.access$5200(radio);
		radio.trackInfoTitle = item.title;
		// Null metadata still shows the dialog, with artist, album and genre blank.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoGenre = trackInfo.genre;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoGenre = "";
		}
		radio.trackInfoDate = "";
		radio.trackInfoDescription = item.description;
		Radio124570.access$5000(radio);
		radio.trackInfoShown = true;
		Radio124570.access$5400(radio);
		radio.showDialog(2);
		Analytics.sendEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
