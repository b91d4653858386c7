package com.mivorio.dev130378.app175220;

final class Radio71076$16 implements MetadataCallback {
	final Radio71076 radio;
	final AudioItem item;

	Radio71076$16(final Radio71076 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadata(final TrackMetadata meta) {
		// Dialog 3 is closed and dialog 2 shown only after every trackInfo field is filled, so the
		// new dialog reads complete values.
		radio.removeDialog(3);
		Radio71076.access$5200(radio);
		radio.trackInfoTitle = item.title;
		if (meta != null) {
			radio.trackInfoArtist = meta.artist;
			radio.trackInfoAlbum = meta.album;
			radio.trackInfoYear = meta.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio71076.access$5000(radio);
		radio.showingTrackInfo = true;
		Radio71076.access$5400(radio);
		radio.showDialog(2);
		Tracker.send("Radio", "Show Track Info", "MediaMetadata");
	}
}
