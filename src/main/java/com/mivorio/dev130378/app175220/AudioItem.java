package com.mivorio.dev130378.app175220;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a {@link Playlist}: a file in the app's assets, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {

	/**
	 * The kind of a track, parsed from the entry of the playlist's track types array.
	 */
	public enum TrackType {
		/** A file under the playlist's folder in the app's assets. */
		ASSET("asset"),
		/** A remote file, which may be downloaded to the cache. */
		FILE("file"),
		/** A live stream, played from its URL only. */
		STREAM("stream");

		private final String token;

		TrackType(String token) {
			this.token = token;
		}

		/**
		 * @return the type the token names; an unknown or missing token is taken for a remote file
		 */
		public static TrackType parse(String token) {
			// Compared without case after trimming, with null taken as "". " Asset " gives ASSET,
			// and "video" gives FILE.
			for (TrackType type : values())
				if (type.token.equalsIgnoreCase(token == null ? "" : token.trim())) return type;
			return FILE;
		}

		public boolean isLiveStream() {
			return this == STREAM;
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

	public String title;
	public String description;
	/** Asset file name relative to the playlist's folder, or a URL; also the cache key. */
	public String uri;
	public String artist;
	public String album;
	public String year;
	public String genre;
	public TrackType type;

	public AudioItem(String uri, String title, String description, TrackType type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/**
	 * @return a shared placeholder that stands for "no item"
	 */
	public static AudioItem empty() {
		return EMPTY;
	}

	/**
	 * @return whether both are the same track: the same object, or two items with the same URI
	 */
	public static boolean areSame(AudioItem a, AudioItem b) {
		// Two items whose URIs are null count as the same only when they are one object.
		return a == b || (a != null && b != null && a.uri != null && a.uri.equals(b.uri));
	}

	public boolean matches(AudioItem other) {
		return areSame(this, other);
	}

	public boolean isAsset() {
		return type == TrackType.ASSET;
	}

	/**
	 * @return whether the track may be queued and downloaded to the cache
	 */
	public boolean isDownloadable() {
		return type == TrackType.FILE;
	}

	/**
	 * @return whether the URI is an address worth showing beside the title
	 */
	public boolean isRemote() {
		// Asset URIs are relative names, not addresses.
		return type != TrackType.ASSET && uri != null && uri.length() > 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The write order must match the reads in CREATOR. The type is written by name, so
		// renaming a constant breaks parcels already written.
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(type.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(genre);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Arguments are evaluated left to right, so they read uri, title, description and type
			// in the order written.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.genre = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
