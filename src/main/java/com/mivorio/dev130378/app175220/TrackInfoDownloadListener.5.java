/*
 * Passes track-info download results to radio: stream info is shown for the stored item, and for
 * error codes -1 or -3 the raw response is kept in lastBadHtml; other codes are ignored.
 */
package com.mivorio.dev130378.app175220;

final class TrackInfoDownloadListener implements TrackInfoDownloader.DownloadListener {
	final Radio52834 radio;
	final AudioItem item;

	TrackInfoDownloadListener(Radio52834 _radio, AudioItem _item) {
		radio = _radio;
		item = _item;
	}

	@Override
	public final void onStreamInfo(TrackInfo trackInfo) {			    
		radio.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onDownloadError(String response, int trackNumber) {
		if (trackNumber == -1 || trackNumber == -3) {
			radio.lastBadHtml = response;
		}
	}

}
