package com.mivorio.dev130378.app175220;

final class Radio6351$17 implements Runnable {	// anonymous class implements interface Runnable
	final Radio6351 radio;
	final AudioItem item;

	Radio6351$17(Radio6351 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.infoTask = null;
		radio.infoItem = null;
		// The scroll offset is reset before the fields are filled, while Radio6351$16 resets it
		// after filling them.
		radio.infoScrollY = 0;
		radio.infoTitle = item.title;
		radio.infoArtist = "";
		radio.infoAlbum = "";
		radio.infoYear = "";
		radio.infoShoutcast = "";
		radio.infoDescription = item.description;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		// This fallback shows only the item's own title and description.
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}	// run()
}	// anonymous Runnable
