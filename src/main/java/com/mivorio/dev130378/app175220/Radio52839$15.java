package com.mivorio.dev130378.app175220;

/**
 * A listener for the track info loader.
 */
final class Radio52839$15 implements StreamInfoTask.DownloadListener {
	/**
	 * The outer class.
	 */
	final Radio52839 radio;

	/**
	 * The track that was selected.
	 */
	final AudioItem track;

	Radio52839$15(final Radio52839 radio, final AudioItem track) {
		super();
		this.radio = radio;
		this.track = track;
	}

	@Override
    public final void onTrackInfo(TrackInfo result) {
		radio.showTrackInfo(track, result);
    }

	@Override
    public final void onError(
    		String html, int errorCode) {

		// only these two error codes keep the response text
		if ((errorCode == -3)
				|| (errorCode == -1)) {
			radio.lastBadHtml = html;
		}
    }
}
