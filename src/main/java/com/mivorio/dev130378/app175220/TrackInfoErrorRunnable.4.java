/*
 * Handles a track-info failure: it removes dialog 3, cancels track-info loading and refreshes,
 * then sets the title and description from the audio item and blanks the other fields. After that
 * it restarts loading, marks track info as showing, opens dialog 2 and records an analytics event
 * labelled as an asset file descriptor error.
 */
package com.mivorio.dev130378.app175220;

final class TrackInfoErrorRunnable implements Runnable {
  final Radio52831 radio;
  final AudioItem  audioItem;
  
  TrackInfoErrorRunnable(Radio52831 radio, AudioItem audioItem) {
    this.radio     = radio;
    this.audioItem = audioItem;
  }

  @Override
  public final void run() {
    
    radio.removeDialog(3);

    radio.cancelLoadingOrSeekingTrackInfo();

    radio.refreshTrackInfo();
    
    radio.trackInfoTitle       = audioItem.title       ;
    radio.trackInfoArtist      = ""                 ;
    radio.trackInfoAlbum       = ""                 ;
    radio.trackInfoYear        = ""                 ;
    radio.trackInfoShoutcast   = ""                 ;
    radio.trackInfoDescription = audioItem.description;
    
    radio.startLoadingOrSeekingTrackInfo();
    
    radio.showingTrackInfo = true;
    radio.showDialog(2);
    
    Tracker.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    
  }
  
}
