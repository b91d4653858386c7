package com.mivorio.dev130378.app175220;

final class Radio6353$17 implements Runnable {

    Radio6353$17(Radio6353 radio, AudioItem item) {
        owner = radio;
        this.item = item;
    }

    public final void run() {
        owner.removeDialog(3);
        owner.trackInfoLoader = null;
        owner.pendingItem = null;
        // The scroll offset is reset before the fields are filled, unlike the metadata path,
        // which fills them first.
        owner.trackInfoScrollY = 0;
        owner.trackInfoTitle = item.title;
        // No track details are available on this path, so only the item's title and description
        // are shown.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    final Radio6353 owner;
	final AudioItem item;
}
