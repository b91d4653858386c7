/*
 * Fallback when track info cannot be read: clears the pending lookup like Radio6356$16, but shows
 * dialog 2 with only the item's title and description.
 */
package com.mivorio.dev130378.app175220;

final class Radio6356$17
    implements Runnable
{

	final Radio6356 radio;
	final AudioItem audioItem;

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.pendingAudioItem = null;
        radio.trackInfoScrollY = 0;
        radio.trackInfoTitle = audioItem.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = audioItem.description;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        // This analytics label tells the fallback path apart from the metadata path.
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    Radio6356$17(Radio6356 radio, AudioItem audioItem)
    {
    	this.radio = radio;
    	this.audioItem = audioItem;
    }
}
