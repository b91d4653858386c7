/*
 * Callback run when an item's media metadata has loaded. It closes dialog 3 and hides the progress
 * indicator, then fills the track-info fields from the item and the metadata. It then calls
 * initTrackInfo and removeTrackInfoDialog before showing dialog 2 and logging a MediaMetadata
 * analytics event.
 */
package com.mivorio.dev130378.app175220;

final class Radio115002$16 implements MetadataCallback
{

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata)
    {
        radio.removeDialog(3);
        radio.hideProgress();
        radio.trackInfoTitle = item.title;
        // Null metadata leaves artist, album and year as empty strings.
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
        radio.initTrackInfo();
        radio.showingTrackInfo = true;
        radio.removeTrackInfoDialog();
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }

    final Radio115002 radio;
    final AudioItem item;

    Radio115002$16(Radio115002 r, AudioItem audioitem)
    {
        radio = r;
        item = audioitem;
    }
}
