package com.weldenia.shirine2016;

import android.widget.BaseAdapter;

/**
 * activity must be set before execute(). It is read on the worker thread without any locking.
 */
final class CacheRefreshTask extends android.os.AsyncTask {
    CacheRefreshTask() {
    }

    Audio84220 activity;

    // Brings the cache states of the playlist items in line with the player;
    // returns whether anything changed.
    @Override
    protected final Object doInBackground(Object[] args) {
        boolean changed = false;
        boolean protectMedia = false;
        boolean queuePrecacheOnly = false;
        boolean lis = false;
        AudioItem ci = null;
        AudioItem ai = null;
        // Without a playlist or a cache service, nothing is checked and false is returned.
        if (activity.playlist == null || activity.audioCacheService == null) {
            if (activity.playlist != null) {
                AudioCacheService acs = activity.audioCacheService;
            }
        } else {
            // Both settings are read once per run, so a change takes effect on the next run.
            protectMedia = NetworkUtils.isProtectionEnabled();
            queuePrecacheOnly = NetworkUtils.isPrecachingEnabled();
            if (activity.audioService != null) {
                // lis tells whether the service is playing this same playlist. If not, items are
                // compared with AudioItem.empty() instead of the service's current item.
                lis = activity.playlist.matches(activity.audioService.getPlaylist());
                ci = lis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int plc = activity.playlist.size();
                // The loop stops early on cancel; changes already made stay in the cache service.
                for (int i = 0; i < plc && !isCancelled(); i++) {
                    ai = activity.playlist.getItem(i);
                    if (ai != null) {
                        String resid = ai.getId();
                        boolean isCurrItem = ai.isSameAs(ci);
                        if (activity.audioCacheService.hasItem(resid)) {
                            CacheItem item = activity.audioCacheService
                                    .getItem(resid);
                            // The cached flag is cleared unless protection is on and the item is protected.
                            if (item.isCached()) {
                                if (!protectMedia
                                        || !com.weldenia.shirine2016.Audio84220
                                                .isCachedFile(activity,
                                                        resid)) {
                                    activity.audioCacheService
                                            .setItemCached(resid, false);
                                    changed = true;
                                }
                            }
                            CacheState state = item
                                    .getState();
                            // With precaching on, a queued item that is cacheable and incomplete
                            // is submitted again. That does not count as a change.
                            if (queuePrecacheOnly
                                    && state == CacheState.QUEUED) {
                                if (ai.isCacheable()
                                        && !com.weldenia.shirine2016.Audio84220
                                                .isCachedFile(activity, resid)) {
                                    activity.audioCacheService
                                            .startDownload(
                                                    ai.getId(),
                                                    false, false);
                                }
                            } else {
                                // Items that are no longer the current track are marked stopped
                                if ((state == CacheState.PLAYING 
                                        || state == CacheState.STREAMING || state == CacheState.PAUSED) && !(lis
                                        && isCurrItem)) {
                                    activity.audioCacheService
                                            .setItemStatus(resid,
                                                    CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // Runs after the stop check and whether or not contains(resid) was true,
                        // so the current item ends with the player's state. A player that is
                        // neither playing nor paused leaves it unchanged.
                        if (lis && isCurrItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService
                                            .setItemStatus(resid,
                                                    CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService
                                            .setItemStatus(resid, CacheState.PLAYING);
                                }
                                changed = true;
                            } else {
                                if (activity.audioService.isPaused()) {
                                    activity.audioCacheService
                                            .setItemStatus(resid,
                                                    CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else {
                // Without the playback service, only cached flags are cleared; states are left untouched.
                int plc = activity.playlist.size();
                for (int i = 0; i < plc && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String resid = item.getId();
                        if (activity.audioCacheService.hasItem(resid)) {
                            CacheItem cachedItem = activity.audioCacheService
                                    .getItem(resid);
                            if (cachedItem.isCached()) {
                                if (!protectMedia
                                        || !com.weldenia.shirine2016.Audio84220
                                                .isCachedFile(activity,
                                                        resid)) {
                                    activity.audioCacheService
                                            .setItemCached(resid, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
        }
        // Always returns a non-null Boolean, which onPostExecute unboxes.
        return new Boolean(changed);
    }

    @Override
    protected final void onPostExecute(Object result) {
        Boolean changed = (Boolean) result;
        // Only a changed result redraws the list, through notifyDataSetChanged.
        if (!isCancelled() && changed) {
            // The adapter must be a BaseAdapter, or the cast throws ClassCastException.
            BaseAdapter lStore = (BaseAdapter) activity
                    .getListAdapter();
            if (lStore != null) {
                lStore.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected final void onCancelled() {
        return;
    }
}
