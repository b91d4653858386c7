/*
 * Shows the track-info dialog with only the item's title and description when no other info is
 * available. It blanks the artist, album, year and shoutcast fields, applies the fields, shows
 * dialog 2 and sends an analytics event marking the error.
 */
package com.mivorio.dev130378.app175220;

final class TrackInfoFallbackRunnable implements Runnable {
	final Radio19989 radio;
	final AudioItem item;
	TrackInfoFallbackRunnable(final Radio19989 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		
		radio.clearTrackInfo();
		radio.prepareTrackInfoDialog();
		
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = radio.trackInfoAlbum = radio.trackInfoYear = radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		
		radio.applyTrackInfoFields();
		
		radio.showingTrackInfo = true;
		
		radio.showDialog(2);
		
		Analytics.sendEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
