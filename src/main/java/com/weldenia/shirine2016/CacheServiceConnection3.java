/*
 * Connect stores the AudioCacheService from the LocalBinder in Audio84219, sets cacheBound and
 * switches it to the Audio84219_cache.dat cache. Disconnect clears both the flag and the
 * reference, so cacheService can be null afterwards.
 */
package com.weldenia.shirine2016;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection3 implements ServiceConnection {
	
	final Audio84219 owner;
	
	CacheServiceConnection3(Audio84219 owner) {
		this.owner = owner;
	}
	
	public final void onServiceConnected(ComponentName name,
										 IBinder service) {
		owner.cacheService = (AudioCacheService) ((LocalBinder) service).getService();				// Pass instance to activity;
		owner.cacheBound = true;
		owner.cacheService.switchCache("Audio84219_cache.dat");
	}

	public final void onServiceDisconnected(ComponentName name) {
		owner.cacheBound = false;
		owner.cacheService = null;
	}
}
