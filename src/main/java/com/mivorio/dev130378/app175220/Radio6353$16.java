package com.mivorio.dev130378.app175220;

final class Radio6353$16 implements MetadataCallback {

    Radio6353$16(Radio6353 radio, AudioItem item) {
        owner = radio;
        this.item = item;
    }

	@Override
	public void onMetadata(TrackMetadata metadata) {
		// The pending loader is dropped before the fields are changed, and the scroll offset is
		// reset before the dialog shows.
		owner.removeDialog(3);
		owner.trackInfoLoader = null;
		owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		if ( metadata != null ) {
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// The Shoutcast field is always cleared on this path, and the description comes from the
		// item.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showingTrackInfo = true;
		owner.trackInfoScrollY = 0;
		owner.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}	
	
	final Radio6353 owner;
	final AudioItem item;
}
