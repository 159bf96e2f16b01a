package com.weldenia.shirine2016;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Maps FileDownloader broadcasts onto item status and re-sends them as AudioCache broadcasts. An
 * empty URI, or one the cache has no item for, is ignored.
 */
public class AudioCacheService$FileDownloaderReceiver extends
	BroadcastReceiver {
	
	final AudioCacheService service;
	
	public AudioCacheService$FileDownloaderReceiver(final AudioCacheService service) {
		super();
		this.service  = service;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		final String action = intent.getAction();
		
		if ("com.weldenia.shirine2016.FileDownloader.broadcast.DOWNLOADING".equals(action))
        {
			final String fromUri = intent.getStringExtra("com.weldenia.shirine2016.extra.FROM_URI");
			if(fromUri != null && fromUri.length() > 0)
			{
				// The receiver reads service.cache directly, so it relies on the map being present
				// while it is registered.
				if(this.service.cache.hasItem(fromUri))
				{
					final String filePath = intent.getStringExtra("com.weldenia.shirine2016.extra.TO_PATH");
					this.service.cache.setItemStatus(fromUri, CacheState.DOWNLOADING);
					this.service.broadcastDownloading(fromUri, filePath);
				}
			}
        }
        if ("com.weldenia.shirine2016.FileDownloader.broadcast.DOWNLOADED".equals(action))
        {
        	final String fromUri = intent.getStringExtra("com.weldenia.shirine2016.extra.FROM_URI");
			if(fromUri != null && fromUri.length() > 0)
			{
				if(this.service.cache.hasItem(fromUri))
				{
					final String filePath = intent.getStringExtra("com.weldenia.shirine2016.extra.TO_PATH");
					// Both the cached flag and the status are set here; deleteItem clears both
					// again.
					this.service.cache.setItemCached(fromUri, true);
					this.service.cache.setItemStatus(fromUri, CacheState.DOWNLOADED);
					final boolean autoplay = intent.getBooleanExtra("com.weldenia.shirine2016.extra.AUTOPLAY", false);
					this.service.broadcastDownloaded(fromUri, filePath, autoplay);
				}
			}
        }
        else if ("com.weldenia.shirine2016.FileDownloader.broadcast.CANCELLED".equals(action))
        {
        	final String fromUri = intent.getStringExtra("com.weldenia.shirine2016.extra.FROM_URI");
			if(fromUri != null && fromUri.length() > 0)			
			{
				if(this.service.cache.hasItem(fromUri))
					this.service.cache.setItemStatus(fromUri, CacheState.CANCELLED);
			}
        }
        else if ("com.weldenia.shirine2016.FileDownloader.broadcast.ERROR".equals(action))
        {
        	final String fromUri = intent.getStringExtra("com.weldenia.shirine2016.extra.FROM_URI");
			if(fromUri != null && fromUri.length() > 0)			
			{
				if(this.service.cache.hasItem(fromUri)) {
					this.service.cache.setItemStatus(fromUri, CacheState.ERROR);
					final String errorMessage = intent.getStringExtra("com.weldenia.shirine2016.extra.ERROR_MESSAGE");
					// A non-empty message is passed on through broadcastFileError. Otherwise the
					// generic ERROR with an empty FILE is sent.
					if(errorMessage != null && errorMessage.length() > 0)
						this.service.broadcastFileError(errorMessage);
					else
						this.service.broadcastError();
				}
			}		
        }
	}
    
}
