package com.mivorio.dev130378.app175220;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Sets a playlist's asset track as the ringtone, notification or alarm sound: copies it from the
 * app's assets (AUDIO_FOLDER/uri) into the media store, in the shared folder of that sound type,
 * and makes it the default. Answers with the local broadcast RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra("com.mivorio.dev130378.app175220.SetRingtoneService.AUDIO_ITEM");
		String folder = intent.getStringExtra("com.mivorio.dev130378.app175220.SetRingtoneService.AUDIO_FOLDER");
		// A missing type means a ringtone.
		int type = intent.getIntExtra("com.mivorio.dev130378.app175220.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		// Stays ERROR unless every step up to setting the default succeeds; a missing item, uri or
		// folder answers ERROR too.
		String result = "ERROR";
		if (item != null && item.uri != null && folder != null) {
			try {
				InputStream in = getAssets().open(folder + "/" + item.uri);
				try {
					// Only the uri's last path part is kept, and the folder is prefixed: folder
					// "Radio6350" and uri "music/a.mp3" give "Radio6350_a.mp3".
					Uri sound = addToMediaStore(folder + "_" + new File(item.uri).getName(), item.title, type);
					// The entry must exist first, as its URI is where the file is written; copy
					// closes that output stream.
					copy(in, getContentResolver().openOutputStream(sound));
					// Set only after the whole file is written.
					RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
					result = "RINGTONE_SET";
				} finally {
					// Closed even when the media store or the copy fails.
					in.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent broadcast = new Intent("com.mivorio.dev130378.app175220.SetRingtoneService." + result);
		// An intent carrying a category only matches filters that list it, so receivers need
		// CATEGORY_DEFAULT.
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	/**
	 * Adds an entry for a sound file of the given type to the media store.
	 *
	 * @return the entry's URI, to write the file to
	 */
	private Uri addToMediaStore(String name, String title, int type) throws IOException {
		String directory;
		switch (type) {
			case RingtoneManager.TYPE_NOTIFICATION:
				directory = Environment.DIRECTORY_NOTIFICATIONS;
				break;
			case RingtoneManager.TYPE_ALARM:
				directory = Environment.DIRECTORY_ALARMS;
				break;
			// Any type other than notification or alarm goes to the ringtones folder.
			default:
				directory = Environment.DIRECTORY_RINGTONES;
		}
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		values.put(MediaStore.MediaColumns.TITLE, title);
		// Guessed from the name's extension; null for an unknown one.
		values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
		// Only the flag of the given type is true.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		// Before Android 10 the media store takes the file's path, in the shared folder
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
		} else {
			File dir = Environment.getExternalStoragePublicDirectory(directory);
			// Creates the shared folder when absent; an existing one is left as it is.
			dir.mkdirs();
			values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getPath());
		}
		Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		// insert answers null on failure; the exception makes the caller broadcast ERROR.
		if (uri == null)
			throw new IOException("Unable to add " + name + " to the media store");
		return uri;
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1)
				out.write(buffer, 0, count);
		} finally {
			// Closes the output even on a failed read; the input stays the caller's to close.
			out.close();
		}
	}
}
