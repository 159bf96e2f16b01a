package com.weldenia.shirine2016;

/**
 * Told by the cache map when an entry's status changes.
 */
interface AudioCacheListener {
	void onStatusChanged(String uri, CacheState status);
}
