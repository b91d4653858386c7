package com.mivorio.dev130378.app175220;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads a live stream's status from its server's Shoutcast page /7.html, whose body is
 * "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song title".
 */
public class StreamInfoTask extends TrackInfoTask<String> {

	/** A listener for the page: its info, or the page and an error code. */
	public interface DownloadListener {
		void onTrackInfo(TrackInfo info);

		void onError(String html, int errorCode);
	}

	private static final int TIMEOUT_MILLIS = 10000;

	public StreamInfoTask(TrackInfoTask.Callback callback) {
		super(callback);
	}

	/** @param streamUris the stream's URL; the page is on its host and port */
	@Override
	protected TrackInfo doInBackground(String... streamUris) {
		try {
			return parse(download(new URL(new URL(streamUris[0]), "/7.html")));
		} catch (IOException e) {
			return TrackInfo.empty();
		}
	}

	private static String download(URL url) throws IOException {
		final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			// Shoutcast servers answer other agents with the stream itself
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			// A non-200 answer fails like a network error.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode());
			}
			final ByteArrayOutputStream page = new ByteArrayOutputStream();
			final InputStream in = connection.getInputStream();
			final byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1;) {
				page.write(buffer, 0, n);
			}
			in.close();
			// ISO-8859-1 maps every byte to a character, so decoding never fails.
			return page.toString("ISO-8859-1");
		} finally {
			connection.disconnect();
		}
	}

	/** @return the page's info, or TrackInfo.empty() when it is no 7.html */
	static TrackInfo parse(String html) {
		// Locale.US keeps lowercasing the same in every locale. The lowercased copy is only
		// searched; the title comes from the original.
		final String lower = html.toLowerCase(Locale.US);
		final int start = lower.indexOf("<body>");
		final int end = lower.indexOf("</body>");
		if (start < 0 || end < start) {
			return TrackInfo.empty();
		}
		// A limit of 7 keeps commas in the title: "1,1,5,100,3,128,Artist, Song" gives the title
		// "Artist, Song".
		final String[] values = html.substring(start + "<body>".length(), end).split(",", 7);
		// Fewer than seven fields means the page is not a 7.html.
		if (values.length != 7) {
			return TrackInfo.empty();
		}
		final TrackInfo info = new TrackInfo();
		try {
			info.currentListeners = Integer.parseInt(values[0].trim());
			info.status = Integer.parseInt(values[1].trim());
			info.peakListeners = Integer.parseInt(values[2].trim());
			info.maxListeners = Integer.parseInt(values[3].trim());
			info.uniqueListeners = Integer.parseInt(values[4].trim());
			info.bitrate = Integer.parseInt(values[5].trim());
		} catch (NumberFormatException e) {
			return TrackInfo.empty();
		}
		// Decodes HTML entities in the title, such as "&amp;".
		info.songTitle = Html.fromHtml(values[6]).toString().trim();
		return info;
	}
}
