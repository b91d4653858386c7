/*
 * Metadata callback that removes dialog 3, fills the activity's track info fields for one audio
 * item, and shows the track info dialog.
 */
package com.mivorio.dev130378.app175220;

final class Radio71074$16
	implements MetadataCallback
{
	final com.mivorio.dev130378.app175220.Radio71074 radio;
	final AudioItem item;

	@Override
	public final void onMetadata(TrackMetadata trackmetadata)
	{
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.trackInfoTitle = item.title;
		// Null metadata sets artist, album and year to empty strings, so the dialog shows blanks
		// for them.
		if (trackmetadata != null)
		{
			radio.trackInfoArtist = trackmetadata.artist;
			radio.trackInfoAlbum = trackmetadata.album;
			radio.trackInfoYear = trackmetadata.year;
		} else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.prepareTrackInfoDialog();
		radio.showingTrackInfo = true;
		radio.updateTrackInfoViews();
		// Dialog 2 is shown only after showingTrackInfo is set and the views are updated.
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}

	Radio71074$16(com.mivorio.dev130378.app175220.Radio71074 radio1, AudioItem audioitem)
	{
		radio = radio1;
		item = audioitem;
	}
}
