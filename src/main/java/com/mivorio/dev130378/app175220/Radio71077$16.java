package com.mivorio.dev130378.app175220;

// listener for retrieving the track metadata
final class Radio71077$16 implements MetadataCallback {

    Radio71077$16(Radio71077 radio, AudioItem  item) {
		this.radio = radio;
		this.item = item;
	}
	
	final Radio71077 radio;
	final AudioItem item;

	/**
	 * this method is called when the metadata has been
	 * retrieved
	 * @param trackMetadata the metadata, or null
	 */
	@Override
	public final void onMetadata(final TrackMetadata trackMetadata) {
		// The dialog with id 3 is removed before dialog 2 is shown below.
		this.radio.removeDialog(3);
		// show the dialog with the new (or empty) metadata
		Radio71077.resetTrackInfo(this.radio);
		radio.trackInfoTitle = item.title;
		if (trackMetadata != null) {
			radio.trackInfoArtist = trackMetadata.artist;
			radio.trackInfoAlbum = trackMetadata.album;
			radio.trackInfoYear = trackMetadata.year;
		}
		else {
			// Empty strings rather than nulls, so the views show blank fields when there is no
			// metadata.
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio71077.updateTrackInfoViews(radio);
		this.radio.showingTrackInfo = true;
		Radio71077.prepareTrackInfoDialog(this.radio);
		this.radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
