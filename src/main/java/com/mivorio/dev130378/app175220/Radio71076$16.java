/*
 * Fills the Radio71076 track-info fields from a metadata callback for one AudioItem, then replaces
 * dialog 3 with dialog 2 and records an analytics event.
 */
package com.mivorio.dev130378.app175220;

final class Radio71076$16 implements MetadataCallback {
	final Radio71076 radio;
	final AudioItem item;

	Radio71076$16(final Radio71076 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadata(final TrackMetadata meta) {
		radio.removeDialog(3);
		radio.infoTask = null;
		radio.trackInfoTitle = item.title;
		// A null result still shows the dialog, with artist, album and year blank; the title and
		// description always come from the item.
		if (meta != null) {
			radio.trackInfoArtist = meta.artist;
			radio.trackInfoAlbum = meta.album;
			radio.trackInfoYear = meta.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.trackInfoItem = null;
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
