/*
 * Metadata callback that replaces dialog 3 with the track info dialog 2. It sets the title and
 * description from the audio item and the artist, album and year from the metadata, then updates
 * and prepares the dialog before showing it and logging an analytics event.
 */
package com.mivorio.dev130378.app175220;

final class TrackInfoReadyCallback implements MetadataCallback {

    private final Audio90244 activity;
    private final AudioItem audioItem;

    TrackInfoReadyCallback(Audio90244 audioService, AudioItem audioItem) {
        activity = audioService;
        this.audioItem = audioItem;
    }

    @Override
    public final void onMetadataReady(TrackMetadata metadata) {
        activity.removeDialog(3);
        Audio90244.clearTrackInfoTask(activity);
        activity.trackInfoTitle = audioItem.title;
        // Null metadata still shows the dialog, with blank artist, album and year fields instead
        // of values left over from a previous track.
        if (metadata != null) {
            activity.trackInfoArtist = metadata.artist;
            activity.trackInfoAlbum = metadata.album;
            activity.trackInfoYear = metadata.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoComment = "";
        activity.trackInfoDescription = audioItem.description;
        Audio90244.updateTrackInfo(activity);
        activity.trackInfoShown = true;
        // Unlike the error path, the dialog is prepared after every field has been set and
        // updateTrackInfo has run.
        Audio90244.prepareTrackInfoDialog(activity);
        activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }

}
