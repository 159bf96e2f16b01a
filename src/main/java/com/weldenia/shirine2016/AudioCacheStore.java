package com.weldenia.shirine2016;

/**
 * Registry of cache entries keyed by URI. Setting an unknown URI's status or file path creates
 * its entry; the other setters leave unknown URIs alone, and the getters answer with neutral values.
 */
public interface AudioCacheStore {
	CacheItem getItem(String uri);

	boolean hasItem(String uri);

	String getDirectory();

	void setListener(AudioCacheListener listener);

	void setProgress(String uri, int progress);

	void setItemProgress(String uri, int progress, CacheState status);

	CacheState getStatus(String uri);

	void setItemStatus(String uri, CacheState status);

	boolean isDownloaded(String uri);

	void setFilePath(String uri, String filePath);

	String getFilePath(String uri);

	void setItemCached(String uri, boolean cached);

	String getItemName(String uri);

	String generateFilePath(String uri);
}
