/*
 * Runnable that swaps dialog 3 for dialog 2, filling the track info from the item's title and
 * description and leaving artist, album, year and shoutcast blank.
 */
package com.mivorio.dev130378.app175220;

final class Radio71077$17  implements Runnable  { 
	Radio71077$17(Radio71077 radio, AudioItem  item) {
		this.radio = radio;
		this.item = item;
	}
	
	final Radio71077 radio;
	final AudioItem item;

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		// show the dialog with empty metadata
		Radio71077.resetTrackInfo(this.radio);
		Radio71077.prepareTrackInfoDialog(this.radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio71077.updateTrackInfoViews(this.radio);
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
		// The event label marks that the dialog came from the error path rather than from
		// retrieved metadata.
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
