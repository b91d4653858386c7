/*
 * Handles a StreamInfoTask download for one AudioItem, passing a fetched TrackInfo with the item
 * to Radio6355.access$3100.
 */
package com.mivorio.dev130378.app175220;

final class Radio6355$15 implements StreamInfoTask.DownloadListener {
    final Radio6355 radio;

    final AudioItem item;

    Radio6355$15(Radio6355 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onFetched(TrackInfo info) {
        Radio6355.access$3100(this.radio, this.item, info);
    }

    @Override
    public final void onFetchFailed(String html, int statusCode) {
        // Only status codes -3 and -1 store the HTML in lastBadHtml; other codes leave it
        // unchanged.
        if (!(statusCode == -3 || statusCode == -1)) {
            return;
        }
        this.radio.lastBadHtml = html;
    }
}
