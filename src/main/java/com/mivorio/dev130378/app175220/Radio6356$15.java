/*
 * Forwards stream info results for one audio item to Radio6356, and stores error content in
 * lastBadHtml only for response codes -3 and -1.
 */
package com.mivorio.dev130378.app175220;

final class Radio6356$15 implements StreamInfoTask.DownloadListener {

	final Radio6356 radio;
	final AudioItem audioItem;

    @Override
    public final void onTrackInfo(TrackInfo info) {
        radio.showTrackInfo(audioItem, info);
    }

    @Override
    public final void onError(String content, int responseCode) {
		if (responseCode == -3 || responseCode == -1) {
	       radio.lastBadHtml = content;
		}
     }

     Radio6356$15(Radio6356 radio, AudioItem audioItem) {
    	 this.radio = radio;
    	 this.audioItem = audioItem;
     }
}
