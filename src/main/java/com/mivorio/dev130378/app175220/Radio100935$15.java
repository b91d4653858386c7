/*
 * Receives the result of a stream-info download for one audio item. A successful result is passed
 * to the radio screen's showTrackInfo. Only error types -3 and -1 keep the returned HTML in
 * lastBadHtml; every other error is ignored.
 */
package com.mivorio.dev130378.app175220;

final class Radio100935$15 implements StreamInfoTask.DownloadListener
{

    @Override
    public final void onError(String html, int errorType)
    {
        switch (errorType)
        {
        case -3: 
        case -1: 
            radio.lastBadHtml = html;
            // fall through

        default:
            return;
        }
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        radio.showTrackInfo(item, info);
    }

    final Radio100935 radio;
    final AudioItem item;

    Radio100935$15(Radio100935 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }
}
