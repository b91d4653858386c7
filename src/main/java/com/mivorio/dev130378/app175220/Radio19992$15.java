/*
 * Forwards a ready TrackInfo with the captured AudioItem to radio.showTrackInfo; onFocusChanged
 * overwrites radio.lastBadHtml, leaving earlier text in place for other codes.
 */
package com.mivorio.dev130378.app175220;

final class Radio19992$15 implements StreamInfoTask.DownloadListener {
	
	final Radio19992 radio;
	final AudioItem item;
	
	Radio19992$15(Radio19992 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackReady(TrackInfo trackInfo) {
  	radio.showTrackInfo(item, trackInfo);
	}
	
	@Override
	public final void onFocusChanged(String focusChange, int html) {
			// only remember the text for codes -3 and -1
			if (html != -3 && html != -1) {
				return;
			}
			radio.lastBadHtml = focusChange;
	}

}
