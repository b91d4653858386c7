/*
 * Receives the result of a track-info download for one AudioItem: success hands the item and info
 * to the radio's showTrackInfo, while only error codes -3 and -1 store the returned HTML in
 * lastBadHtml; other codes are ignored.
 */
package com.mivorio.dev130378.app175220;

final class Radio52842$15
    implements StreamInfoTask.DownloadListener
{
    final Radio52842 radio;
    final AudioItem item;

    Radio52842$15(Radio52842 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        this.radio.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        if ((errorCode != -3) && (errorCode != -1))
            return;
        this.radio.lastBadHtml = html;
    }
}
