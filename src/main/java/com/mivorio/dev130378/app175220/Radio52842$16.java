/*
 * Handles metadata fetched for one AudioItem by closing dialog 3, clearing the pending task and
 * item, filling the radio's track-info fields, then showing dialog 2 and logging an analytics
 * event; the title and description always come from the item.
 */
package com.mivorio.dev130378.app175220;

final class Radio52842$16
    implements MetadataCallback
{
    final Radio52842 radio;
    final AudioItem item;

    Radio52842$16(Radio52842 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata)
    {
        this.radio.removeDialog(3);
        this.radio.trackInfoTask = null;
        this.radio.trackInfoTitle = this.item.title;
        // Null metadata still shows the dialog, with artist, album and year left empty rather than
        // kept from an earlier track.
        if (metadata != null)
        {
            this.radio.trackInfoArtist = metadata.artist;
            this.radio.trackInfoAlbum = metadata.album;
            this.radio.trackInfoYear = metadata.year;
        }
        else
        {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        // The scroll position is reset so the dialog opens at the top for the new track.
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.trackInfoItem = null;
        this.radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
