package com.mivorio.dev130378.app175220;

final class Radio100935$16 implements MetadataCallback
{

    @Override
    public final void onMetadata(TrackMetadata metadata)
    {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackInfoTitle = item.title;
        // When metadata is null, artist, album and year are set to empty strings rather than left
        // with values from an earlier track.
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
        // Resetting the scroll offset makes the dialog open at the top of the text.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        // The pending item is cleared before dialog 2 is shown, as when the screen's own info
        // arrives.
        radio.pendingItem = null;
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }

    final Radio100935 radio;
    final AudioItem item;

    Radio100935$16(Radio100935 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }
}
