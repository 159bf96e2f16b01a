package com.weldenia.shirine2016;

/**
 * Listener of the service's own map: each status change goes out as a STATUS_CHANGE broadcast.
 */
final class CacheEventListener implements AudioCacheListener {
	private final AudioCacheService service;

	CacheEventListener(final AudioCacheService service) {
		this.service = service;
	}

	@Override
	public void onStatusChanged(final String uri, final CacheState status) {
		this.service.broadcastStatusChange(uri, status);
	}
}
