package com.weldenia.shirine2016;

/**
 * State of one cache entry. It travels in broadcasts and in the cache file as its name().
 */
public enum CacheState {
	NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
}
