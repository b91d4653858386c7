/*
 * Runs the offline cache end to end. Each test starts an AudioCacheService on Radio6350_cache.dat
 * and waits for its first load, then drives it with intents and calls and checks its local
 * broadcasts, item states and files. Services the cache starts are run by startPendingServices,
 * one instance per class. awaitBroadcast alternates idling the main looper, running those starts
 * and scanning what was received. A loopback HttpServer serves the asset track, an HTML page and a
 * 3 MB file whose tail waits on the release latch, so a download can be caught midway.
 */
package com.mivorio.dev130378.app175220;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The offline cache driven through AudioCacheService's intents and calls, with the services it
 * starts run as the system would run them and the tracks served by a loopback server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

	private static final String P = "com.mivorio.dev130378.app175220.";
	private static final String CACHE_FILE = "Radio6350_cache.dat";
	private static final String OTHER_FILE = "audio_cache.dat";
	private static final String BASE = "http://127.0.0.1:18080/Radio6350/";

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> received = new ArrayList<Intent>();
	/**
	 * Keyed by class, so a second start of a class reaches the instance already created.
	 */
	private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<Class<?>, ServiceController<? extends Service>>();
	/**
	 * Released once by a test to let slow.wav finish, and again in tearDown so no handler is left
	 * waiting.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			received.add(intent);
		}
	};
	private HttpServer server;
	private byte[] track;
	/**
	 * Set on a server executor thread and read on the test thread.
	 */
	private volatile String acceptHeader;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;
	private int startId;

	@Before
	public void setUp() throws Exception {
		track = read(app.getAssets().open("Radio6350/track1.wav"));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18080), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		// Serves the bytes of the asset track1.wav, so a download can be compared byte for byte,
		// and keeps the Accept header that was sent.
		server.createContext("/Radio6350/track2.wav", exchange -> {
			acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
			exchange.getResponseHeaders().set("Content-Type", "audio/wav");
			exchange.sendResponseHeaders(200, track.length);
			exchange.getResponseBody().write(track);
			exchange.close();
		});
		// A 200 answer whose body is an HTML page rather than audio.
		server.createContext("/Radio6350/portal", exchange -> {
			byte[] page = "<html><body>Sign in</body></html>".getBytes("UTF-8");
			exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		// Sends 1 KB of a 3 MB file, then the rest once the test lets it
		server.createContext("/Radio6350/slow.wav", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/wav");
			// 3 << 20 = 3,145,728 bytes are declared; 1,024 go out now and the other 3,144,704
			// after the latch.
			exchange.sendResponseHeaders(200, 3 << 20);
			OutputStream out = exchange.getResponseBody();
			try {
				out.write(new byte[1024]);
				out.flush();
				// After 20 seconds without a release, the rest is written anyway.
				release.await(20, TimeUnit.SECONDS);
				out.write(new byte[(3 << 20) - 1024]);
			} catch (IOException | InterruptedException e) {
				// The downloader hung up
			}
			exchange.close();
		});
		server.start();

		IntentFilter filter = new IntentFilter();
		// The downloader's own CANCELLED is added next; broadcasts of other actions are not
		// recorded.
		for (String action : new String[]{"STATUS_CHANGE", "DOWNLOADED", "DOWNLOADING", "ALREADY_IN_CACHE", "DELETED", "LOADED", "SAVED", "CANCELLED", "ERROR"})
			filter.addAction(P + "AudioCache.broadcast." + action);
		filter.addAction(P + "FileDownloader.broadcast.CANCELLED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		startCacheService();
	}

	@After
	public void tearDown() {
		release.countDown();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		if (controller != null)
			controller.destroy();
		for (ServiceController<? extends Service> started : running.values())
			started.destroy();
		// Puts null for both cache files used here, the same step
		// savedCacheIsLoadedByTheNextService takes before a new service must load from disk.
		AudioCacheService.putCacheMap(CACHE_FILE, null);
		AudioCacheService.putCacheMap(OTHER_FILE, null);
		server.stop(0);
	}

	/** A new AudioCacheService on the screen's cache file, after its first load */
	private void startCacheService() throws Exception {
		// Created but given no command; tests send their intents through this controller.
		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = controller.get();
		// switchFile starts the load whose LOADED or ERROR is awaited once the services it asked
		// for have run.
		service.switchFile(CACHE_FILE);
		startPendingServices();
		awaitBroadcast("LOADED", "ERROR");
		// Emptied so a test sees only the broadcasts its own steps cause.
		received.clear();
	}

	@Test
	public void downloadsATrackIntoTheCacheAndDeletesIt() throws Exception {
		String uri = BASE + "track2.wav";
		sendToCache("DOWNLOAD", uri);
		awaitBroadcast("DOWNLOADING");
		Intent downloaded = awaitBroadcast("DOWNLOADED");
		assertEquals("audio/*", acceptHeader);
		String path = downloaded.getStringExtra(P + "extra.TO_PATH");
		// DOWNLOADED carries the written path, which must equal the path the service gives for the
		// URI.
		assertEquals(service.getFilePath(uri), path);
		assertArrayEquals(track, Files.readAllBytes(new File(path).toPath()));
		CacheItem item = service.getItem(uri);
		assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
		assertTrue(item.downloaded);
		// The screens look the file up by the item's file name
		assertEquals(path, service.getFilePath(item.fileName));
		// Asked again, the track is reported as cached and the service leaves the foreground
		sendToCache("DOWNLOAD", uri);
		awaitBroadcast("ALREADY_IN_CACHE");
		assertTrue(shadowOf(service).isForegroundStopped());

		sendToCache("DELETE", uri);
		assertEquals(path, awaitBroadcast("DELETED").getStringExtra(P + "extra.TO_PATH"));
		assertFalse(new File(path).exists());
		assertFalse(service.isInCache(uri));
		// After DELETE the item stays known, back in READY.
		assertEquals(CacheItem.CacheState.READY, service.getItem(uri).state);
	}

	@Test
	public void refusesAnHtmlPageInPlaceOfTheTrack() throws Exception {
		String uri = BASE + "portal";
		sendToCache("DOWNLOAD", uri);
		// Though the server answers 200, the HTML body ends in ERROR, with neither a cache entry
		// nor a file left.
		awaitBroadcast("ERROR");
		assertEquals(CacheItem.CacheState.ERROR, service.getItem(uri).state);
		assertFalse(service.isInCache(uri));
		assertFalse(new File(service.getFilePath(uri)).exists());
	}

	@Test
	public void cancelsARunningDownload() throws Exception {
		String uri = BASE + "slow.wav";
		sendToCache("DOWNLOAD", uri);
		String path = awaitBroadcast("DOWNLOADING").getStringExtra(P + "extra.TO_PATH");
		// Cancels while the server holds back all but the first 1 KB, so the download is still
		// under way.
		service.cancelDownload(uri);
		startPendingServices();
		// Taken out of running so tearDown does not destroy it again; it must already have stopped
		// itself.
		ServiceController<? extends Service> downloader = running.remove(FileDownloader.class);
		assertTrue(shadowOf(downloader.get()).isStoppedBySelf());
		downloader.destroy();
		awaitBroadcast("FileDownloader.broadcast.CANCELLED");
		// Lets the server send the rest, so the blocked read returns.
		release.countDown();
		// The download loop ends at the next chunk and reports the cancel again
		awaitBroadcast("FileDownloader.broadcast.CANCELLED");
		assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(uri).state);
		assertFalse(service.isInCache(uri));
		assertFalse(new File(path).exists());
	}

	@Test
	public void downloadFinishedAfterASwitchIsSavedInTheCacheFileItWasStartedFor() throws Exception {
		String uri = BASE + "slow.wav";
		sendToCache("DOWNLOAD", uri);
		String path = awaitBroadcast("DOWNLOADING").getStringExtra(P + "extra.TO_PATH");
		// The switch comes while slow.wav is held at 1 KB, and its end is let through only
		// afterwards.
		service.switchFile(OTHER_FILE);
		startPendingServices();
		release.countDown();
		assertEquals(path, awaitBroadcast("DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
		// A separate map reads CACHE_FILE from disk to check that the finished download was
		// recorded there.
		AudioCacheMap saved = new AudioCacheMap(null);
		saved.load(app, CACHE_FILE, new CancellableTask());
		assertTrue(saved.isInCache(uri));
		assertEquals(CacheItem.CacheState.DOWNLOADED, saved.getState(uri));
		assertEquals(path, saved.getPath(uri));
		assertEquals(3 << 20, new File(path).length());
		// The service, now on OTHER_FILE, holds no item for the URI.
		assertFalse(service.hasItem(uri));
	}

	@Test
	public void savedCacheIsLoadedByTheNextService() throws Exception {
		// Sets state, progress and the downloaded flag on two items so each value's trip through
		// the saved file can be checked.
		service.setStatus(BASE + "a.wav", CacheItem.CacheState.QUEUED);
		service.setProgress(BASE + "a.wav", 1234);
		service.setDownloaded(BASE + "b.wav", true);
		service.setStatus(BASE + "b.wav", CacheItem.CacheState.PAUSED);
		controller.withIntent(new Intent(P + "AudioCache.action.SAVE_CACHE")).startCommand(0, 1);
		startPendingServices();
		assertEquals(CACHE_FILE, awaitBroadcast("SAVED").getStringExtra(P + "extra.FILENAME"));

		// The service is destroyed and null is put for CACHE_FILE before a new service starts,
		// whose first load must bring these values back.
		controller.destroy();
		AudioCacheService.putCacheMap(CACHE_FILE, null);
		startCacheService();
		CacheItem a = service.getItem(BASE + "a.wav");
		CacheItem b = service.getItem(BASE + "b.wav");
		assertEquals(CacheItem.CacheState.QUEUED, a.state);
		assertEquals(1234, a.progress);
		assertFalse(a.downloaded);
		assertEquals(CacheItem.CacheState.PAUSED, b.state);
		assertTrue(b.downloaded);
	}

	private void sendToCache(String action, String uri) throws Exception {
		// The cache always gets start id 1; what it starts in turn is run straight after.
		controller.withIntent(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra.FROM_URI", uri)).startCommand(0, 1);
		startPendingServices();
	}

	/** Starts the services the cache started, as the system would: one instance per class */
	private void startPendingServices() throws Exception {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			ServiceController<? extends Service> started = running.get(type);
			// A class seen before keeps its controller and instance, which gets one more
			// onStartCommand, as the system does for a running service.
			if (started == null) {
				started = Robolectric.buildService(type, intent).create();
				running.put(type, started);
			}
			// startId is shared by all started services and grows with each start.
			started.withIntent(intent).startCommand(0, ++startId);
		}
	}

	/**
	 * Waits for the first of the broadcasts (AudioCache.broadcast.NAME, or a full NAME with a dot)
	 * while the services run, and takes it and those before it off the received list.
	 */
	private Intent awaitBroadcast(String... names) throws Exception {
		// Gives up after 20 seconds, the same span the slow.wav handler waits.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			// Idling the main looper delivers queued local broadcasts.
			shadowOf(Looper.getMainLooper()).idle();
			startPendingServices();
			for (int i = 0; i < received.size(); i++) {
				for (String name : names) {
					// "DOWNLOADED" matches P + "AudioCache.broadcast.DOWNLOADED"; a dotted name
					// such as "FileDownloader.broadcast.CANCELLED" is appended to P as it stands.
					if (received.get(i).getAction().equals(P + (name.contains(".") ? name : "AudioCache.broadcast." + name))) {
						Intent intent = received.get(i);
						// Dropping the match and all before it lets a later call find a second
						// broadcast of the same action, as cancelsARunningDownload needs.
						received.subList(0, i + 1).clear();
						return intent;
					}
				}
			}
			// The pause gives the download and server threads time between polls.
			Thread.sleep(10);
		}
		fail("No broadcast " + String.join(" or ", names) + "; received " + received);
		return null;
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int count;
		while ((count = in.read(buffer)) != -1)
			out.write(buffer, 0, count);
		in.close();
		return out.toByteArray();
	}
}
