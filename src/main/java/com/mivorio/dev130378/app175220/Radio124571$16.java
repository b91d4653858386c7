/*
 * When metadata arrives, removes dialog 3, resets the track fields and fills them in. Title and
 * description come from the item; artist, album and year come from the metadata, or are empty
 * strings when it is null. It then updates the views, shows dialog 2 and sends a tracking event.
 */
package com.mivorio.dev130378.app175220;

final class Radio124571$16 implements MetadataListener {
	final Radio124571 radio;
	final AudioItem item;

	Radio124571$16(Radio124571 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		radio.removeDialog(3);
		Radio124571.clearTrackInfo(radio);
		radio.trackTitle = this.item.title;
		if (metadata != null) {
			radio.trackArtist = metadata.artist;
			radio.trackAlbum = metadata.album;
			radio.trackYear = metadata.year;
		} else {
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackYear = "";
		}
		radio.trackShoutcast = "";
		radio.trackDescription = this.item.description;
		Radio124571.updateTrackViews(radio);
		// The flag is set before refreshTrackInfoPanel, so the panel refresh sees it as true.
		radio.showingTrackInfo = true;
		Radio124571.refreshTrackInfoPanel(radio);
		radio.showDialog(2);
		Tracker.send("Radio", "Show Track Info", "MediaMetadata");
	}

}
