/*
 * Shows track info built from the item alone: it removes dialog 3, clears the track fields, sets
 * the title and description, and leaves every other field empty. It then shows dialog 2 and sends
 * a tracking event labelled as an asset-descriptor error.
 */
package com.mivorio.dev130378.app175220;

final class Radio124571$17 implements Runnable {
	final Radio124571 radio;
	final AudioItem item;

	Radio124571$17(Radio124571 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		Radio124571.clearTrackInfo(this.radio);
		// Unlike Radio124571$16, the panel is refreshed here before the fields are filled and
		// before showingTrackInfo is set.
		Radio124571.refreshTrackInfoPanel(this.radio);
		this.radio.trackTitle = this.item.title;
		this.radio.trackArtist = "";
		this.radio.trackAlbum = "";
		this.radio.trackYear = "";
		this.radio.trackShoutcast = "";
		this.radio.trackDescription = this.item.description;
		Radio124571.updateTrackViews(this.radio);
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
		Tracker.send("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

}
