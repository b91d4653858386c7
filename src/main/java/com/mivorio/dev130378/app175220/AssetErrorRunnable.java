/*
 * Runnable that closes the owner's dialog 3, clears its current task and pending item, and fills
 * the track-info fields with only the item's title and description, with the other fields blank
 * and scroll reset. It then shows dialog 2 and logs an analytics event.
 */
package com.mivorio.dev130378.app175220;

final class AssetErrorRunnable implements Runnable {
	final Radio52832 owner;
	final AudioItem item;

	AssetErrorRunnable(Radio52832 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	@SuppressWarnings("deprecation")
	public final void run() {
		owner.removeDialog(3);
		owner.currentTask = null;
		owner.pendingItem = null;
		owner.trackInfoScrollY = 0;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
