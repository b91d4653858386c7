package com.mivorio.dev130378.app175220;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache's items, keyed by track URI, and the file in the app's files folder that keeps
 * them. The downloaded files themselves live in {@link #getDirectory()}. Screens read the items
 * on worker threads, so the map is concurrent.
 */
public class AudioCacheMap {

	public interface DeleteCallback {
		void onFileDeleted(String cacheKey, String path, boolean success);
	}

	/**
	 * Shared by every holder, so items added through it are seen by all of them.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	private final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();
	public AudioCacheControl.StatusListener statusListener;
	public DeleteCallback deleteCallback;

	public AudioCacheMap(DeleteCallback deleteCallback) {
		this.deleteCallback = deleteCallback;
	}

	/**
	 * Reads the items saved in the app's file filename. Stops early, with the items read so far,
	 * once the token is cancelled.
	 *
	 * @throws java.io.FileNotFoundException when no such file was saved
	 */
	public void load(Context context, String filename, CancellationToken token) throws IOException {
		// The format is an int count, then per item: key, state name, downloaded flag, file name
		// and progress. It must match save field for field.
		DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
		try {
			int count = in.readInt();
			for (int i = 0; i < count && !token.isCancelled(); i++) {
				String key = in.readUTF();
				CacheItem item = new CacheItem();
				// valueOf throws IllegalArgumentException for a state name the enum no longer has.
				item.state = CacheItem.CacheState.valueOf(in.readUTF());
				item.downloaded = in.readBoolean();
				item.fileName = in.readUTF();
				item.progress = in.readInt();
				// Loaded items replace items under the same key; items missing from the file are
				// kept.
				items.put(key, item);
			}
		} finally {
			in.close();
		}
	}

	/**
	 * Writes the items to the app's file filename. The file is replaced only by a complete save:
	 * a cancelled save leaves it as it was.
	 */
	public void save(Context context, String filename, CancellationToken token) throws IOException {
		File file = context.getFileStreamPath(filename);
		// The temp file sits in the same folder so the rename below stays on one file system.
		File temp = File.createTempFile(filename, ".tmp", file.getParentFile());
		// A snapshot, so the count written matches the entries written even while other threads
		// change the map.
		List<Map.Entry<String, CacheItem>> entries = new ArrayList<Map.Entry<String, CacheItem>>(items.entrySet());
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)));
		try {
			// A cancelled save writes fewer entries than this count, which is why its temp file is
			// thrown away below.
			out.writeInt(entries.size());
			for (Map.Entry<String, CacheItem> entry : entries) {
				if (token.isCancelled())
					break;
				CacheItem item = entry.getValue();
				out.writeUTF(entry.getKey());
				out.writeUTF(item.state.name());
				out.writeBoolean(item.downloaded);
				out.writeUTF(item.fileName);
				out.writeInt(item.progress);
			}
		} finally {
			out.close();
		}
		if (token.isCancelled())
			temp.delete();
		else if (!temp.renameTo(file))
			throw new IOException("Unable to write " + file);
	}

	/**
	 * Copies the other map's items into this one; they replace items under the same keys.
	 */
	public void merge(AudioCacheMap other) {
		// The CacheItem objects are shared, not copied, so later changes through either map show
		// in both.
		items.putAll(other.items);
	}

	public boolean hasItem(String key) {
		return key != null && items.containsKey(key);
	}

	/**
	 * @return whether the item's file is downloaded
	 */
	public boolean isInCache(String key) {
		return hasItem(key) && items.get(key).downloaded;
	}

	public CacheItem getItem(String key) {
		CacheItem item = key != null ? items.get(key) : null;
		// Never null: a null or unknown key gets the empty item.
		return item != null ? item : CacheItem.emptyItem();
	}

	public CacheItem.CacheState getState(String key) {
		return getItem(key).state;
	}

	/**
	 * Sets the item's state, adding the item if it is new, and tells the status listener when the
	 * state changes.
	 */
	public void setState(String key, CacheItem.CacheState state) {
		CacheItem item = item(key);
		if (item.state != state) {
			item.state = state;
			if (statusListener != null)
				statusListener.onStatusChanged(key, state);
		}
	}

	public void setDownloaded(String key, boolean downloaded) {
		item(key).downloaded = downloaded;
	}

	public void setProgress(String key, int progress) {
		item(key).progress = progress;
	}

	/**
	 * @return the path of the file for a cache key, or of a file name in the cache directory
	 * (the {@link CacheItem#fileName} screens pass); "" for a key without a file
	 */
	public String getPath(String key) {
		CacheItem item = key != null ? items.get(key) : null;
		// A key that is not in the map is taken as the file name itself, so "a.mp3" gives the
		// cache directory's "a.mp3".
		String name = item != null ? item.fileName : key;
		if (name == null || name.length() == 0)
			return "";
		return new File(getDirectory(), name).getPath();
	}

	/**
	 * Records the file of a key; the file is in the cache directory.
	 */
	public void setPath(String key, String path) {
		// Only the name is kept. "/x/y/song.mp3" is stored as "song.mp3" and getPath rebuilds it
		// against getDirectory.
		item(key).fileName = new File(path).getName();
	}

	/**
	 * @return a path in the cache directory for the key's download, unique to the URI
	 */
	public String generatePath(String key) {
		String name = Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
		return new File(getDirectory(), name).getPath();
	}

	/**
	 * @return the directory of the downloaded files: the app's music folder on external storage,
	 * or a folder in its files folder while no external storage is there
	 */
	public String getDirectory() {
		// getExternalFilesDir returns null while shared storage is unavailable.
		// NetworkState.context must be set before this runs.
		File dir = NetworkState.context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
		if (dir == null)
			dir = new File(NetworkState.context.getFilesDir(), "audio_cache");
		return dir.getPath();
	}

	/**
	 * putIfAbsent makes two threads adding one key share a single item; the losing thread uses the
	 * winner's.
	 */
	private CacheItem item(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			CacheItem added = new CacheItem();
			item = items.putIfAbsent(key, added);
			if (item == null)
				item = added;
		}
		return item;
	}
}
