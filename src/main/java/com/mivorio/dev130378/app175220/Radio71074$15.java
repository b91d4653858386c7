/*
 * Download listener for one activity and audio item: track info is passed to showTrackInfo, and
 * some errors keep the raw response.
 */
package com.mivorio.dev130378.app175220;

final class Radio71074$15 implements StreamInfoTask.DownloadListener
{
	final com.mivorio.dev130378.app175220.Radio71074 radio;
	final AudioItem item;

	@Override
	public final void onInfo(TrackInfo trackinfo)
	{
		radio.showTrackInfo(item, trackinfo);
	}

	@Override
	public final void onError(String response, int errorCode)
	{
		// Keep the response only for these error codes
		switch (errorCode)
		{
		// Any other code leaves lastBadHtml unchanged.
		case -3:
		case -1:
			radio.lastBadHtml = response;
			break;
		}
	}

	Radio71074$15(com.mivorio.dev130378.app175220.Radio71074 radio1, AudioItem audioitem)
	{
		radio = radio1;
		item = audioitem;
	}
}
