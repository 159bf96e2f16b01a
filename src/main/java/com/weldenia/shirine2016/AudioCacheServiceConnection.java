/*
 * Connects Audio84213 to the cache service. On connect it stores the service taken from the
 * LocalBinder, sets cacheBound and switches the service to the Audio84213_cache.dat cache; on
 * disconnect it clears both.
 */
package com.weldenia.shirine2016;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioCacheServiceConnection implements ServiceConnection {
		
	final Audio84213 audio;
	
	AudioCacheServiceConnection(final Audio84213 audio) {
		this.audio = audio;
	}

	@Override
	public final void onServiceConnected(final ComponentName className, final IBinder service) {
		final LocalBinder serviceBinder = (LocalBinder) service;
		audio.cacheService = (AudioCacheService) serviceBinder.getService();
		audio.cacheBound = true;
		
		// switchCache runs only after cacheService has been assigned, so it is called on the newly
		// bound service.
		audio.cacheService.switchCache("Audio84213_cache.dat");
	}

	@Override
	public final void onServiceDisconnected(final ComponentName className) {
		// The flag is cleared first, then the cacheService reference.
		audio.cacheBound = false;
		audio.cacheService = null;
	}
}
