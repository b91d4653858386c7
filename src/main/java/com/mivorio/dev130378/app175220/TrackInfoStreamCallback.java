/*
 * Passes fetched track info to radio.showTrackInfo; on error types -3 and -1 it stores the message
 * in lastBadHtml, and it ignores all other error types.
 */
package com.mivorio.dev130378.app175220;

final class TrackInfoStreamCallback implements StreamInfoTask.DownloadListener {

	final AudioItem item;
	final Radio124570 radio;

	TrackInfoStreamCallback(Radio124570 radioIn, AudioItem item) {
		radio = radioIn;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String errorMessage, int errorType) {
		switch (errorType) {
		case -3:
		case -1:
			radio.lastBadHtml = errorMessage;
			break;
		}
	}
}
