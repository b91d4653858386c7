package com.mivorio.dev130378.app175220;

/**
 * A runnable.
 */
final class Radio52839$17 implements Runnable {
	/**
	 * The outer class.
	 */
	final Radio52839 radio;

	/**
	 * The track that was selected.
	 */
	final AudioItem track;

	Radio52839$17(final Radio52839 radio, final AudioItem track) {
		super();
		this.radio = radio;
		this.track = track;
	}

	@Override
    public final void run() {
		// 3 is the please-wait dialog
		radio.removeDialog(3);

		radio.trackInfoTask = null;
		radio.trackInfoItem = null;
		radio.trackInfoTitle = track.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = track.description;

		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		// 2 is the track info dialog
		radio.showDialog(2);
		// The last label records that this fallback ran after an AssetFileDescriptor error.
		Analytics.trackEvent("Radio",
				"Show Track Info", "Error (AssetFileDescriptor)");
	}
}
