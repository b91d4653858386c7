package com.mivorio.dev130378.app175220;

final class Radio52840$17 implements Runnable
{
    final AudioItem paramArtwork;
    final Radio52840 this$0;
    Radio52840$17(Radio52840 radio52840, AudioItem artwork) {
        this$0 = radio52840;
        paramArtwork = artwork;
    }

    @Override
    public final void run() {
        // Fallback when the media file could not be read. It shows only the item's own title and
        // description.
        this$0.removeDialog(3);
        this$0.trackInfoLoader = null;
        this$0.pendingItem = null;
        this$0.trackInfoTitle = paramArtwork.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = paramArtwork.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
        // The label records that this info came from the error path.
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
