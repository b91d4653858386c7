/*
 * Fills the track-info fields for one item from loaded metadata, then opens dialog 2 after closing
 * dialog 3. Title and description always come from the item itself.
 */
package com.mivorio.dev130378.app175220;

final class TrackMetadataCallback implements MetadataCallback {
	final Radio71078 this$0;
	final AudioItem val$item;

	TrackMetadataCallback(Radio71078 radio, AudioItem item) {
		this.this$0 = radio;
		this.val$item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		this.this$0.removeDialog(3);
		Radio71078.access$5200(this.this$0);
		this.this$0.trackInfoTitle = this.val$item.title;
		// With null metadata, artist, album and year are set to empty strings rather than left
		// holding a previous item's values.
		if (metadata != null) {
			this.this$0.trackInfoArtist = metadata.artist;
			this.this$0.trackInfoAlbum = metadata.album;
			this.this$0.trackInfoYear = metadata.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		// Metadata carries no shoutcast field, so it is always cleared here.
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		Radio71078.access$5000(this.this$0);
		this.this$0.showingTrackInfo = true;
		Radio71078.access$5400(this.this$0);
		this.this$0.showDialog(2);
		// The label separates this path from the AssetFileDescriptor fallback in analytics.
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
