package com.mivorio.dev130378.app175220;

final class Radio125054$17 implements Runnable {

    final Radio125054 this$0;
    final AudioItem val$item;

    Radio125054$17(Radio125054 this$0, AudioItem audioitem) {
        this.this$0 = this$0;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        // Fallback when reading the file fails: shows track info from the item's title and
        // description only.
        this$0.removeDialog(3);
        this$0.pendingTask = null;
        this$0.pendingAudioItem = null;
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
        // The event label records that the file descriptor path failed.
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
