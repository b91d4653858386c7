/*
 * Receives stream-info download results for one audio item and forwards them to the Audio90244
 * instance. Track info goes to showTrackInfo for display, and the URL from the two listed error
 * statuses is stored there as fallbackUrl.
 */
package com.mivorio.dev130378.app175220;

final class AudioTrackCallback implements StreamInfoTask.DownloadListener {

    private final Audio90244 activity;
    private final AudioItem audioItem;

    AudioTrackCallback(Audio90244 audioService, AudioItem audioItem) {
        activity = audioService;
        this.audioItem = audioItem;
    }

    @Override
    public final void onError(String url, int status) {
        // Only these two status codes keep the URL
        if (status == -3
            || status == -1) {
            activity.fallbackUrl = url;
        }
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        Audio90244.showTrackInfo(this.activity, audioItem, trackInfo);
    }
}
