/*
 * Runnable that ends a pending track-info lookup when no metadata is available: it drops dialog 3,
 * clears the pending task and item, and shows dialog 2 with the item's title and description and
 * blank artist, album, year and Shoutcast fields.
 */
package com.mivorio.dev130378.app175220;

final class Radio52835$17 implements Runnable {
	
	private final Radio52835 radio;

	private final AudioItem item;

	Radio52835$17(Radio52835 radio, AudioItem audioItem) {
		this.radio = radio;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.pendingTrackInfoItem = null;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
