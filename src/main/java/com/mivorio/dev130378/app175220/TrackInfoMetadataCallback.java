/*
 * Shows the track info dialog once metadata arrives. It removes dialog 3 and the loading state,
 * takes the title and description from the item and the artist, album and year from the metadata,
 * then shows dialog 2 and logs the source.
 */
package com.mivorio.dev130378.app175220;

final class TrackInfoMetadataCallback implements MetadataCallback {
	private final Radio135149 radio;
	private final AudioItem item;
	
	TrackInfoMetadataCallback(Radio135149 r, AudioItem i) {
		radio = r;
		item = i;
	}
	
	@Override
	public final void onMetadata(TrackMetadata metadata) {
		radio.removeDialog(3);
		radio.hideLoadingState();
		radio.trackInfoTitle = item.title;
		// Null metadata leaves artist, album and year blank, and the dialog is still shown.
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
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
