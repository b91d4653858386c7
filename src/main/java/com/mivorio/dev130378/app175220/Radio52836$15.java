/*
 * Forwards download callbacks for one audio item to the Radio52836 object: loaded track info is
 * shown for that item, and for response codes -3 and -1 the returned HTML is kept in
 * lastBadTrackInfoHtml, while any other code is ignored.
 */
package com.mivorio.dev130378.app175220;

final class Radio52836$15 implements Downloader.DownloadListener {
    final Radio52836 radio;
    final AudioItem item;

    Radio52836$15(Radio52836 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        this.radio.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onDownloadError(String html, int responseCode) {
        switch (responseCode) {
            case -3:
            case -1:
                this.radio.lastBadTrackInfoHtml = html;
            default:
        }
    }
}
