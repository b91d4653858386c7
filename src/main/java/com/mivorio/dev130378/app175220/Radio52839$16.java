package com.mivorio.dev130378.app175220;

/**
 * A metadata callback.
 */
final class Radio52839$16 implements MetadataCallback {
	/**
	 * The outer class.
	 */
	final Radio52839 radio;

	/**
	 * The track that was selected.
	 */
	final AudioItem track;

	Radio52839$16(final Radio52839 radio, final AudioItem track) {
		super();
		this.radio = radio;
		this.track = track;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		// 3 is the please-wait dialog
		radio.removeDialog(3);

		radio.trackInfoTask = null;
		radio.trackInfoItem = null;
		radio.trackInfoTitle = track.title;
		// Without metadata the fields are empty strings, not null, so the display step does not
		// get nulls from these fields.
		if (metadata != null) {
			radio.trackInfoArtist = metadata.artist;
			radio.trackInfoAlbum = metadata.album;
			radio.trackInfoYear = metadata.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = track.description;

		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		// The fields are filled before the dialog is prepared and shown, so it shows this track
		// and not old data.
		// 2 is the track info dialog
		radio.showDialog(2);
		// The last label records that the info came from media metadata.
		Analytics.trackEvent("Radio",
				"Show Track Info", "MediaMetadata");
	}
}
