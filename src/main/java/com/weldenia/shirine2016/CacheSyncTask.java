/*
 * Background pass that reconciles the cache service's per-track records for every item in
 * Audio84219's playlist and reports whether any record changed. doInBackground runs on a worker
 * thread and returns a Boolean. onPostExecute, on the UI thread, notifies the list adapter only
 * when that Boolean is true. The activity field is not set here and must be assigned before
 * execute, since doInBackground dereferences it unchecked.
 */
package com.weldenia.shirine2016;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheSyncTask extends AsyncTask {
	
	Audio84219 activity;

	@Override
	protected final void onCancelled() {
	}
	
	// Performs background computation.
    @Override
	protected final Object doInBackground (Object[] params) {
    	
    	// Without a playlist or cache service there is nothing to reconcile, and false leaves the
    	// list alone.
    	if (activity.playlist == null || activity.cacheService == null)
    		return new Boolean(false);

        boolean cacheEnabled = NetworkUtils.isCacheEnabled();
        boolean autoDownload = NetworkUtils.isAutoDownload();
        boolean requiresUpdate = false;

        if (activity.service != null) {

        	boolean playingThisPlaylist = activity.playlist.matches(activity.service.getPlaylist());
        	// When another playlist is playing, an empty placeholder stands in for the current
        	// item; playingThisPlaylist alone already rules out every track as current.
        	AudioItem currentItem = (playingThisPlaylist ? activity.service.getCurrentItem() : AudioItem.createEmpty());
        	int size = activity.playlist.size();

        	for (int i = 0; i < size; i++) {
            	// This is checked once per item, so a cancel ends the loop early and the partial
            	// requiresUpdate is still returned.
            	if (isCancelled()) break;

            	AudioItem item = activity.playlist.getItem(i);
                if (item == null) continue;

            	String key = item.getKey();
            	boolean isCurrentTrack = item.matches(currentItem);

            	if (activity.cacheService.hasItem(key)) {
            		CacheItem cachedItem = activity.cacheService.getItem(key);

            		if (cachedItem.isCached()) {
            			// A cached record is cleared when caching is disabled or the owner no
            			// longer reports the key as cached. For example, cacheEnabled false with a
            			// cached item marks it uncached and sets requiresUpdate true.
            			if (!(cacheEnabled && activity.isCached(key))) { 
            				activity.cacheService.setItemCached(key, false);  
            				requiresUpdate = true; 
            			}
            		}

        			CacheState status = cachedItem.getState();

        			// Starting a download does not set requiresUpdate. With autoDownload off, a
        			// QUEUED record falls through both branches.
        			if (autoDownload && status == CacheState.QUEUED) {
        				if (item.isRemote() && !activity.isCached(key)) {
        					activity.cacheService.startDownload(item.getKey(), false, false);
        				}
        			} else if (status == CacheState.PLAYING || status == CacheState.STREAMING || status == CacheState.PAUSED) {
        				// A PLAYING, STREAMING or PAUSED mark on a track that is no longer current is
        				// reset to STOPPED.
        				if (!playingThisPlaylist || !isCurrentTrack) {
        					activity.cacheService.setItemStatus(key, CacheState.STOPPED); 
        					requiresUpdate = true;
        				}
        			}
            	}

            	// This runs whether or not the cache service had a record for the key. A current
            	// track that is neither playing nor paused gets no status write.
            	if (playingThisPlaylist && isCurrentTrack) {
            		if (activity.service.isPlaying()) {
            			if (activity.service.isStreaming()) {
            				activity.cacheService.setItemStatus(key, CacheState.STREAMING);
            				requiresUpdate = true;
            			} else {
            				activity.cacheService.setItemStatus(key, CacheState.PLAYING);
            				requiresUpdate = true;
            			}
            		} else if (activity.service.isPaused()) {
            			activity.cacheService.setItemStatus(key, CacheState.PAUSED);
            			requiresUpdate = true;
            		}
            	}
        	}

        } else {
            int size = activity.playlist.size();
            for (int i = 0; i < size; i++) {
            	if (isCancelled()) break;

            	AudioItem item = activity.playlist.getItem(i);
                if (item == null) continue;
                	
            	String key = item.getKey();

            	if (activity.cacheService.hasItem(key)) {
            		CacheItem cachedItem = activity.cacheService.getItem(key);

            		if (cachedItem.isCached()) {
            			if (!(cacheEnabled && activity.isCached(key))) {  
            				activity.cacheService.setItemCached(key, false);  
            				requiresUpdate = true; 
            			}
            		}
            	}
            }
        }

 		return new Boolean(requiresUpdate);
	}

    // Refreshes the list if any cache state changed.
	@Override
    protected final void onPostExecute (Object result) {
		Boolean requiresUpdate = (Boolean) result;
        if (!isCancelled() && requiresUpdate.booleanValue()) {
    		BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
    		if (adapter != null) adapter.notifyDataSetChanged();
        }
	}
}
