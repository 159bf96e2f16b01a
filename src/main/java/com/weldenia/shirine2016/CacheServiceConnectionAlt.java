package com.weldenia.shirine2016;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnectionAlt implements ServiceConnection {
	
	final Audio84220 owner;
	
	CacheServiceConnectionAlt(Audio84220 paramOwner) {
		this.owner = paramOwner;
	}
	
	public final void onServiceConnected(ComponentName paramComponentName,
										 IBinder paramIBinder) {
		// Same LocalBinder requirement as the playback connection.
		owner.audioCacheService = (AudioCacheService) ((LocalBinder) paramIBinder).getService();				// Pass instance to activity;
		owner.serviceBound = true;
		// Each activity uses its own cache file, selected as soon as the service is bound.
		owner.audioCacheService.switchCache("Audio84220_cache.dat");
	}

	public final void onServiceDisconnected(ComponentName paramComponentName) {
		// The bound flag is cleared before the activity is told the service is gone.
		owner.serviceBound = false;
		owner.audioCacheService = null;
	}
}
