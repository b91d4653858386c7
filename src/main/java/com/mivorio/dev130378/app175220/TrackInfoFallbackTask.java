/*
 * Shows the track-info dialog for one item using only the item's own title and description, after
 * closing dialog 3. It clears the running task, pending item, artist, album, year and shoutcast
 * fields.
 */
package com.mivorio.dev130378.app175220;

final class TrackInfoFallbackTask implements Runnable {
	final Radio71078 radio;
	final AudioItem item;

	TrackInfoFallbackTask(Radio71078 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		this.radio.runningTask = null;
		this.radio.pendingItem = null;
		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		// Starts the dialog's stored scroll offset from zero for this item.
		this.radio.trackInfoScrollY = 0;
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
		// The label marks this as the AssetFileDescriptor error path in analytics.
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
