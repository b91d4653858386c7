/*
 * Passes a stream-info download result for one AudioItem to the radio: track info goes to
 * showTrackInfo, an error with status -3 or -1 keeps the returned HTML in lastBadHtml, and other
 * error statuses are ignored.
 */
package com.mivorio.dev130378.app175220;

final class Radio19991$15
        implements StreamInfoTask.DownloadListener {

    @Override
    final public void onTrackInfo(TrackInfo trackInfo) {
        radio.showTrackInfo(item, trackInfo);
    }

    @Override
    final public void onError(String html, int errorStatus) {
        if ((errorStatus == -3) ||
            (errorStatus == -1)) {
            radio.lastBadHtml = html;
        }
    }
    
    final AudioItem item;
    final Radio19991 radio;

    Radio19991$15(Radio19991 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
}
