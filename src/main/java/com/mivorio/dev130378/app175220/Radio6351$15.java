/*
 * Listens to a stream info download for one AudioItem. Track info is passed to the activity for
 * display, and for error codes -3 and -1 the returned HTML is kept in lastBadHtml.
 */
package com.mivorio.dev130378.app175220;

final class Radio6351$15 implements StreamInfoTask.DownloadListener {	// anonymous class implements interface StreamInfoTask$DownloadListener
	final Radio6351 radio;
	final AudioItem item;

	Radio6351$15(Radio6351 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.showTrackInfo(item, trackInfo);
	}	// onTrackInfo()
	@Override
	public final void onError(String html, int responseCode) {
		switch (responseCode) {
			case -3: case -1:
				radio.lastBadHtml = html;
				break;
		}
	}	// onError()
}	// anonymous DownloadListener
