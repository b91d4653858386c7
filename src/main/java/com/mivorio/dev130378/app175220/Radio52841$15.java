/*
 * Listener bound to a Radio52841 and an AudioItem: track info is passed on to radio.showTrackInfo
 * for that item, and the error HTML is stored only for error codes -1 and -3; other codes are
 * ignored.
 */
package com.mivorio.dev130378.app175220;

final class Radio52841$15 implements StreamInfoTask.DownloadListener {
    final Radio52841 radio;
    final AudioItem item;

    Radio52841$15(Radio52841 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        radio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String html, int errorCode) {
        if (errorCode != -1 && errorCode != -3) {
            return;
        }
        radio.lastBadTrackInfoHtml = html;
    }
}
