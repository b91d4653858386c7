/*
 * Metadata callback that closes the owner's dialog 3, clears its task and pending item, fills the
 * track-info fields from the item and the received metadata, then shows dialog 2 and logs an
 * analytics event.
 */
package com.mivorio.dev130378.app175220;

final class MetadataLoadListener implements MetadataCallback {
	final Radio52832 owner;
	final AudioItem item;

	MetadataLoadListener(Radio52832 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		owner.removeDialog(3);
		owner.currentTask = null;
		owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		// A null metadata still opens the dialog, with artist, album and year left blank.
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
		owner.showingTrackInfo = true;
		owner.trackInfoScrollY = 0;
		//noinspection deprecation
		owner.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
