/*
 * Checks SetRingtoneService under Robolectric by sending it the request a screen would send and
 * watching its local broadcast answer. setSound builds the request intent and calls onHandleIntent
 * directly. It then drains the main looper, because LocalBroadcastManager delivers through a
 * main-thread handler, and expects the receiver registered in setUp to have recorded exactly one
 * action. The asset test then checks, for the ringtone and alarm types, three things: the default
 * sound URI stored in system settings, its bytes against the asset, and its MediaStore row.
 */
package com.mivorio.dev130378.app175220;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

	/**
	 * Shared prefix of the service's action names and extra keys. Each name is this plus a suffix
	 * such as ERROR or AUDIO_ITEM.
	 */
	private static final String P = "com.mivorio.dev130378.app175220.SetRingtoneService.";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Actions delivered to receiver, in arrival order. Each setSound call clears it.
	 */
	private final List<String> received = new ArrayList<String>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			received.add(intent.getAction());
		}
	};

	@Before
	public void setUp() {
		IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
		filter.addAction(P + "ERROR");
		// An intent with no categories still matches this filter, so the category only lets
		// broadcasts that carry it through as well.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
	}

	@Test
	public void setsAnAssetTrackAsRingtoneAndAsAlarmSound() throws Exception {
		byte[] asset = read(app.getAssets().open("Radio6350/track1.wav"));
		AudioItem item = new AudioItem("track1.wav", "Track 1", "", AudioItem.TrackType.ASSET);
		// Row i belongs to types[i]: the MediaStore flag column that must read 1, and the folder
		// the stored path must hold. For example, TYPE_ALARM pairs with IS_ALARM and
		// "/Alarms/Radio6350_track1".
		String[][] expected = {{MediaStore.Audio.AudioColumns.IS_RINGTONE, "/Ringtones/"}, {MediaStore.Audio.AudioColumns.IS_ALARM, "/Alarms/"}};
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_ALARM};
		for (int i = 0; i < types.length; i++) {
			assertEquals(P + "RINGTONE_SET", setSound(item, types[i]));
			// Reads back the default this type now has in system settings. The same asset is set
			// twice, once per type.
			Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
			assertArrayEquals(asset, read(app.getContentResolver().openInputStream(sound)));
			Cursor cursor = app.getContentResolver().query(sound, new String[]{expected[i][0], MediaStore.MediaColumns.DATA}, null, null, null);
			assertTrue(cursor.moveToFirst());
			assertEquals(1, cursor.getInt(0));
			// The path is also the failure message, so a mismatch shows where the file went.
			assertTrue(cursor.getString(1), cursor.getString(1).contains(expected[i][1] + "Radio6350_track1"));
			cursor.close();
		}
	}

	@Test
	public void answersErrorForATrackNotInTheAssets() {
		AudioItem item = new AudioItem("missing.wav", "Missing", "", AudioItem.TrackType.ASSET);
		assertEquals(P + "ERROR", setSound(item, RingtoneManager.TYPE_NOTIFICATION));
		// A failed request must leave the notification default unset. Nothing sets it earlier in
		// this test, so it reads as null.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
	}

	/** Runs the request a screen sends and returns the service's answer */
	private String setSound(AudioItem item, int type) {
		Intent intent = new Intent(app, SetRingtoneService.class);
		intent.putExtra(P + "AUDIO_ITEM", item);
		// The same folder the first test reads its asset from.
		intent.putExtra(P + "AUDIO_FOLDER", "Radio6350");
		intent.putExtra(P + "RINGTONE_TYPE", type);
		received.clear();
		// Called directly rather than started, so the service's work runs synchronously on the
		// test thread.
		Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
		// The answer sits queued on the main looper until this runs.
		shadowOf(Looper.getMainLooper()).idle();
		// Exactly one answer: none, or both success and error, fails the test.
		assertEquals(1, received.size());
		return received.get(0);
	}

	private static byte[] read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int count;
		// read gives -1 only at end of stream, and a short read copies just count bytes.
		while ((count = in.read(buffer)) != -1)
			out.write(buffer, 0, count);
		in.close();
		return out.toByteArray();
	}
}
