package com.mivorio.dev130378.app175220;

final class Radio52842$15
    implements StreamInfoTask.DownloadListener
{
    final Radio52842 radio;
    final AudioItem item;

    Radio52842$15(Radio52842 paramRadio52842, AudioItem paramAudioItem)
    {
        this.radio = paramRadio52842;
        this.item = paramAudioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo paramTrackInfo)
    {
        this.radio.showTrackInfo(this.item, paramTrackInfo);
    }

    @Override
    public final void onError(String paramString, int paramInt)
    {
        // Only codes -3 and -1 keep the HTML. All other codes are ignored.
        if ((paramInt != -3) && (paramInt != -1))
            return;
        // Keeps the HTML of the failed track info on the activity for later use.
        this.radio.lastBadHtml = paramString;
    }
}
