/*
 * Called when a track's metadata has loaded: it removes dialog 3, cancels any track-info loading,
 * fills the radio's track-info fields from the audio item and the metadata (blank artist, album
 * and year when metadata is null), restarts loading, marks track info as showing, refreshes, opens
 * dialog 2 and records an analytics event.
 */
package com.mivorio.dev130378.app175220;

final class MetadataLoadListener implements MetadataCallback {
  final Radio52831 radio;
  final AudioItem  audioItem;
  
  MetadataLoadListener(Radio52831 radio, AudioItem audioItem) {
    this.radio     = radio;
    this.audioItem = audioItem;
  }
  
  @Override
  public final void onMetadataLoaded(final TrackMetadata metadata) {
    
    radio.removeDialog(3);

    radio.cancelLoadingOrSeekingTrackInfo();
    
    radio.trackInfoTitle       = audioItem.title       ;
    
    if (metadata != null) {
      radio.trackInfoArtist      = metadata.artist;
      radio.trackInfoAlbum       = metadata.album;
      radio.trackInfoYear        = metadata.year;
    } else {
      radio.trackInfoArtist      = "";
      radio.trackInfoAlbum       = "";
      radio.trackInfoYear        = "";
    }
    
    radio.trackInfoShoutcast   = "";
    radio.trackInfoDescription = audioItem.description;
    
    radio.startLoadingOrSeekingTrackInfo();
    
    radio.showingTrackInfo = true;

    radio.refreshTrackInfo();
    
    radio.showDialog(2);
    
    Tracker.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    
  }
  
}
