/*
 * Fills the radio screen's track-info fields from the item and its metadata, closes dialog 3,
 * shows dialog 2 and logs the event.
 */
package com.mivorio.dev130378.app175220;

final class Radio71073$16 implements MetadataListener
{
	final Radio71073 radio;
	final AudioItem item;
	
	Radio71073$16(Radio71073 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onMetadataLoaded(TrackMetadata metadata)
	{
		radio.removeDialog(3);
		Radio71073.clearTrackInfo(radio);
		radio.trackInfoTitle = item.title;
		// Without metadata, artist, album and year are set to empty strings, and the title and
		// description still come from the item.
		if (metadata != null)
		{
			radio.trackInfoArtist = metadata.artist;
			radio.trackInfoAlbum = metadata.album;
			radio.trackInfoYear = metadata.year;
		} else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio71073.applyTrackInfoFields(radio);
		radio.showingTrackInfo = true;
		Radio71073.refreshTrackInfoView(radio);
		radio.showDialog(2);
		Tracker.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
