/*
 * Listener for one AudioItem's track-info download: it passes results to Radio71075, and for two
 * response codes it keeps the returned HTML in the radio's lastBadHtml.
 */
package com.mivorio.dev130378.app175220;

final class Radio71075$15 implements StreamInfoTask.DownloadListener {
	final Radio71075		radio;
	final AudioItem			item;

	Radio71075$15(Radio71075 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String html, int responseCode) {
		// Other codes are ignored, and lastBadHtml keeps its previous value.
		if ((responseCode == -3) || (responseCode == -1)) {
			radio.lastBadHtml = html;
		}
	}
	
}
