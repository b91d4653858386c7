package com.mivorio.dev130378.app175220;

final class Radio52833$15 implements StreamInfoTask.DownloadListener {
    final Radio52833 radio;
    final AudioItem val$item;

    Radio52833$15(Radio52833 radio52833, AudioItem audioItem) {
        this.radio = radio52833;
        this.val$item = audioItem;
    }

    @Override
    public final void onError(String trackInfo, int resultCode) {
        // Only result codes -3 and -1 keep the returned text in lastBadHtml. Other errors are
        // ignored.
        if (resultCode == -3 || resultCode == -1) {
            this.radio.lastBadHtml = trackInfo;
        }
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.showTrackInfo(this.val$item, trackInfo);
    }
}
