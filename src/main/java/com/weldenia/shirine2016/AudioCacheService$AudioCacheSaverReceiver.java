package com.weldenia.shirine2016;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies AudioCacheSaver results only for the file currently being saved; results for other names
 * are ignored.
 */
public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver {
	final AudioCacheService service;
	
	public AudioCacheService$AudioCacheSaverReceiver(final AudioCacheService service) {
		super();
		this.service  = service;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		final String action = intent.getAction();		
		
		if ("com.weldenia.shirine2016.AudioCacheSaver.broadcast.SAVED".equals(action))
        {
			final String fileName = intent.getStringExtra("com.weldenia.shirine2016.extra.FILENAME");
			if(fileName != null && fileName.equals(this.service.savingFileName))
			{
				this.service.broadcastSaved(fileName);
				this.service.saving = false;
				this.service.savingFileName = "";
				
				// A pending switch goes ahead whether the save succeeded, was cancelled or failed.
				// Clearing pendingFileName after loadCache also covers a load that was skipped
				// because that file was already loading.
				if(this.service.pendingFileName != null && this.service.pendingFileName.length() > 0)
				{
					this.service.loadCache(this.service.pendingFileName);
					this.service.pendingFileName = "";
				}
			}	
        }
		else if ("com.weldenia.shirine2016.AudioCacheSaver.broadcast.CANCELLED".equals(action))
        {
			final String fileName = intent.getStringExtra("com.weldenia.shirine2016.extra.FILENAME");
			if(fileName != null && fileName.equals(this.service.savingFileName))
			{
				this.service.broadcastCancelled(fileName);
				this.service.saving = false;
				this.service.savingFileName = "";
				
				if(this.service.pendingFileName != null && this.service.pendingFileName.length() > 0)
				{
					this.service.loadCache(this.service.pendingFileName);
					this.service.pendingFileName = "";
				}
			}	
        }
		else if ("com.weldenia.shirine2016.AudioCacheSaver.broadcast.ERROR".equals(action))
        {
			final String fileName = intent.getStringExtra("com.weldenia.shirine2016.extra.FILENAME");
			if(fileName != null && fileName.equals(this.service.savingFileName))
			{		
				this.service.broadcastError();
				this.service.saving = false;
				this.service.savingFileName = "";
				
				if(this.service.pendingFileName != null && this.service.pendingFileName.length() > 0)
				{
					this.service.loadCache(this.service.pendingFileName);
					this.service.pendingFileName = "";
				}
			}	
        }
	}
    
}
