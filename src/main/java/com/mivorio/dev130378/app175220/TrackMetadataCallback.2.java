package com.mivorio.dev130378.app175220;

/**
 * Fills the owner's track-info fields for one item and shows dialog 2. Title and description come
 * from the item, while artist, album and year come from the metadata. All fields are set before
 * initTrackInfoControls and showDialog run.
 */
final class TrackMetadataCallback implements MetadataCallback {

    final Radio19988 owner;
    final AudioItem item;

    TrackMetadataCallback(Radio19988 radio19988, AudioItem audioItem) {
        owner = radio19988;
        item = audioItem;
    }

    @Override
    public void onMetadata(TrackMetadata metadata) {

        owner.removeDialog(3);
        owner.removeTrackInfoCancelHandler();
        owner.trackInfoTitle = item.title;
        // Null metadata gives empty strings for artist, album and year, which matches the error
        // path.
        if (null != metadata) {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.initTrackInfoControls();
        owner.showingTrackInfo = true;
        // Unlike TrackInfoErrorRunnable, button listeners are set after the controls are set up
        // and showingTrackInfo is raised.
        owner.setButtonListeners();
        owner.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info",
                "MediaMetadata");
    }
}
