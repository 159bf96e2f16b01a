package com.weldenia.shirine2016;

/**
 * One entry of the audio cache map: whether the file is cached, its state, progress and path.
 */
public class CacheItem {
	boolean cached;
	CacheState state = CacheState.NONE;
	int progress;
	String filePath = "";

	/** An entry that is not in any map: not cached, NONE, no path. */
	public static CacheItem empty() {
		return new CacheItem();
	}

	public boolean isCached() {
		return this.cached;
	}

	public CacheState getState() {
		return this.state;
	}
}
