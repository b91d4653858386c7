/*
 * Passes a stream download's results to its Radio6353 owner: track info is shown for the captured
 * item, and error text is kept only for some statuses.
 */
package com.mivorio.dev130378.app175220;

final class Radio6353$15 implements StreamInfoTask.DownloadListener {

    Radio6353$15(Radio6353 radio, AudioItem item) {
        owner = radio;
        this.item = item;
    }

	@Override
	public void onError(String result, int errorStatus) {
		// Statuses other than -3 and -1 are ignored.
		switch (errorStatus) {
		default:
			break;
		case -3:
		case -1:
			// Keep the result text of these failures
			owner.lastBadHtml = result;
			break;
		}
	}

	final Radio6353 owner;
	final AudioItem item;

	@Override
	public void onTrackInfo(TrackInfo info) {
		owner.showTrackInfo(item, info);	
	}
}
