package com.mivorio.dev130378.app175220;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL to a file over HTTP.
 */
public final class DownloadUtils {

	/**
	 * Follows a download. onProgress is called after every getChunkSize() bytes and at the end;
	 * returning true aborts the download.
	 */
	public interface ProgressListener {
		int getChunkSize();

		void setTotalBytes(long totalBytes);

		boolean onProgress(long progressBytes);
	}

	private DownloadUtils() {
	}

	/**
	 * Downloads uri to file. An aborted or failed download leaves no file behind.
	 *
	 * @param acceptHeader the Accept header to send, or null
	 * @param unacceptableMimeTypes answers of these types are refused, e.g. an HTML page in place
	 * of the audio file
	 * @throws IOException on a network error, an answer other than 2xx or of an unacceptable type
	 */
	public static void download(String uri, File file, String acceptHeader, Collection<String> unacceptableMimeTypes,
			ProgressListener listener) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
		try {
			if (acceptHeader != null)
				connection.setRequestProperty("Accept", acceptHeader);
			int code = connection.getResponseCode();
			// Integer division keeps the hundreds digit, so 200 to 299 pass and e.g. 304 or 404
			// fail.
			if (code / 100 != 2)
				throw new IOException("HTTP " + code + " for " + uri);
			String contentType = connection.getContentType();
			if (contentType != null && unacceptableMimeTypes != null) {
				// Drops the parameters: "text/html; charset=utf-8" is compared as "text/html".
				String mimeType = contentType.split(";")[0].trim();
				for (String unacceptable : unacceptableMimeTypes)
					if (mimeType.equalsIgnoreCase(unacceptable))
						throw new IOException("Unacceptable content type " + mimeType + " for " + uri);
			}
			// The listener gets -1 when the server sends no length.
			listener.setTotalBytes(connection.getContentLength());
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			boolean complete = false;
			try {
				byte[] buffer = new byte[8192];
				long progressBytes = 0;
				// The first report comes once a whole chunk is read; reads of up to 8192 bytes may
				// overshoot it.
				long nextProgress = listener.getChunkSize();
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
					progressBytes += count;
					if (progressBytes >= nextProgress) {
						// Aborting returns with complete still false, so the finally block deletes
						// the partial file.
						if (listener.onProgress(progressBytes))
							return;
						// Counts from the bytes actually reached, so an overshoot does not pull
						// the next report earlier.
						nextProgress = progressBytes + listener.getChunkSize();
					}
				}
				// The final report always runs, even right after a chunk report; aborting here
				// still discards the whole file.
				complete = !listener.onProgress(progressBytes);
			} finally {
				in.close();
				out.close();
				// Also runs when a read or write throws, so no partial file is left.
				if (!complete)
					file.delete();
			}
		} finally {
			connection.disconnect();
		}
	}
}
