/*
 * On connect, keeps the AudioCacheService from the LocalBinder in Audio84220, sets cacheBound and
 * switches the cache to Audio84220_cache.dat. On disconnect it clears the flag and the reference,
 * so callers must null-check audioCacheService.
 */
package com.weldenia.shirine2016;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnectionAlt implements ServiceConnection {
	
	final Audio84220 owner;
	
	CacheServiceConnectionAlt(Audio84220 owner) {
		this.owner = owner;
	}
	
	public final void onServiceConnected(ComponentName name,
										 IBinder service) {
		owner.audioCacheService = (AudioCacheService) ((LocalBinder) service).getService();				// Pass instance to activity;
		owner.cacheBound = true;
		owner.audioCacheService.switchCache("Audio84220_cache.dat");
	}

	public final void onServiceDisconnected(ComponentName name) {
		owner.cacheBound = false;
		owner.audioCacheService = null;
	}
}
