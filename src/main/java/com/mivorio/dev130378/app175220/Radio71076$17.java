/*
 * Fallback that shows the track-info dialog with only the item's title and description, blanks the
 * other fields, clears the pending task and records an analytics event.
 */
package com.mivorio.dev130378.app175220;

final class Radio71076$17 implements Runnable {
	final Radio71076 radio;
	final AudioItem item;

	Radio71076$17(final Radio71076 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.infoTask = null;
		radio.trackInfoItem = null;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		// This label tells this path apart from the MediaMetadata one in the analytics data.
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
