/*
 * Forwards track-info download results to the owning Radio19988: track info goes to showTrackInfo
 * with the stored item, and a status of -3 or -1 saves the invocation URL in lastBadHtml.
 */
package com.mivorio.dev130378.app175220;

final class TrackInfoDownloadListener implements StreamInfoTask.DownloadListener {

    final Radio19988 owner;
    final AudioItem item;

    TrackInfoDownloadListener(Radio19988 radio19988, AudioItem audioItem) {
        owner = radio19988;
        item = audioItem;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        owner.showTrackInfo(item, trackInfo);
    }

    @Override
    public void onStatus(String invocationUrl, int htmlLength) {
        switch (htmlLength) {
            // -3 falls through to the -1 assignment; any other length is ignored.
            case -3:
            case -1:
                owner.lastBadHtml = invocationUrl;
            default:
        }
    }
}
