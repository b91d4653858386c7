/*
 * Relays a track-info download result to the radio: a success shows the info for the item this
 * listener was built with, and an error may record the response HTML on the radio.
 */
package com.mivorio.dev130378.app175220;

final class TrackInfoDownloadListener implements TrackInfoDownloader.DownloadListener {
	final Radio19989 radio;
	final AudioItem item;
	TrackInfoDownloadListener(final Radio19989 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoDownloaded(final TrackInfo info) {
		radio.showTrackInfo(item, info);
	}

	@Override
	public final void onDownloadError(final String html, final int errorCode) {
		// Only error codes -3 and -1 keep the received response
		if (errorCode == -3 || errorCode == -1) {
			radio.lastBadHtml = html;
		}
	}
}
