/*
 * Handles the result of a StreamInfoTask download for one AudioItem. Loaded track info goes to
 * Radio71078 together with that item, and error html is stored only for selected codes.
 */
package com.mivorio.dev130378.app175220;

final class TrackInfoDownloadListener implements StreamInfoTask.DownloadListener {
	final Radio71078 radio;
	final AudioItem item;

	TrackInfoDownloadListener(Radio71078 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		Radio71078.access$3100(this.radio, this.item, trackInfo);
	}

	@Override
	public final void onError(String html, int code) {
		// Keep the html only for codes -1 and -3
		switch (code) {
			// The default branch comes first but matches only codes other than -1 and -3. Those
			// two fall out of the switch to the assignment.
			default:
				return;
			case -1:
			case -3:
		}
		this.radio.lastBadHtml = html;
	}
}
