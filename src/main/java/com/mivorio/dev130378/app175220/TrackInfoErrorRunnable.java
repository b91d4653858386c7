/*
 * Runnable that replaces dialog 3 with dialog 2 when track info could not be read. It clears the
 * pending track info task, prepares the dialog, and fills it only with the item's title and
 * description, leaving the other fields blank. It then marks the info as shown and logs an
 * analytics event for the error.
 */
package com.mivorio.dev130378.app175220;

final class TrackInfoErrorRunnable implements Runnable {

    private final Audio90244 activity;
    private final AudioItem audioItem;

    TrackInfoErrorRunnable(Audio90244 audioService, AudioItem audioItem) {
        this.activity = audioService;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio90244.clearTrackInfoTask(activity);
        Audio90244.prepareTrackInfoDialog(activity);
        activity.trackInfoTitle = audioItem.title;
        // There is no metadata on this path, so the artist, album, year and comment fields are set
        // to empty strings rather than keeping values from an earlier track.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoComment = "";
        activity.trackInfoDescription = audioItem.description;
        Audio90244.updateTrackInfo(activity);
        activity.trackInfoShown = true;
        activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

}
