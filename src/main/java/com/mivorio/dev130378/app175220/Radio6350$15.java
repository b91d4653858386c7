/*
 * Forwards a track-info download result to the radio screen, and on error codes -3 and -1 keeps
 * the returned HTML in the radio's lastBadHtml.
 */
package com.mivorio.dev130378.app175220;

final class Radio6350$15 implements StreamInfoTask.DownloadListener {
   final Radio6350 radio;
   final AudioItem item;

   Radio6350$15(Radio6350 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.radio.showTrackInfo(this.item, info);
   }

   @Override
   public final void onError(String html, int errorCode) {
      // -3 falls through into -1, so both store the HTML; any other code is ignored.
      switch(errorCode) {
      case -3:
      case -1:
         this.radio.lastBadHtml = html;
      default:
      }
   }
}
