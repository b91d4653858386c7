/*
 * Shows the radio's track-info dialog using only the audio item's title and description, with
 * artist, album, year and shoutcast left empty. It clears the pending track-info task, closes
 * dialog 3, opens dialog 2 and logs an analytics event.
 */
package com.mivorio.dev130378.app175220;

final class MissingTrackInfoRunnable implements Runnable
{
	
	final Radio19990 radio;
	
	final AudioItem item;
	
	MissingTrackInfoRunnable(Radio19990 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	
	@Override
	public final void run()
	{
		radio.removeDialog(3);
		// The task and the item being fetched are cleared before the dialog opens, so the radio
		// holds no lookup in progress.
		radio.trackInfoTask = null;
		radio.gettingTrackInfoItem = null;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

}
