package com.mivorio.dev130378.app175220;

/**
 * Shows track info for an item when a richer lookup fails. It closes dialog 3, fills the owner's
 * fields with only the item's title and description, shows dialog 2 and logs an analytics event.
 * It touches the UI, so it must run on the main thread.
 */
final class TrackInfoErrorRunnable implements Runnable {

    final Radio19988 owner;
    final AudioItem item;

    TrackInfoErrorRunnable(Radio19988 radio19988, AudioItem audioItem) {
        owner = radio19988;
        item = audioItem;
    }

    @Override
    public void run() {
        owner.removeDialog(3);
        owner.removeTrackInfoCancelHandler();
        owner.setButtonListeners();
        owner.trackInfoTitle = item.title;
        // The fields that could not be read get empty strings, not null.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.initTrackInfoControls();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info",
                "Error (AssetFileDescriptor)");
    }
}
