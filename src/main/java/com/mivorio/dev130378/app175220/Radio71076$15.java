/*
 * Passes stream track-info results from StreamInfoTask to the Radio71076 screen for one AudioItem,
 * and on error keeps the returned HTML for codes -3 and -1.
 */
package com.mivorio.dev130378.app175220;

final class Radio71076$15 implements StreamInfoTask.DownloadListener {
	final Radio71076 radio;
	final AudioItem item;

	Radio71076$15(final Radio71076 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		radio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(final String html, final int errorCode) {
		// Any other error code is dropped, leaving lastBadHtml unchanged.
		if (errorCode == -3 || errorCode == -1) 
			radio.lastBadHtml = html;
	}
}
