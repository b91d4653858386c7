/*
 * When an audio item's metadata arrives, this callback dismisses the busy dialog, fills the
 * activity's track info fields from the item and the metadata, builds the HTML and opens the track
 * info dialog.
 */
package com.mivorio.dev130378.app175220;

final class Radio83852$16 implements MetadataCallback {
    @Override
    public final void onMetadata(final TrackMetadata metadata) {
        // Dismiss the busy dialog
        outer.removeDialog(3);
        outer.cancelAutohideShowInfoDialogs();
        outer.trackInfoTitle = item.title;
        if (metadata == null) {
            // Null metadata empties artist, album and year, so no values from a previous track end
            // up in the HTML.
            outer.trackInfoArtist = outer.trackInfoAlbum = outer.trackInfoYear = "";
        } else {
            outer.trackInfoArtist = metadata.artist;
            outer.trackInfoAlbum = metadata.album;
            outer.trackInfoYear = metadata.year;
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // Runs only after every field has been set, since the HTML is built from them.
        outer.createTrackInfoHtml();
        outer.showingTrackInfo = true;
        outer.cancelTimerTask();
        // Show the track info dialog
        outer.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }

    Radio83852$16(final Radio83852 parentActivity, final AudioItem pItem) {
        outer = parentActivity;
        item = pItem;
    }

    private final Radio83852 outer;
    private final AudioItem item;

}
