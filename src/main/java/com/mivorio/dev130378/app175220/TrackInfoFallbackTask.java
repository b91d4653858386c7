package com.mivorio.dev130378.app175220;

final class TrackInfoFallbackTask implements Runnable {
	final Radio71078 this$0;
	final AudioItem val$item;

	TrackInfoFallbackTask(Radio71078 radio, AudioItem item) {
		this.this$0 = radio;
		this.val$item = item;
	}

	@Override
	public final void run() {
		// Same steps as the metadata path except every metadata field is blank, and the analytics
		// label marks the failure.
		this.this$0.removeDialog(3);
		this.this$0.runningTask = null;
		this.this$0.pendingItem = null;
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
