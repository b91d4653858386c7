/*
 * Fallback Runnable that closes dialog 3, clears the track-info task and the pending item, and
 * shows dialog 2 using only the item's title and description. Artist, album, year and the
 * shoutcast field are left blank. It logs the analytics event under the AssetFileDescriptor error
 * label.
 */
package com.mivorio.dev130378.app175220;

final class Radio100935$17 implements Runnable
{

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.pendingItem = null;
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

    final Radio100935 radio;
    final AudioItem item;

    Radio100935$17(Radio100935 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }
}
