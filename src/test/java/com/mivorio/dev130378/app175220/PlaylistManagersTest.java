/*
 * For each manager class, found by name, the test registers a receiver for its broadcasts, creates
 * the service and sends it a fixed sequence of intents through onStartCommand. After each intent
 * it idles the worker looper and then the main looper, so every broadcast has arrived before the
 * checks run. Each manager's current-playlist setter, getter and load-intent factory are found by
 * signature through reflection, because their names differ. The order of steps matters: the EXPAND
 * step writes the file that the LOAD, stale and cancel steps then reuse.
 */
package com.mivorio.dev130378.app175220;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs each of the 38 playlist managers through its LOAD, EXPAND and CANCEL intents, as the
 * screens send them, on the service's own worker thread.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {

	/**
	 * Each name becomes the class PACKAGE + name + "_PlaylistManager", while its action and
	 * broadcast names start with PACKAGE + name + ".PlaylistManager.".
	 */
	private static final String[] MANAGERS = { "Audio90244", "Radio100935", "Radio115002", "Radio124570",
			"Radio124571", "Radio125054", "Radio135149", "Radio19988", "Radio19989", "Radio19990", "Radio19991",
			"Radio19992", "Radio52831", "Radio52832", "Radio52833", "Radio52834", "Radio52835", "Radio52837",
			"Radio52838", "Radio52839", "Radio52840", "Radio52841", "Radio52842", "Radio6350", "Radio6351",
			"Radio6352", "Radio6353", "Radio6354", "Radio6355", "Radio6356", "Radio6357", "Radio71073",
			"Radio71074", "Radio71075", "Radio71076", "Radio71077", "Radio71078", "Radio83852" };
	private static final String PACKAGE = "com.mivorio.dev130378.app175220.";
	private static final String EXTRA = PACKAGE + "PlaylistManager.extra.";
	/**
	 * The playlist id that every manager must report after expanding or loading. Whatever its own
	 * name, each manager is fed Radio6350's resource arrays.
	 */
	private static final String PATH = "Radio6350/radio_playlist_175220_130378_6350";

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> broadcasts = new ArrayList<Intent>();

	@Test
	public void everyManagerExpandsSavesLoadsRefusesMissingAndStaleFilesAndCancels() throws Exception {
		for (String name : MANAGERS) {
			final Class<? extends IntentService> type = Class.forName(PACKAGE + name + "_PlaylistManager").asSubclass(IntentService.class);
			final String prefix = PACKAGE + name + ".PlaylistManager.";
			final String filename = name + "_playlist.json";
			// A new receiver for each manager, all adding to the same list. None is unregistered,
			// but each filter matches only its own manager's prefix.
			listen(prefix + "broadcast.");
			final IntentService manager = Robolectric.buildService(type).create().get();

			// EXPAND the list a screen hands over (path, no tracks) from the screen's arrays, and save it
			final Playlist.PlaylistExpander unexpanded = new Playlist.PlaylistExpander(app);
			unexpanded.path = PATH;
			unexpanded.baseUrl = "http://127.0.0.1:18080/Radio6350/";
			unexpanded.extras = "extras";
			// The static void(Playlist) method sets the manager's current playlist to the
			// unexpanded list that the EXPAND intent then fills in.
			staticMethod(type, void.class, Playlist.class).invoke(null, unexpanded.build());
			run(manager, expand(prefix, type, filename));
			assertEquals(name, PATH, received(prefix + "broadcast.PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
			assertNotNull(name, received(prefix + "broadcast.PLAYLIST_SAVED"));
			assertTrue(name, app.getFileStreamPath(filename).isFile());

			// LOAD it back with the manager's own load intent: the same list
			final Method current = staticMethod(type, Playlist.class);
			// The current playlist is cleared first, so the list read afterwards can only have
			// come from the saved file.
			staticMethod(type, void.class, Playlist.class).invoke(null, (Playlist) null);
			run(manager, (Intent) staticMethod(type, Intent.class, Context.class, String.class).invoke(null, app, filename));
			assertEquals(name, PATH, received(prefix + "broadcast.PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
			final Playlist loaded = (Playlist) current.invoke(null);
			// The expected values follow Radio6350's arrays: three tracks, the second a remote
			// track under the base URL and the third a live stream.
			assertEquals(name, 3, loaded.size());
			assertEquals(name, "Radio6350", loaded.folder);
			assertEquals(name, "http://127.0.0.1:18080/Radio6350/track2.wav", loaded.getItem(1).uri);
			assertEquals(name, "Radio6350 remote track", loaded.getItem(1).title);
			assertTrue(name, loaded.getItem(2).type.isLiveStream());
			// A manager that keeps the base URL or the extras keeps each in its own place
			assertFalse(name, "extras".equals(loaded.baseUrl) || unexpanded.baseUrl.equals(loaded.extras));

			// A missing file, and one older than the max age, are not loaded
			run(manager, load(prefix, type, "missing.json", 0L));
			assertEquals(name, PlaylistStatus.NOT_FOUND.name(),
					received(prefix + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
			// The file's modification time is set two days back while the load below allows only
			// one day, so the manager must answer STALE instead of loading it.
			assertTrue(app.getFileStreamPath(filename).setLastModified(System.currentTimeMillis() - 2 * 86400000L));
			run(manager, load(prefix, type, filename, 86400000L));
			assertEquals(name, PlaylistStatus.STALE.name(),
					received(prefix + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

			// After CANCEL the instance loads nothing more
			run(manager, new Intent(prefix + "action.CANCEL", null, app, type));
			run(manager, load(prefix, type, filename, 0L));
			assertEquals(name, PlaylistStatus.CANCELLED_LOADING.name(),
					received(prefix + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
			assertFalse(name, hasReceived(prefix + "broadcast.PLAYLIST_LOADED"));
			// and expands nothing: the cancel is told once
			staticMethod(type, void.class, Playlist.class).invoke(null, unexpanded.build());
			run(manager, expand(prefix, type, filename));
			assertEquals(name, PlaylistStatus.CANCELLED_EXPANDING.name(),
					received(prefix + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
			// Since run clears the list first, a size of one means the EXPAND after CANCEL
			// produced only its error, with no EXPANDED or SAVED broadcast.
			assertEquals(name, 1, broadcasts.size());
		}
	}

	/**
	 * Points the EXPAND intent at Radio6350's four resource arrays, names the file to write and
	 * asks for a save after expanding, which is what produces PLAYLIST_SAVED.
	 */
	private Intent expand(String prefix, Class<?> type, String filename) {
		return new Intent(prefix + "action.EXPAND", null, app, type)
				.putExtra(EXTRA + "FILES_RES_ID", R.array.Radio6350_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio6350_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio6350_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio6350_track_types)
				.putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	/**
	 * Builds a LOAD intent carrying the file name and the greatest age, in milliseconds, that the
	 * file may have.
	 */
	private Intent load(String prefix, Class<?> type, String filename, long maxAge) {
		return new Intent(prefix + "action.LOAD", null, app, type).putExtra(EXTRA + "FILENAME", filename)
				.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
	}

	/** Starts the manager with the intent and waits until its worker thread and the main thread are idle. */
	private void run(IntentService manager, Intent intent) throws Exception {
		// Cleared before each intent, so received and hasReceived see only the broadcasts this
		// intent caused.
		broadcasts.clear();
		// Calling onStartCommand directly queues the intent on the IntentService's worker looper,
		// and nothing runs until that looper is idled.
		manager.onStartCommand(intent, 0, 1);
		// mServiceLooper is IntentService's private worker looper, so it is read through
		// reflection.
		final Field looper = IntentService.class.getDeclaredField("mServiceLooper");
		looper.setAccessible(true);
		shadowOf((Looper) looper.get(manager)).idle();
		// The main looper is idled after the worker, so local broadcasts posted to the main thread
		// get delivered.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void listen(String broadcastPrefix) {
		final IntentFilter filter = new IntentFilter();
		for (String action : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" })
			filter.addAction(broadcastPrefix + action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
	}

	private boolean hasReceived(String action) {
		for (Intent intent : broadcasts)
			if (intent.getAction().equals(action)) return true;
		return false;
	}

	private Intent received(String action) {
		for (Intent intent : broadcasts)
			if (intent.getAction().equals(action)) return intent;
		// The failure message lists every broadcast that did arrive.
		throw new AssertionError("no " + action + " among " + broadcasts);
	}

	/** @return the manager's one static method with this signature (their names differ) */
	private static Method staticMethod(Class<?> type, Class<?> returns, Class<?>... parameters) {
		// The first match wins, and getDeclaredMethods has no fixed order, so each signature must
		// be unique among the manager's static methods.
		for (Method method : type.getDeclaredMethods()) {
			if (Modifier.isStatic(method.getModifiers()) && method.getReturnType() == returns
					&& java.util.Arrays.equals(method.getParameterTypes(), parameters)) {
				// Lets the test invoke methods that are not public.
				method.setAccessible(true);
				return method;
			}
		}
		throw new AssertionError(type.getSimpleName() + " has no static " + returns.getSimpleName() + " method");
	}
}
