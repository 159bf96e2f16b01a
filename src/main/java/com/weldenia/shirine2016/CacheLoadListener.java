package com.weldenia.shirine2016;

/**
 * Listener of a map that came from AudioCacheLoader; it reaches the service through the receiver
 * that installed the map.
 */
final class CacheLoadListener implements AudioCacheListener {
	private final AudioCacheService.AudioCacheLoaderReceiver receiver;

	CacheLoadListener(final AudioCacheService.AudioCacheLoaderReceiver receiver) {
		this.receiver = receiver;
	}

	@Override
	public void onStatusChanged(final String uri, final CacheState status) {
		this.receiver.service.broadcastStatusChange(uri, status);
	}
}
