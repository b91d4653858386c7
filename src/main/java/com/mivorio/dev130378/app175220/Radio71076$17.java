package com.mivorio.dev130378.app175220;

final class Radio71076$17 implements Runnable {
	final Radio71076 radio;
	final AudioItem item;

	Radio71076$17(final Radio71076 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio71076.access$5200(radio);
		Radio71076.access$5400(radio);
		// The same as the metadata path with artist, album and year left blank; only the tracker
		// label differs.
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio71076.access$5000(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		Tracker.send("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
