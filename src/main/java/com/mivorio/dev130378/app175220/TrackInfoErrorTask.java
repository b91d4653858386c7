/*
 * Closes dialog 3, clears the pending track-info task and item, fills the radio's track fields
 * from the audio item alone with blank artist, album, year and shoutcast, shows dialog 2 and logs
 * an analytics event.
 */
package com.mivorio.dev130378.app175220;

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
		radio.trackInfoTask = null;
		radio.trackInfoItem = null;
		radio.trackTitle = item.title;
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackYear = "";
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
