/*
 * Shows the track-info dialog once metadata retrieval finishes: the title and description come
 * from the audio item, and the artist, album and year come from the metadata. The fields are then
 * applied, the dialog is prepared and shown, and an analytics event is sent.
 */
package com.mivorio.dev130378.app175220;

final class MetadataTrackInfoCallback implements MetadataCallback {
	final Radio19989 radio;
	final AudioItem item;
	
	MetadataTrackInfoCallback(final Radio19989 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onMetadataRetrieved(final TrackMetadata metadata) {
		radio.removeDialog(3);
		
		radio.clearTrackInfo();
		
		radio.trackInfoTitle = item.title;
		
		if (metadata != null) {
			radio.trackInfoArtist = metadata.artist;
			radio.trackInfoAlbum = metadata.album;
			radio.trackInfoYear = metadata.year;
		} else {
			// A null metadata result still opens the dialog, with the artist, album and year left
			// blank.
			radio.trackInfoAlbum = radio.trackInfoArtist = radio.trackInfoYear = "";
		}
		
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		
		radio.applyTrackInfoFields();
		
		radio.showingTrackInfo = true;
		
		radio.prepareTrackInfoDialog();
		
		radio.showDialog(2);
		
		Analytics.sendEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
