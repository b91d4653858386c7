/*
 * Forwards track info fetched for one item to its Radio6357 owner; on error codes -3 or -1 it
 * keeps the returned HTML in owner.lastBadHtml, and any other code is ignored.
 */
package com.mivorio.dev130378.app175220;

final class Radio6357$15 implements StreamInfoTask.DownloadListener {
    final Radio6357 owner;
    final AudioItem item;

    Radio6357$15(Radio6357 radio, AudioItem item) {
        owner = radio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String html, int errorCode) {
        switch (errorCode) {
            case -3:
            case -1: 
               owner.lastBadHtml = html;
               break;
        }
    }
}
