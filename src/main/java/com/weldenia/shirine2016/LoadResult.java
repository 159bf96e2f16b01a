/*
 * Immutable holder of a stream's song title, status, listener counts and bitrate, each set once in
 * the constructor; getCurrentSong and getStatus are second names for two getters. Because EMPTY is
 * one static instance, an == check against empty() tells "no result" apart from a real result,
 * even one whose title is empty and whose numbers are all zero.
 */
package com.weldenia.shirine2016;

/**
 * A live stream's status as the track info dialogs show it. empty() is one shared instance that
 * the screens compare by identity.
 */
public class LoadResult {
	private static final LoadResult EMPTY = new LoadResult("", 0, 0, 0, 0, 0, 0);

	private final String songTitle;
	private final int streamStatus;
	private final int currentListeners;
	private final int uniqueListeners;
	private final int peakListeners;
	private final int maxListeners;
	private final int bitrate;

	/**
	 * Package-private, so results are built only inside the package.
	 */
	LoadResult(String songTitle, int streamStatus, int currentListeners, int uniqueListeners, int peakListeners, int maxListeners, int bitrate) {
		this.songTitle = songTitle;
		this.streamStatus = streamStatus;
		this.currentListeners = currentListeners;
		this.uniqueListeners = uniqueListeners;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.bitrate = bitrate;
	}

	public static LoadResult empty() {
		return EMPTY;
	}

	public String getSongTitle() {
		return songTitle;
	}

	public String getCurrentSong() {
		return getSongTitle();
	}

	/** 0 means the stream is offline. */
	public int getStreamStatus() {
		return streamStatus;
	}

	public int getStatus() {
		return getStreamStatus();
	}

	public int getCurrentListeners() {
		return currentListeners;
	}

	public int getUniqueListeners() {
		return uniqueListeners;
	}

	public int getPeakListeners() {
		return peakListeners;
	}

	public int getMaxListeners() {
		return maxListeners;
	}

	public int getBitrate() {
		return bitrate;
	}
}
