/*
 * Forwards track info for one AudioItem to Radio124571.showTrackInfo; on error codes -3 and -1 it
 * stores the failing URL in lastBadHtml, and it ignores all other codes.
 */
package com.mivorio.dev130378.app175220;

final class Radio124571$15 implements Downloader.DownloadListener {
	final Radio124571 radio;
	final AudioItem item;

	Radio124571$15(Radio124571 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onInfo(TrackInfo info) {
		Radio124571.showTrackInfo(radio, item, info);
	}

	@Override
	public final void onError(String url, int errorCode) {
		switch (errorCode) {
		case -3:
		case -1:
			this.radio.lastBadHtml = url;
			break;
		case -2:
		default:
			return;
		}
	}

}
