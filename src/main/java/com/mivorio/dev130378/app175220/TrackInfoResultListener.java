/*
 * Passes downloaded track info with its audio item to the radio's displayTrackInfo. On error it
 * keeps the returned HTML in lastBadHtml only for codes -3 and -1.
 */
package com.mivorio.dev130378.app175220;

final class TrackInfoResultListener implements TrackInfoDownloader.DownloadListener {
  final Radio52831 radio;
  final AudioItem  audioItem;
  
  TrackInfoResultListener(Radio52831 radio, AudioItem audioItem) {
    this.radio     = radio;
    this.audioItem = audioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    radio.displayTrackInfo(audioItem, trackInfo);
  }

  @Override
  public final void onError(String html, int errorCode) {
    // Any other error code leaves lastBadHtml unchanged.
    if (errorCode == -3 || errorCode == -1) {
      radio.lastBadHtml = html;
    }
  }

}
