package com.mivorio.dev130378.app175220;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StreamInfoTaskTest {

	private HttpServer server;
	/**
	 * Volatile because the test thread writes it and the server's handler thread reads it.
	 */
	private volatile String page;

	@Before
	public void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18080), 0);
		server.createContext("/7.html", exchange -> {
			// ISO-8859-1 is one byte per character, so the body length matches the page text.
			final byte[] body = page.getBytes(StandardCharsets.ISO_8859_1);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private TrackInfo fetch() throws Exception {
		final AtomicReference<TrackInfo> result = new AtomicReference<TrackInfo>();
		final StreamInfoTask task = new StreamInfoTask(result::set);
		task.execute("http://127.0.0.1:18080/Radio6350/stream");
		task.get(10, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
		return result.get();
	}

	@Test
	public void readsTheStatusPageOnTheStreamsHostAndPort() throws Exception {
		// Six numbers and then the title, which may itself hold commas. The &amp; entity must come
		// back as &.
		page = "<html><body>12,1,40,100,9,128,Artist, the band &amp; co - Song</body></html>";
		final TrackInfo info = fetch();
		assertEquals(12, info.currentListeners);
		assertEquals(1, info.status);
		assertEquals(40, info.peakListeners);
		assertEquals(100, info.maxListeners);
		assertEquals(9, info.uniqueListeners);
		assertEquals(128, info.bitrate);
		assertEquals("Artist, the band & co - Song", info.getSongTitle());
	}

	@Test
	public void aPageThatIsNoStatusPageGivesTheEmptyInfo() throws Exception {
		page = "<html><body>SHOUTcast Administrator</body></html>";
		assertSame(TrackInfo.empty(), fetch());
		// A non-number in the fourth field makes the whole page count as no status page.
		page = "<html><body>12,1,40,x,9,128,Song</body></html>";
		assertSame(TrackInfo.empty(), fetch());
	}
}
