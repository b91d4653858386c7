/*
 * Relays the result of a stream-info download for one audio item back to the Radio52833 instance
 * that created it.
 */
package com.mivorio.dev130378.app175220;

final class Radio52833$15 implements StreamInfoTask.DownloadListener {
    final Radio52833 radio;
    final AudioItem item;

    Radio52833$15(Radio52833 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(String html, int resultCode) {
        // Only codes -3 and -1 keep the returned HTML in lastBadHtml; any other error code is
        // dropped.
        if (resultCode == -3 || resultCode == -1) {
            this.radio.lastBadHtml = html;
        }
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.showTrackInfo(this.item, trackInfo);
    }
}
