/*
 * When track metadata can't be read, this shows the track info dialog using only the item's title
 * and description, with artist, album, year and stream fields left empty.
 */
package com.mivorio.dev130378.app175220;

final class Radio83852$17 implements Runnable {
    @Override
    public final void run() {
        // Dismiss the busy dialog
        outer.removeDialog(3);
        outer.cancelAutohideShowInfoDialogs();
        outer.cancelTimerTask();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = outer.trackInfoAlbum = outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.createTrackInfoHtml();
        outer.showingTrackInfo = true;
        // Show the track info dialog
        outer.showDialog(2);
        // The event label records that this dialog came from the error path.
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    Radio83852$17(final Radio83852 parentActivity, final AudioItem pItem) {
        outer = parentActivity;
        item = pItem;
    }

    private final Radio83852 outer;
    private final AudioItem item;

}
