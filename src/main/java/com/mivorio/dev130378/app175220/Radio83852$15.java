package com.mivorio.dev130378.app175220;

final class Radio83852$15 implements TrackInfoDownloader.DownloadListener {
    /**
     * @param paramTrackInfoHtml the HTML the track info callback received.
     * @param result the download result code.
     */
    @Override
    public final void onResult(final String paramTrackInfoHtml, final int result) {
        // Only result codes -3 and -1 keep the HTML
        if (result != -3 && result != -1) {
            return;
        }
        outer.trackInfoHtml = paramTrackInfoHtml;
    }

    /**
     * @param newTrackInfo the track info that was obtained.
     */
    @Override
    public final void onTrackInfo(final TrackInfo newTrackInfo) {
        // The item captured at construction is passed along, so the info is matched to the track
        // that was requested.
        outer.gotTrackInfo(item, newTrackInfo);
    }

    Radio83852$15(final Radio83852 parentActivity, final AudioItem pItem) {
        outer = parentActivity;
        item = pItem;
    }

    private final Radio83852 outer;
    private final AudioItem item;

}
