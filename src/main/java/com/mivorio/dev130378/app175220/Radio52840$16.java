package com.mivorio.dev130378.app175220;

final class Radio52840$16 implements MetadataCallback {
    final AudioItem paramArtwork;
    final Radio52840 this$0;

    Radio52840$16(Radio52840 radio52840, AudioItem artwork) {
        this$0 = radio52840;
        paramArtwork = artwork;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        // Closes dialog 3 before showing the track info in dialog 2.
        this$0.removeDialog(3);
        this$0.trackInfoLoader = null;
        this$0.trackInfoTitle = paramArtwork.title;
        // Without metadata, the artist, album and year are cleared so that values from an earlier
        // track are not shown.
        if (metadata != null) {
            this$0.trackInfoArtist = metadata.artist;
            this$0.trackInfoAlbum = metadata.album;
            this$0.trackInfoYear = metadata.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = paramArtwork.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.pendingItem = null;
        this$0.showDialog(2);
        // The event label marks the source of the info, so successes can be told apart from
        // fallbacks in analytics.
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
