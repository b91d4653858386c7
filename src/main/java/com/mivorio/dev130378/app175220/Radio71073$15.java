/*
 * Download callback for one radio screen and item. Loaded track info is shown for that item, and
 * for failure codes -3 and -1 the error text is stored in lastBadHtml.
 */
package com.mivorio.dev130378.app175220;

final class Radio71073$15 implements Downloader.DownloadListener
{
	final Radio71073 radio;
	final AudioItem item;
	
	Radio71073$15(Radio71073 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo info)
	{
		Radio71073.showTrackInfo(radio, item, info);
	}

	@Override
	public final void onDownloadFailed(String error, int code)
	{
		switch (code)
		{
			// Drop through
			case -3:
			case -1:
				radio.lastBadHtml = error;
				break;

			default:
				break;
		}
	}
}
