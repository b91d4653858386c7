package com.mivorio.dev130378.app175220;

/**
 * Passes a finished track-info download on to Radio135149.
 */
final class TrackInfoDownloadListener implements StreamInfoTask.DownloadListener {
	private final Radio135149 radio;
	private final AudioItem item;
	
	TrackInfoDownloadListener(Radio135149 r, AudioItem i) {
		radio = r;
		item = i;
	}
	
	/**
	 * Called after track info has been loaded.
	 */ 
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.showTrackInfo(item, trackInfo);
	}
	
	/**
	 * Called if loading track info fails. Only the HTML of error codes -3 and -1 is remembered.
	 */
	@Override
	public final void onError(String html, int error) {
		// Other error codes are dropped, and lastBadTrackInfoHtml keeps its previous value.
		if (error == -3 || error == -1)
			radio.lastBadTrackInfoHtml = html;
	}
}
