/*
 * Reconciles cache-service records against Audio84219's playlist, reading through the owner field,
 * which must be set before execute. Off the UI thread it clears stale cached flags. With a bound
 * service it also starts auto-downloads, resets stale playback marks and marks the current track.
 * The returned Boolean tells onPostExecute whether to notify the list adapter.
 */
package com.weldenia.shirine2016;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheSyncTaskAlt extends AsyncTask {
	
	Audio84219 owner;

	@Override
	protected final void onCancelled() {
	}
	
	// Performs background computation.
    @Override
	protected final Object doInBackground (Object[] params) {
    	
    	// An unset playlist or cache service yields false, so onPostExecute leaves the adapter
    	// untouched.
    	if (owner.playlist == null || owner.cacheService == null)
    		return new Boolean(false);

        boolean cacheEnabled = NetworkUtils.isCacheEnabled();
        boolean autoDownload = NetworkUtils.isAutoDownload();
        boolean requiresUpdate = false;

        if (owner.service != null) {

        	// Whether the service is playing this very playlist decides which item counts as
        	// current; otherwise an empty AudioItem is used and every track is treated as
        	// non-current.
        	boolean playingThisPlaylist = owner.playlist.matches(owner.service.getPlaylist());
        	AudioItem currentItem = (playingThisPlaylist ? owner.service.getCurrentItem() : AudioItem.createEmpty());
        	int size = owner.playlist.size();

        	for (int i = 0; i < size; i++) {
            	if (isCancelled()) break;

            	AudioItem item = owner.playlist.getItem(i);
                // Null entries are skipped without affecting requiresUpdate.
                if (item == null) continue;

            	String key = item.getKey();
            	boolean isCurrentTrack = item.matches(currentItem);

            	if (owner.cacheService.hasItem(key)) {
            		CacheItem cachedItem = owner.cacheService.getItem(key);

            		if (cachedItem.isCached()) {
            			// The record stays cached only if caching is enabled and owner.isCached
            			// agrees; if either fails, the flag is cleared and a list refresh is
            			// requested.
            			if (!(cacheEnabled && owner.isCached(key))) { 
            				owner.cacheService.setItemCached(key, false);  
            				requiresUpdate = true; 
            			}
            		}

        			CacheState status = cachedItem.getState();

        			// Auto-download acts only on QUEUED remote items that are not cached yet, and
        			// does not by itself request a refresh.
        			if (autoDownload && status == CacheState.QUEUED) {
        				if (item.isRemote() && !owner.isCached(key)) {
        					owner.cacheService.startDownload(item.getKey(), false, false);
        				}
        			} else if (status == CacheState.PLAYING || status == CacheState.STREAMING || status == CacheState.PAUSED) {
        				// A stale PLAYING, STREAMING or PAUSED mark on a track that is not current becomes
        				// STOPPED.
        				if (!playingThisPlaylist || !isCurrentTrack) {
        					owner.cacheService.setItemStatus(key, CacheState.STOPPED); 
        					requiresUpdate = true;
        				}
        			}
            	}

            	// Live state picks the mark: playing and streaming gives STREAMING, playing
            	// otherwise gives PLAYING, else paused gives PAUSED. Each write sets
            	// requiresUpdate.
            	if (playingThisPlaylist && isCurrentTrack) {
            		if (owner.service.isPlaying()) {
            			if (owner.service.isStreaming()) {
            				owner.cacheService.setItemStatus(key, CacheState.STREAMING);
            				requiresUpdate = true;
            			} else {
            				owner.cacheService.setItemStatus(key, CacheState.PLAYING);
            				requiresUpdate = true;
            			}
            		} else if (owner.service.isPaused()) {
            			owner.cacheService.setItemStatus(key, CacheState.PAUSED);
            			requiresUpdate = true;
            		}
            	}
        	}

        } else {
            // Without a bound service only the cached-flag check runs, and playback marks are left
            // as they are.
            int size = owner.playlist.size();
            for (int i = 0; i < size; i++) {
            	if (isCancelled()) break;

            	AudioItem item = owner.playlist.getItem(i);
                if (item == null) continue;
                	
            	String key = item.getKey();

            	if (owner.cacheService.hasItem(key)) {
            		CacheItem cachedItem = owner.cacheService.getItem(key);

            		if (cachedItem.isCached()) {
            			if (!(cacheEnabled && owner.isCached(key))) {  
            				owner.cacheService.setItemCached(key, false);  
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
    		BaseAdapter adapter = (BaseAdapter) owner.getListAdapter();
    		if (adapter != null) adapter.notifyDataSetChanged();
        }
	}
}
