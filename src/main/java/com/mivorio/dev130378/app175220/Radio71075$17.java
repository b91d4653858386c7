/*
 * Fallback Runnable that opens the same track-info dialog with only the item's title and
 * description, blanking the other fields, and logs the event under an error label.
 */
package com.mivorio.dev130378.app175220;

final class Radio71075$17  implements Runnable {
	final Radio71075		radio;
	final AudioItem			item;

	Radio71075$17(Radio71075 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.currentTask = null;
		radio.pendingItem = null;
		
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		
		// The scroll position is reset so the dialog opens at the top for this item.
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");		
	}
}
