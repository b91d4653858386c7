package com.mivorio.dev130378.app175220;

import android.content.Context;
import android.content.res.Resources;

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

	private static final Random random = new Random();

	/** Identifies the logical playlist; sent as the PLAYLIST_ID extra. */
	public String id;
	public String name;
	/** Sub-folder of the assets that holds the asset tracks. */
	public String folder;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items;
	private int currentIndex = -1;
	/** Indices played before, so that previous retraces a shuffled order. */
	private final Deque<Integer> history = new ArrayDeque<Integer>();

	Playlist(String id, String name, String folder, List<AudioItem> items) {
		this.id = id;
		this.name = name;
		this.folder = folder;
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
		if (index != currentIndex && isValidIndex(currentIndex)) history.push(currentIndex);
		currentIndex = index;
	}

	public boolean isCurrentIndex(int index) {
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
		if (items.isEmpty()) return false;
		if (reason == AdvanceReason.TRACK_COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
			return true;
		int next;
		if (shuffleMode == ShuffleMode.SHUFFLE && items.size() > 1) {
			do {
				next = random.nextInt(items.size());
			} while (next == currentIndex);
		} else {
			next = currentIndex + 1;
			if (next >= items.size()) {
				if (repeatMode != RepeatMode.ALL_TRACKS) return false;
				next = 0;
			}
		}
		setCurrentIndex(next);
		return true;
	}

	/**
	 * Moves back to the track played before in SHUFFLE mode, otherwise to the one above, wrapping
	 * round from the first to the last in ALL_TRACKS mode.
	 * @return false when there is no previous track; the index is then unchanged
	 */
	public boolean previous() {
		if (shuffleMode == ShuffleMode.SHUFFLE && !history.isEmpty()) {
			currentIndex = history.pop();
			return true;
		}
		int previous = currentIndex - 1;
		if (previous < 0) {
			if (repeatMode != RepeatMode.ALL_TRACKS || items.isEmpty()) return false;
			previous = items.size() - 1;
		}
		currentIndex = previous;
		return true;
	}

	/**
	 * @return whether the other is the same logical playlist (the same id), whatever its tracks
	 */
	public boolean isSamePlaylist(Playlist other) {
		return other != null && id != null && id.equals(other.id);
	}

	/**
	 * @return whether the other is this very playlist object
	 */
	public boolean isEqualTo(Object other) {
		return this == other;
	}
}
