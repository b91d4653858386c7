/*
 * Fills the radio's track-info fields from metadata read for an audio item and shows dialog 2
 * after closing dialog 3. The title and description always come from the item. Artist, album and
 * year come from the metadata, and the shoutcast field is cleared. The dialog is refreshed and
 * prepared before it is shown, and an event is then sent.
 */
package com.mivorio.dev130378.app175220;

final class TrackMetadataCallback
	implements MetadataCallback
{

	final Radio19990 radio;
	
	final AudioItem item;
	
	TrackMetadataCallback(Radio19990 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	
	@Override
	public final void onMetadata(TrackMetadata trackMetadata)
	{
		radio.removeDialog(3);
		radio.resetTrackInfo();
		radio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year blank.
		if (trackMetadata != null)
		{
			radio.trackInfoArtist = trackMetadata.artist;
			radio.trackInfoAlbum = trackMetadata.album;
			radio.trackInfoYear = trackMetadata.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoFields();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
		TaskUtils.sendEvent(
			"Radio",
			"Show Track Info",
			"MediaMetadata");
	}

}
