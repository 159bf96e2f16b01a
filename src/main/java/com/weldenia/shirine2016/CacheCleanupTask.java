/*
 * Background task that walks the activity's playlist and brings each entry's record in the cache
 * service into line with the current network and playback. It always clears cached flags; when the
 * player service is bound it also handles queued entries and resets playing, streaming and paused
 * states to match the service's current item. doInBackground returns a Boolean that is true if any
 * cache record was written. onPostExecute runs on the UI thread and refreshes the list adapter
 * only in that case.
 */
package com.weldenia.shirine2016;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheCleanupTask extends AsyncTask {
    /**
     * No constructor sets this, so it must be assigned before execute; doInBackground uses it
     * without a null check.
     */
    Audio84213 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
        // Set on every write to the cache service and returned as the task result.
        boolean cacheChanged = false;
        // With no playlist or no cache service the task changes nothing and reports false.
        if ((activity.playlist != null) && (activity.cacheService != null)) {
            // With Wi-Fi, a cached flag is kept when activity.isCached(path) is true. Without
            // Wi-Fi, every cached flag in the list is cleared.
            boolean keepProtected = NetworkUtils.isWifiAvailable();
            // With mobile data, queued remote entries that the activity does not report as cached
            // are passed to startDownload.
            boolean cancelQueued = NetworkUtils.isMobileAvailable();
            AudioItem playingItem;
            String path;
            if (activity.audioService != null) {
                // If the service plays a different list, playingItem becomes AudioItem.empty(), so
                // no entry here counts as the current one.
                boolean playingInList = activity.playlist.isSameList(activity.audioService.getPlaylist());
                if (playingInList) {
                    playingItem = activity.audioService.getCurrentItem();
                } else {
                    playingItem = AudioItem.empty();
                }
                int count = activity.playlist.getCount();
                // isCancelled is checked on each pass, so a cancel stops the walk between items.
                // Writes already made are kept.
                for (int i = 0; (i < count) && (!isCancelled()); i++) {
                    AudioItem listItem = activity.playlist.getItem(i);
                    if (listItem != null) {
                        path = listItem.getKey();
                        // Computed before the cache lookup because the status update below also
                        // uses it, even when the cache has no record for path.
                        boolean itemMatches = listItem.isSameAs(playingItem);
                        if (activity.cacheService.hasItem(path)) {
                            CacheItem cacheItem = activity.cacheService.getItem(path);
                            // Example: Wi-Fi up and activity.isCached(path) true keeps the flag.
                            // Wi-Fi down clears it whatever isCached says.
                            if ((cacheItem.isCached()) && (!keepProtected || !activity.isCached(path))) {
                                activity.cacheService.setItemCached(path, false);
                                cacheChanged = true;
                            }
                            // Read from the record fetched before setItemCached, so it is the
                            // state the entry had when the task reached it.
                            CacheState itemState = cacheItem.getState();
                            // A QUEUED entry never reaches the stop branch below: if cancelQueued
                            // is false it falls to the else-if, which does not match QUEUED.
                            if ((cancelQueued) && (itemState == CacheState.QUEUED)) {
                                if (listItem.isRemote()) {
                                    if (!activity.isCached(path)) {
                                        activity.cacheService.startDownload(listItem.getKey(), false, false);
                                    }
                                }
                            } else if ((itemState == CacheState.PLAYING) || (itemState == CacheState.STREAMING) || (itemState == CacheState.PAUSED)) {
                                // A playing, streaming or paused entry is stopped unless it is the
                                // service's current item in this same list.
                                if ((!playingInList) || (!itemMatches)) {
                                    activity.cacheService.setItemStatus(path, CacheState.STOPPED);
                                    cacheChanged = true;
                                }
                            }
                        }
                        // Runs even if the cache has no record for path. The current item's status
                        // is set from the service and is left alone if the service is neither
                        // playing nor paused.
                        if (playingInList) {
                            if (itemMatches) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(path, CacheState.STREAMING);
                                        cacheChanged = true;
                                    } else {
                                        activity.cacheService.setItemStatus(path, CacheState.PLAYING);
                                        cacheChanged = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(path, CacheState.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                }
            } else {
                // Without a player service only cached flags are cleared; no status is touched.
                int count = activity.playlist.getCount();
                for (int i = 0; (i < count) && (!isCancelled()); i++) {
                    AudioItem listItem = activity.playlist.getItem(i);
                    if (listItem != null) {
                        path = listItem.getKey();
                        if (activity.cacheService.hasItem(path)) {
                            CacheItem cacheItem = activity.cacheService.getItem(path);
                            if ((cacheItem.isCached()) && (!keepProtected || !activity.isCached(path))) {
                                activity.cacheService.setItemCached(path, false);
                                cacheChanged = true;
                            }
                        }
                    }
                }
            }
        }
        // Boxed because this raw AsyncTask returns Object.
        return Boolean.valueOf(cacheChanged);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
        Boolean cacheChanged = (Boolean)result;
        // A cancelled task skips the refresh, and onCancelled does nothing. Writes made before the
        // cancel show only at a later refresh.
        if (!isCancelled()) {
            // The null check guards against a null result before unboxing.
            if ((cacheChanged) && (cacheChanged.booleanValue())) {
                // The adapter is cast to BaseAdapter so notifyDataSetChanged can redraw rows from
                // the new cache states.
                BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
