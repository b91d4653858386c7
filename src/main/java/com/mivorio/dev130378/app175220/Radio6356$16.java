/*
 * Handles metadata for one audio item: closes dialog 3, clears the pending lookup, fills the
 * radio's track info fields and shows dialog 2.
 */
package com.mivorio.dev130378.app175220;

final class Radio6356$16 implements MetadataCallback {

	final Radio6356 radio;
	final AudioItem audioItem;

    @Override
    public final void onMetadata(TrackMetadata track)
    {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.pendingAudioItem = null;
        radio.trackInfoTitle = audioItem.title;
        // Without metadata, artist, album and year are set to empty strings, not null, as in the
        // Radio6356$17 fallback.
        if(track != null)
        {
        	radio.trackInfoArtist = track.artist;
        	radio.trackInfoAlbum = track.album;
        	radio.trackInfoYear = track.year;
        } else
        {
        	radio.trackInfoArtist = "";
        	radio.trackInfoAlbum = "";
        	radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = audioItem.description;
        radio.showingTrackInfo = true;
        radio.trackInfoScrollY = 0;
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }

    Radio6356$16(Radio6356 radio, AudioItem audioItem)
    {
    	this.radio = radio;
    	this.audioItem = audioItem;
    }
}
