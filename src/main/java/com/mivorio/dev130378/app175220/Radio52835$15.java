package com.mivorio.dev130378.app175220;

/**
 * Callback to handle a AudioItem's TrackInfo retrieval
 */
final class Radio52835$15 implements StreamInfoTask.DownloadListener {
	
	private final Radio52835 radio;

	private final AudioItem item;

	Radio52835$15(Radio52835 radio, AudioItem audioItem) {
		this.radio = radio;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only error codes -1 and -3 record the HTML as the last bad track-info page; all other
		// codes are ignored.
		switch (errorCode) {
		case -3:
		case -1:
			radio.lastBadTrackInfoHtml = html;
			break;
		}
	}
}
