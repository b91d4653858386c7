/*
 * Fallback that shows the track-info dialog for one AudioItem using only its title and
 * description, with every other field blanked; it first closes dialog 3 and clears the pending
 * task and item, then opens dialog 2 and logs an error-labelled analytics event.
 */
package com.mivorio.dev130378.app175220;

final class Radio52842$17
    implements Runnable
{
    final Radio52842 radio;
    final AudioItem item;

    Radio52842$17(Radio52842 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        this.radio.removeDialog(3);
        this.radio.trackInfoTask = null;
        this.radio.trackInfoItem = null;
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
