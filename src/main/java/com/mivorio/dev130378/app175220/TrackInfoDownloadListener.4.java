/*
 * Passes downloaded track info to the radio for display. On an error whose new state is -3 or -1,
 * it stores the returned HTML on the radio.
 */
package com.mivorio.dev130378.app175220;

final class TrackInfoDownloadListener implements StreamInfoTask.DownloadListener
{
	
	final Radio19990 radio;
	
	final AudioItem item;
	
	
	TrackInfoDownloadListener(Radio19990 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	
	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		radio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String html, int newState)
	{
		// Any other error state leaves the previously stored HTML unchanged.
		if (newState == -3 ||
				newState == -1)
		{
			radio.lastInvalidTrackInfoHtml = html;
		}
	}
}
