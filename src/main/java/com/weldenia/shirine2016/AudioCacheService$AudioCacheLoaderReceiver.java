package com.weldenia.shirine2016;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies AudioCacheLoader results only for the file currently loading. Results for any other name
 * are ignored, so a superseded load cannot replace the active map.
 */
public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {
	final AudioCacheService service;
	
	public AudioCacheService$AudioCacheLoaderReceiver(final AudioCacheService service) {
		super();
		this.service  = service;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		final String action = intent.getAction();		

		if ("com.weldenia.shirine2016.AudioCacheLoader.broadcast.LOADED".equals(action))
        {
			final String fileName = intent.getStringExtra("com.weldenia.shirine2016.extra.FILENAME");
			if(fileName != null && fileName.equals(this.service.loadingFileName))
			{
				this.service.cacheFileName = fileName;
				// The loaded map replaces the current one wholesale. This is the only place
				// cacheFileName is set.
				this.service.cache = (AudioCacheMap) intent.getParcelableExtra("com.weldenia.shirine2016.extra.AUDIO_CACHE");
				if(fileName.equals(this.service.pendingFileName))
					this.service.pendingFileName = "";
				this.service.cache.setListener(new CacheLoadListener(this));
				this.service.broadcastLoaded(fileName);
				// Busy state is cleared on every outcome, so the same file can be requested again.
				this.service.loading = false;
				this.service.loadingFileName = "";
			}	
        }
		else if ("com.weldenia.shirine2016.AudioCacheLoader.broadcast.CANCELLED".equals(action))
        {
			final String fileName = intent.getStringExtra("com.weldenia.shirine2016.extra.FILENAME");
			if(fileName != null && fileName.equals(this.service.loadingFileName))
			{
				this.service.broadcastCancelled(fileName);
				this.service.loading = false;
				this.service.loadingFileName = "";
			}	
        }
		else if ("com.weldenia.shirine2016.AudioCacheLoader.broadcast.ERROR".equals(action))
        {
			final String fileName = intent.getStringExtra("com.weldenia.shirine2016.extra.FILENAME");
			if(fileName != null && fileName.equals(this.service.loadingFileName))
			{		
				this.service.broadcastError();
				this.service.loading = false;
				this.service.loadingFileName = "";
			}	
        }
	}
    
}
