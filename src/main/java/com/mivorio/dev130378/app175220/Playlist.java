package com.mivorio.dev130378.app175220;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of {@link AudioItem}s with a current index, repeat and shuffle modes. Screens
 * and the playback service share one instance by reference.
 */
public class Playlist {

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	/** How the track types of a playlist's resources are taken. */
	public enum PlaylistSource { AUTOMATIC }

	/** Why the playlist moves on: a user's command, or the end of the current track. */
	public enum AdvanceReason { MANUAL, TRACK_COMPLETED }

	/**
	 * Shared by all playlists; only shuffle picks draw from it.
	 */
	private static final Random random = new Random();

	/** Identifies the logical playlist; sent as the PLAYLIST_ID extra. */
	public String id;
	public String name;
	/** Sub-folder of the assets that holds the asset tracks. */
	public String folder;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	// Free metadata: the playlist managers copy it from the list they expand to the expanded one,
	// and the playlist file keeps it. path is the screen's "RadioNNNN/radio_playlist_..." path.
	public String path, description, author, imageUrl, category, album, artist, genre, type;
	public String options, url, link, baseUrl, extras, mode, createdAt, updatedAt;
	public int flags;
	public boolean autoPlay;
	public PlaylistSource source = PlaylistSource.AUTOMATIC;

	private final List<AudioItem> items;
	/**
	 * -1 before any track is chosen; next() then starts at index 0.
	 */
	private int currentIndex = -1;
	/** Indices played before, so that previous retraces a shuffled order. */
	private final Deque<Integer> history = new ArrayDeque<Integer>();

	Playlist(String id, String name, String folder, List<AudioItem> items) {
		this.id = id;
		this.name = name;
		this.folder = folder;
		// Copied, so later changes to the caller's list do not reach the playlist.
		this.items = new ArrayList<AudioItem>(items);
	}

