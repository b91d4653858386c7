package com.mivorio.dev130378.app175220;

final class Radio52833$16 implements MetadataCallback {
    final Radio52833 radio;
    final AudioItem val$item;

    Radio52833$16(Radio52833 radio52833, AudioItem audioItem) {
        this.radio = radio52833;
        this.val$item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        // Dialog 3 is removed before the track info is filled in and dialog 2 is shown.
        this.radio.removeDialog(3);
        Radio52833.access$5200(this.radio);
        this.radio.trackInfoTitle = this.val$item.title;
        // Null metadata still shows the dialog, with artist, album and year left blank.
        if (metadata != null) {
            this.radio.trackInfoArtist = metadata.artist;
            this.radio.trackInfoAlbum = metadata.album;
            this.radio.trackInfoYear = metadata.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.val$item.description;
        Radio52833.access$5000(this.radio);
        this.radio.showingTrackInfo = true;
        Radio52833.access$5400(this.radio);
        this.radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
