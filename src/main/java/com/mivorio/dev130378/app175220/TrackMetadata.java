/*
 * Holds a file's artist, album, year and genre tag strings.
 */
package com.mivorio.dev130378.app175220;

/** A file's tags. */
public class TrackMetadata {
	public String artist;
	public String album;
	public String year;
	public String genre;
}
