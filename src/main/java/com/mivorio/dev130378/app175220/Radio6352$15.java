package com.mivorio.dev130378.app175220;

/**
 * Implements a DownloadListener
 * to show the downloaded TrackInfo.
 */
final class Radio6352$15
  implements StreamInfoTask.DownloadListener {

  /**
   * Listener bound to one audio item so the track info it reports is shown against that item.
   */
  final Radio6352 radio;
  final AudioItem item;

  Radio6352$15(Radio6352 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    radio.showTrackInfo(item, trackInfo);
  }

  // Remember the content for problem codes -3 and -1
  @Override
  public final void onError(String html, int problemId) {
    if ((problemId == -3) || (problemId == -1)) {
      radio.lastBadHtml = html;
    }
  }
}
