/*
 * Receives the result of a stream-info download for one audio item: track info goes to the outer
 * Radio52840 for display, and error codes -3 and -1 keep the returned html in lastBadHtml.
 */
package com.mivorio.dev130378.app175220;

import com.mivorio.dev130378.app175220.StreamInfoTask.DownloadListener;

final class Radio52840$15 implements DownloadListener {
    final Radio52840 outer;
    final AudioItem item;
    Radio52840$15(Radio52840 radio, AudioItem item) {
        outer = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String html, int headerCode) {
        // Any other code is ignored.
        switch (headerCode) {
            case -3:
            case -1:
                outer.lastBadHtml = html;
                break;

        }
    }
}
