/*
 * Fallback that closes dialog 3 and shows dialog 2 with only the item's title and description, the
 * other fields empty, then logs an AssetFileDescriptor error event.
 */
package com.mivorio.dev130378.app175220;

final class Radio71073$17 implements Runnable
{
	final Radio71073 radio;
	final AudioItem item;
	
	Radio71073$17(Radio71073 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Radio71073.clearTrackInfo(radio);
		// Unlike the metadata callback, this one refreshes the view before setting the fields
		// rather than after.
		Radio71073.refreshTrackInfoView(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio71073.applyTrackInfoFields(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		Tracker.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
