package com.mivorio.dev130378.app175220;

final class Radio125054$15 implements StreamInfoTask.DownloadListener {

    final Radio125054 this$0;
    final AudioItem val$item;

    Radio125054$15(Radio125054 this$0, AudioItem audioitem) {
        this.this$0 = this$0;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this$0.showTrackInfo(val$item, trackinfo);
    }

    @Override
    public final void onError(String s, int i) {
        // Only error codes -3 and -1 keep the returned text; other errors are ignored.
        if (i == -3 || i == -1) {
            this$0.lastBadTrackInfoHtml = s;
        }
    }
}
