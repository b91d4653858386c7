/*
 * Shows the track info dialog when metadata could not be read. It removes dialog 3 and the loading
 * state, fills only the title and description from the item, blanks the other fields, shows dialog
 * 2 and logs the error case.
 */
package com.mivorio.dev130378.app175220;

final class TrackInfoErrorRunnable implements Runnable {
	private final Radio135149 radio;
	private final AudioItem item;
	
	TrackInfoErrorRunnable(Radio135149 r, AudioItem i) {
		radio = r;
		item = i;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.hideLoadingState();
		radio.prepareTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
