package com.mivorio.dev130378.app175220;

// listener for retrieving the stream info
final class Radio71077$15 implements StreamInfoTask.DownloadListener {

    Radio71077$15(Radio71077 radio, AudioItem  item) {
		this.radio = radio;
		this.item = item;
	}
	
	final Radio71077 radio;
	final AudioItem item;

	/**
	 * this method is called when the stream info has been
	 * retrieved
	 * @param result the stream info
	 */
	@Override
	public final void onTrackInfo(final TrackInfo result) {
		this.radio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(final String htmlContent, int errorCode) {
		// Only these two error codes keep the returned HTML; all other errors are ignored without
		// notice.
		if (errorCode == -3 || errorCode == -1) {
			this.radio.lastInvalidHtml = htmlContent;
		}
	}

}
