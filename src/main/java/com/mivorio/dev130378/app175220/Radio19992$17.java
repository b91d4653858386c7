/*
 * Fallback that shows dialog 2 with only the captured AudioItem's title and description, other
 * fields blank, then logs an AssetFileDescriptor error event.
 */
package com.mivorio.dev130378.app175220;

final class Radio19992$17 implements Runnable {
	
	final Radio19992 radio;
	final AudioItem item;
	
	Radio19992$17(Radio19992 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.clearTrackInfoState();
  	// Unlike the metadata path, the dialog is prepared here before the fields are filled in.
  	radio.prepareTrackInfoDialog();

		// display details from audio item
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfoDisplay();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		
		// analytics
		Analytics.sendEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");		
	}
}
