/*
 * Brings the cache service's records for every playlist item into line with the playback service
 * on a background thread, then refreshes the list adapter on the main thread if anything changed.
 * doInBackground reads the activity's playlist, audioCacheService and audioService fields
 * directly. It clears cached flags, starts downloads for queued items when precaching is on, marks
 * items stopped once they are no longer the current track, and copies the player's state onto the
 * current item. A cancelled task stops between items and skips the refresh.
 */
package com.weldenia.shirine2016;

import android.widget.BaseAdapter;

final class CacheRefreshTask extends android.os.AsyncTask {
    CacheRefreshTask() {
    }

    /**
     * doInBackground dereferences this without a check, so it must be set before the task runs.
     */
    Audio84220 activity;

    // Brings the cache states of the playlist items in line with the player;
    // returns whether anything changed.
    @Override
    protected final Object doInBackground(Object[] args) {
        boolean changed = false;
        boolean protectMedia = false;
        boolean queuePrecacheOnly = false;
        boolean playingThisPlaylist = false;
        AudioItem currentItem = null;
        AudioItem audioItem = null;
        // Without a playlist or a cache service, no item is checked and false is returned.
        if (activity.playlist == null || activity.audioCacheService == null) {
            if (activity.playlist != null) {
                AudioCacheService acs = activity.audioCacheService;
            }
        } else {
            // Both settings are read once per run, so a change made during a run takes effect from
            // the next run.
            protectMedia = NetworkUtils.isProtectionEnabled();
            queuePrecacheOnly = NetworkUtils.isPrecachingEnabled();
            if (activity.audioService != null) {
                // playingThisPlaylist tells whether the service is playing this same playlist. If
                // not, items are compared with AudioItem.empty() instead of the service's current
                // item.
                playingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int size = activity.playlist.size();
                // isCancelled is checked before each item, so a cancel takes effect between items,
                // never partway through one.
                for (int i = 0; i < size && !isCancelled(); i++) {
                    audioItem = activity.playlist.getItem(i);
                    if (audioItem != null) {
                        String id = audioItem.getId();
                        // Computed once, before any status below is changed for this item.
                        boolean isCurrent = audioItem.isSameAs(currentItem);
                        // Only items the cache service already tracks have their cached flag and
                        // state checked here.
                        if (activity.audioCacheService.hasItem(id)) {
                            CacheItem cachedItem = activity.audioCacheService
                                    .getItem(id);
                            // The cached flag is cleared unless protection is on and the item is protected.
                            if (cachedItem.isCached()) {
                                if (!protectMedia
                                        || !com.weldenia.shirine2016.Audio84220
                                                .isCachedFile(activity,
                                                        id)) {
                                    activity.audioCacheService
                                            .setItemCached(id, false);
                                    changed = true;
                                }
                            }
                            CacheState state = cachedItem
                                    .getState();
                            // With precaching on, a QUEUED item skips the stop check below; its
                            // download starts only if the item is cacheable and has no cached file
                            // yet.
                            if (queuePrecacheOnly
                                    && state == CacheState.QUEUED) {
                                if (audioItem.isCacheable()
                                        && !com.weldenia.shirine2016.Audio84220
                                                .isCachedFile(activity, id)) {
                                    activity.audioCacheService
                                            .startDownload(
                                                    audioItem.getId(),
                                                    false, false);
                                }
                            } else {
                                // Items that are no longer the current track are marked stopped
                                if ((state == CacheState.PLAYING 
                                        || state == CacheState.STREAMING || state == CacheState.PAUSED) && !(playingThisPlaylist
                                        && isCurrent)) {
                                    activity.audioCacheService
                                            .setItemStatus(id,
                                                    CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // Runs after the stop check and whether or not hasItem(id) was true,
                        // so the current item ends with the player's state. A player that is
                        // neither playing nor paused leaves it unchanged.
                        if (playingThisPlaylist && isCurrent) {
                            // isPlaying is checked before isStreaming, so STREAMING is set only
                            // while the service is playing.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService
                                            .setItemStatus(id,
                                                    CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService
                                            .setItemStatus(id, CacheState.PLAYING);
                                }
                                changed = true;
                            } else {
                                if (activity.audioService.isPaused()) {
                                    activity.audioCacheService
                                            .setItemStatus(id,
                                                    CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else {
                // Without the playback service, only cached flags are cleared; states are left untouched.
                int size = activity.playlist.size();
                // isCancelled is checked between items, the same as in the loop above.
                for (int i = 0; i < size && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String id = item.getId();
                        if (activity.audioCacheService.hasItem(id)) {
                            CacheItem cachedItem = activity.audioCacheService
                                    .getItem(id);
                            if (cachedItem.isCached()) {
                                if (!protectMedia
                                        || !com.weldenia.shirine2016.Audio84220
                                                .isCachedFile(activity,
                                                        id)) {
                                    activity.audioCacheService
                                            .setItemCached(id, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
        }
        // Boxed because the AsyncTask's result type is Object; onPostExecute casts it back.
        return new Boolean(changed);
    }

    @Override
    protected final void onPostExecute(Object result) {
        Boolean changed = (Boolean) result;
        // The Boolean auto-unboxes, so the adapter is refreshed only when something changed and
        // the task was not cancelled.
        if (!isCancelled() && changed) {
            // The cast is needed because notifyDataSetChanged is a BaseAdapter method.
            BaseAdapter adapter = (BaseAdapter) activity
                    .getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected final void onCancelled() {
        return;
    }
}