	/**
	 * @return whether the playlist of these resources is built by its playlist manager (loaded
	 * from the saved copy or expanded in the background) rather than at once: the arrays match
	 * and hold a track that is not in the assets
	 */
	public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
		final Resources resources = context.getResources();
		final String[] types = resources.getStringArray(typesArrayRes);
		final String[] files = resources.getStringArray(filesArrayRes);
		// Empty or mismatched arrays never count as expandable.
		if (types.length == 0 || types.length != files.length) return false;
		for (String type : types)
			if (AudioItem.TrackType.parse(type) != AudioItem.TrackType.ASSET) return true;
		return false;
	}

	/**
	 * Called before a playlist is handed to the service. Playlists hold no shared state that
	 * needs setting up first, so there is nothing to do.
	 */
	public static void prepare() {
	}

	public int size() {
		return items.size();
	}

	public AudioItem getItem(int index) {
		// An out-of-range index, -1 included, gives null rather than throwing.
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUri(int index) {
		final AudioItem item = getItem(index);
		return item == null ? null : item.uri;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		// Only a real move away from a valid index is remembered: setting the same index again, or
		// starting from -1, adds no history.
		if (index != currentIndex && isValidIndex(currentIndex)) history.push(currentIndex);
		currentIndex = index;
	}

	public boolean isCurrentIndex(int index) {
		// False whenever index is -1, even while currentIndex is -1.
		return index == currentIndex && isValidIndex(index);
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/**
	 * @return the index of this very item object, or -1
	 */
	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++)
			if (items.get(i) == item) return i;
		return -1;
	}

	/**
	 * @return the index of the first item with this URI, or -1
	 */
	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++)
			if (items.get(i).uri != null && items.get(i).uri.equals(uri)) return i;
		return -1;
	}

	/**
	 * Moves to the next track as the repeat and shuffle modes say: a finished track repeats in
	 * ONE_TRACK mode, the end of the list wraps round in ALL_TRACKS mode and stops otherwise, and
	 * SHUFFLE picks another track at random.
	 * @return false when there is no next track; the index is then unchanged
	 */
	public boolean next(AdvanceReason reason) {
		// Guards the empty list, as random.nextInt(0) would throw.
		if (items.isEmpty()) return false;
		// Returns true with the index unchanged, so the same track is current again.
		if (reason == AdvanceReason.TRACK_COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
			return true;
		int next;
		// With one track there is no other to pick, so it falls back to the sequential rule below.
		if (shuffleMode == ShuffleMode.SHUFFLE && items.size() > 1) {
			// Redraws until the pick differs from the current track; from -1 the first draw always
			// stands.
			do {
				next = random.nextInt(items.size());
			} while (next == currentIndex);
		} else {
			// From -1 this gives 0, the first track.
			next = currentIndex + 1;
			if (next >= items.size()) {
				// At the end without ALL_TRACKS: stop, leaving the index as it is.
				if (repeatMode != RepeatMode.ALL_TRACKS) return false;
				next = 0;
			}
		}
		// Goes through setCurrentIndex, so the track left is pushed onto the history.
		setCurrentIndex(next);
		return true;
	}

	/**
	 * Moves back to the track played before in SHUFFLE mode, otherwise to the one above, wrapping
	 * round from the first to the last in ALL_TRACKS mode.
	 * @return false when there is no previous track; the index is then unchanged
	 */
	public boolean previous() {
		// Shuffle retraces the history; popping sets currentIndex directly, so going back pushes
		// nothing new.
		if (shuffleMode == ShuffleMode.SHUFFLE && !history.isEmpty()) {
			currentIndex = history.pop();
			return true;
		}
		// The sequential order, also used in shuffle once the history is empty.
		int previous = currentIndex - 1;
		if (previous < 0) {
			// From index 0 or -1 without wrap, or on an empty list, there is no previous track.
			if (repeatMode != RepeatMode.ALL_TRACKS || items.isEmpty()) return false;
			previous = items.size() - 1;
		}
		// Set directly, so stepping back adds nothing to the history.
		currentIndex = previous;
		return true;
	}

	/**
	 * @return whether the other is the same logical playlist (the same id), whatever its tracks
	 */
	public boolean isSamePlaylist(Playlist other) {
		// A null id never matches, not even another null id.
		return other != null && id != null && id.equals(other.id);
	}

	/**
	 * @return whether the other is this very playlist object
	 */
	public boolean isEqualTo(Object other) {
		return this == other;
	}

	/**
	 * Reads a playlist from, or writes one to, a JSON file in the app's files folder. A loader is
	 * made for one load or one save; its state may be set to CANCELLED from another thread.
	 */
	public static class PlaylistLoader {

		public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		public volatile LoaderState state = LoaderState.PENDING;
		/** The time of the file read or written, in milliseconds since the epoch. */
		public long timestamp;

		private final Playlist playlist;
		private JSONObject json;

		public PlaylistLoader() {
			this(null);
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads the file; a cancelled loader reads nothing.
		 * @throws FileNotFoundException when there is no such file
		 * @throws IOException when it cannot be read or is no playlist
		 */
		public void load(Context context, String filename) throws IOException {
			// A loader cancelled before it starts does no I/O and throws nothing.
			if (!begin()) return;
			final File file = context.getFileStreamPath(filename);
			try {
				if (!file.isFile()) throw new FileNotFoundException(file.getPath());
				timestamp = file.lastModified();
				final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try (InputStream in = new FileInputStream(file)) {
					final byte[] buffer = new byte[8192];
					// Stops at end of stream or as soon as the loader is cancelled.
					for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) bytes.write(buffer, 0, n);
				}
				// A cancelled read leaves json null, so getPlaylist() returns null, and the state
				// stays CANCELLED.
				if (isCancelled()) return;
				// UTF-8 on both sides, matching save().
				json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
				end(LoaderState.DONE);
			} catch (JSONException e) {
				end(LoaderState.FAILED);
				// Malformed JSON is reported as an IOException, so callers catch one type.
				throw new IOException("Not a playlist: " + file.getPath(), e);
			} catch (IOException e) {
				end(LoaderState.FAILED);
				throw e;
			}
		}

		/**
		 * @return the playlist the file held, or null when none was read
		 */
		public Playlist getPlaylist(Context context) throws IOException {
			if (json == null) return null;
			try {
				final List<AudioItem> items = new ArrayList<AudioItem>();
				final JSONArray tracks = json.getJSONArray("tracks");
				// A missing tracks array, or a track that is not an object, fails the whole read.
				for (int i = 0; i < tracks.length(); i++) {
					final JSONObject track = tracks.getJSONObject(i);
					items.add(new AudioItem(text(track, "uri"), text(track, "title"), text(track, "description"),
							AudioItem.TrackType.parse(text(track, "type"))));
				}
				final Playlist p = new Playlist(text(json, "id"), text(json, "name"), text(json, "folder"), items);
				p.path = text(json, "path");
				p.description = text(json, "description");
				p.author = text(json, "author");
				p.imageUrl = text(json, "imageUrl");
				p.category = text(json, "category");
				p.album = text(json, "album");
				p.artist = text(json, "artist");
				p.genre = text(json, "genre");
				p.type = text(json, "type");
				p.options = text(json, "options");
				p.url = text(json, "url");
				p.link = text(json, "link");
				p.baseUrl = text(json, "baseUrl");
				p.extras = text(json, "extras");
				p.mode = text(json, "mode");
				p.createdAt = text(json, "createdAt");
				p.updatedAt = text(json, "updatedAt");
				p.flags = json.optInt("flags");
				p.autoPlay = json.optBoolean("autoPlay");
				// AUTOMATIC when the key is absent; an unknown name throws
				// IllegalArgumentException, caught below.
				p.source = PlaylistSource.valueOf(json.optString("source", PlaylistSource.AUTOMATIC.name()));
				return p;
			} catch (JSONException | IllegalArgumentException e) {
				state = LoaderState.FAILED;
				throw new IOException("Not a playlist", e);
			}
		}

		/**
		 * Writes the playlist given to the constructor; a cancelled loader writes nothing.
		 * @throws IOException when the file cannot be written
		 */
		public void save(Context context, String filename) throws IOException {
			if (!begin()) return;
			try {
				final JSONArray tracks = new JSONArray();
				// Needs the playlist given to the constructor to be non-null.
				for (AudioItem item : playlist.items) {
					// JSONObject.put leaves out a key whose value is null, and text() reads a
					// missing key back as null, so nulls survive the round trip.
					tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
							.put("description", item.description).put("type", item.type.name()));
				}
				final JSONObject out = new JSONObject().put("id", playlist.id).put("name", playlist.name)
						.put("folder", playlist.folder).put("path", playlist.path)
						.put("description", playlist.description).put("author", playlist.author)
						.put("imageUrl", playlist.imageUrl).put("category", playlist.category)
						.put("album", playlist.album).put("artist", playlist.artist).put("genre", playlist.genre)
						.put("type", playlist.type).put("options", playlist.options).put("url", playlist.url)
						.put("link", playlist.link).put("baseUrl", playlist.baseUrl).put("extras", playlist.extras)
						.put("mode", playlist.mode).put("createdAt", playlist.createdAt)
						.put("updatedAt", playlist.updatedAt).put("flags", playlist.flags)
						.put("autoPlay", playlist.autoPlay).put("source", playlist.source.name())
						.put("tracks", tracks);
				final File file = context.getFileStreamPath(filename);
				try (OutputStream os = new FileOutputStream(file)) {
					os.write(out.toString().getBytes(StandardCharsets.UTF_8));
				}
				// Taken after the write, so it matches what a load() of this file would report.
				timestamp = file.lastModified();
				end(LoaderState.DONE);
			} catch (JSONException e) {
				end(LoaderState.FAILED);
				throw new IOException("Cannot write the playlist", e);
			} catch (IOException e) {
				end(LoaderState.FAILED);
				throw e;
			}
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		private boolean begin() {
			// Once cancelled, a loader never runs again.
			if (isCancelled()) return false;
			state = LoaderState.RUNNING;
			return true;
		}

		/** Ends the run in this state, unless it was cancelled meanwhile. */
		private void end(LoaderState result) {
			// Keeps a run that finishes after cancel() from overwriting CANCELLED.
			if (!isCancelled()) state = result;
		}

		/** @return the string under the key, or null when there is none */
		private static String text(JSONObject json, String key) {
			// isNull is true both for a missing key and for a JSON null, so both give null.
			return json.isNull(key) ? null : json.optString(key);
		}
	}

	/**
	 * Builds a playlist from the four parallel track arrays (files, titles, descriptions, types).
	 * Screens make one with their context and path (its prefix before '/' is the asset folder,
	 * the whole path the playlist's id); playlist managers make one with the id and name of the
	 * list they expand and copy its metadata over. It may be cancelled from another thread.
	 */
	public static class PlaylistExpander {

		public String id, name, folder, path, ownerClassName;
		public PlaylistSource source = PlaylistSource.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String description, author, imageUrl, category, album, artist, genre, type;
		public String options, url, link, baseUrl, extras, mode, createdAt, updatedAt;
		public int flags;
		public boolean autoPlay;

		private final List<AudioItem> items = new ArrayList<AudioItem>();
		private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

		/**
		 * Keeps nothing from the context; id, name, folder and path stay null until set.
		 */
		public PlaylistExpander(Context context) {
		}

		public PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		public PlaylistExpander addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
			final Resources resources = context.getResources();
			return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
					resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
		}

		/**
		 * Adds a track for each file; a missing title, description or type is taken as empty.
		 */
		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			// A cancelled expander adds nothing and stays CANCELLED.
			if (isCancelled()) return this;
			state = PlaylistLoader.LoaderState.RUNNING;
			// Cancellation stops midway, keeping the tracks added so far.
			for (int i = 0; i < files.length && !isCancelled(); i++)
				items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), AudioItem.TrackType.parse(at(types, i))));
			return this;
		}

		public PlaylistBuilder expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			return new PlaylistBuilder(addTracks(files, titles, descriptions, types));
		}

		public Playlist build() {
			// Without an id the path serves as id: path "Radio1/list" gives id "Radio1/list" and
			// folder "Radio1".
			final String listId = id != null ? id : path;
			String listFolder = folder;
			if (listFolder == null && listId != null)
				listFolder = listId.indexOf('/') > 0 ? listId.substring(0, listId.indexOf('/')) : "";
			// The constructor copies items, so later addTracks calls leave this playlist as built.
			final Playlist p = new Playlist(listId, name, listFolder, items);
			p.shuffleMode = shuffleMode;
			p.repeatMode = repeatMode;
			p.source = source;
			p.path = path;
			p.description = description;
			p.author = author;
			p.imageUrl = imageUrl;
			p.category = category;
			p.album = album;
			p.artist = artist;
			p.genre = genre;
			p.type = type;
			p.options = options;
			p.url = url;
			p.link = link;
			p.baseUrl = baseUrl;
			p.extras = extras;
			p.mode = mode;
			p.createdAt = createdAt;
			p.updatedAt = updatedAt;
			p.flags = flags;
			p.autoPlay = autoPlay;
			// A cancelled expander still returns a playlist, but its state stays CANCELLED.
			if (!isCancelled()) state = PlaylistLoader.LoaderState.DONE;
			return p;
		}

		public void cancel() {
			state = PlaylistLoader.LoaderState.CANCELLED;
		}

		public boolean isCancelled() {
			return state == PlaylistLoader.LoaderState.CANCELLED;
		}

		public boolean isPending() {
			return state == PlaylistLoader.LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == PlaylistLoader.LoaderState.RUNNING;
		}

		private static String at(String[] values, int index) {
			return values != null && index < values.length ? values[index] : "";
		}
	}

	/** The expanded playlist of a {@link PlaylistExpander}, built on demand. */
	public static class PlaylistBuilder {
		private final PlaylistExpander expander;

		PlaylistBuilder(PlaylistExpander expander) {
			this.expander = expander;
		}

		public Playlist build() {
			// Builds anew on each call, so every call returns a new Playlist of the tracks added
			// so far.
			return expander.build();
		}
	}
}
