/*
 * Runnable that shows the track info dialog for one audio item with just its title and
 * description, logging the event as an AssetFileDescriptor error.
 */
package com.mivorio.dev130378.app175220;

final class Radio71074$17
	implements Runnable
{
	final com.mivorio.dev130378.app175220.Radio71074 radio;
	final AudioItem item;

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.clearTrackInfo();
		// updateTrackInfoViews runs here, before the fields below are filled, and is not called
		// again after them.
		radio.updateTrackInfoViews();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.prepareTrackInfoDialog();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

	Radio71074$17(com.mivorio.dev130378.app175220.Radio71074 radio1, AudioItem audioitem)
	{
		radio = radio1;
		item = audioitem;
	}
}
