/*
 * Forwards stream-info results for one item to the owner: track info goes to showTrackInfo, error
 * codes -3 and -1 keep their message in lastBadHtml, and other errors are ignored.
 */
package com.mivorio.dev130378.app175220;

final class StreamInfoListener implements StreamInfoTask.DownloadListener {
	final Radio52832 owner;
	final AudioItem item;

	StreamInfoListener(Radio52832 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String message, int code) {
		if (code == -3 || code == -1) {
			owner.lastBadHtml = message;
		}
	}
}
