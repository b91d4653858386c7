/*
 * Passes fetched track info for one audio item to the radio screen; on error codes -3 or -1 it
 * keeps the returned HTML in lastBadTrackInfoHtml and ignores other errors.
 */
package com.mivorio.dev130378.app175220;

final class Radio125054$15 implements StreamInfoTask.DownloadListener {

    final Radio125054 radio;
    final AudioItem item;

    Radio125054$15(Radio125054 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        radio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String html, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            radio.lastBadTrackInfoHtml = html;
        }
    }
}
