package com.mivorio.dev130378.app175220;

/**
 * Callback to handle an AudioItem's TrackMetadata retrieval
 */
final class Radio52835$16 implements MetadataCallback {
	
	private final Radio52835 radio;

	private final AudioItem item;

	Radio52835$16(Radio52835 radio, AudioItem audioItem) {
		this.radio = radio;
		this.item = audioItem;
	}

	@Override
	public final void onMetadata(TrackMetadata trackMetadata) {
		// Closes dialog 3 before the track-info dialog (2) is shown.
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.pendingTrackInfoItem = null;
		radio.trackInfoTitle = item.title;
		// When metadata is null, the artist, album and year fields are set to empty strings
		// instead of being left unset.
		if (trackMetadata != null) {
			radio.trackInfoArtist = trackMetadata.artist;
			radio.trackInfoAlbum = trackMetadata.album;
			radio.trackInfoYear = trackMetadata.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		// Fields are set before the dialog is shown, so it shows the new values.
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
