/*
 * Passes the result of a track-info download for one AudioItem back to Radio52838: track info is
 * shown for that item, and error codes -3 and -1 keep the error detail in lastBadHtml.
 */
package com.mivorio.dev130378.app175220;

final class Radio52838$15 implements StreamInfoTask.DownloadListener {
    final Radio52838 radio;
    final AudioItem item;
    
    Radio52838$15(Radio52838 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String errorDetail, int errorCode) {
        switch (errorCode) {
            // Case -3 has no break and falls into -1, so both codes store the detail; other codes
            // are ignored.
            case -3: {
            }
            case -1: {
                radio.lastBadHtml = errorDetail;
            } 
        }
    }
    
}
