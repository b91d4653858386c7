package com.mivorio.dev130378.app175220;

final class Radio125054$16 implements MetadataCallback {

    final Radio125054 this$0;
    final AudioItem val$item;

    Radio125054$16(Radio125054 this$0, AudioItem audioitem) {
        this.this$0 = this$0;
        val$item = audioitem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata) {
        // Dialog 3 is dismissed before dialog 2 is shown, so both are never on screen at once.
        this$0.removeDialog(3);
        this$0.pendingTask = null;
        this$0.trackInfoTitle = val$item.title;
        if (trackmetadata != null) {
            this$0.trackInfoArtist = trackmetadata.artist;
            this$0.trackInfoAlbum = trackmetadata.album;
            this$0.trackInfoYear = trackmetadata.year;
        } else {
            // Empty strings rather than null keep the track info fields safe to display when no
            // metadata is returned.
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.pendingAudioItem = null;
        this$0.showDialog(2);
        // The event label tells this metadata path apart from the error fallback.
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
