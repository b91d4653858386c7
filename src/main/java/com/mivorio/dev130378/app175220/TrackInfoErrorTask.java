package com.mivorio.dev130378.app175220;

/**
 * Fallback when track info cannot be read: shows the dialog with just the item's title and
 * description.
 */
final class TrackInfoErrorTask implements Runnable {

	final Radio124570 radio;
	final AudioItem item;

	TrackInfoErrorTask(Radio124570 r, AudioItem item) {
		radio = r;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio124570.access$5200(radio);
		Radio124570.access$5400(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoGenre = "";
		radio.trackInfoDate = "";
		radio.trackInfoDescription = item.description;
		Radio124570.access$5000(radio);
		radio.trackInfoShown = true;
		radio.showDialog(2);
		Analytics.sendEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
