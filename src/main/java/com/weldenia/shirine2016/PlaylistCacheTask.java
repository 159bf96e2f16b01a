/*
 * Walks each item of the owner's playlist on a background thread and corrects its entry in
 * owner.cacheService, returning a Boolean that is true when any entry changed. onPostExecute
 * refreshes the list adapter only for a true result on a task that was not cancelled. With
 * audioService bound, it also starts downloads for queued remote items and marks the service's
 * current item as playing, streaming or paused; without it, only cached flags are fixed. The loop
 * checks isCancelled before each item, so a cancel stops it part way.
 */
package com.weldenia.shirine2016;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

// Brings the cache entries of the shown playlist in line with the player and the network state.
final class PlaylistCacheTask extends AsyncTask {
    /**
     * Must be assigned before execute, because doInBackground dereferences it with no null check.
     */
    Audio84213 owner;

    /**
     * Left empty, so a cancelled run changes nothing on screen; AsyncTask calls onCancelled
     * instead of onPostExecute after a cancel.
     */
    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        boolean result = false;
        if (owner.playlist != null) {
            if (owner.cacheService != null) {
                // Both network states are read once, so every item in this pass is judged against
                // the same snapshot.
                boolean wifiAvailable = NetworkUtils.isWifiAvailable();
                boolean mobileAvailable = NetworkUtils.isMobileAvailable();
                if (owner.audioService != null) {
                    Playlist activePlaylist = owner.audioService.getPlaylist();
                    boolean activeMatches = owner.playlist.hasSameSource(activePlaylist);
                    // When the service plays another source, AudioItem.empty() is used, and the
                    // current-item branch below stays off because activeMatches is false.
                    AudioItem activeItem = activeMatches ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int sz = owner.playlist.size();
                    boolean updated = false;
                    for (int i = 0; i < sz && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String key = item.getKey();
                            boolean isCurrent = item.isSameAs(activeItem);
                            if (owner.cacheService.hasItem(key)) {
                                CacheItem ci = owner.cacheService.getItem(key);
                                // The cached flag is cleared when Wi-Fi is down or isCached
                                // returns false for this key.
                                if (ci.isCached() && !(wifiAvailable && owner.isCached(key))) {
                                    owner.cacheService.setItemCached(key, false);
                                    updated = true;
                                }
                                CacheState state = ci.getState();
                                // A queued entry starts a download only when mobile data is up and
                                // the item is remote and not yet cached. Starting it does not set
                                // updated, so it triggers no list refresh on its own.
                                if (mobileAvailable && state == CacheState.QUEUED) {
                                    if (item.isRemote() && !owner.isCached(key)) {
                                        owner.cacheService.startDownload(item.getKey(), false, false);
                                    }
                                } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING || state == CacheState.PAUSED) && (!activeMatches || !isCurrent)) {
                                    // An entry still marked PLAYING, STREAMING or PAUSED that is
                                    // no longer the service's current item from this playlist is
                                    // reset to STOPPED.
                                    owner.cacheService.setItemStatus(key, CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            // The current item's status is written on every pass, even when
                            // unchanged. A playing or paused current track therefore makes the
                            // result true every time; for example, with track 3 of this playlist
                            // playing, the adapter refreshes after each execution.
                            if (activeMatches && isCurrent) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setItemStatus(key, CacheState.STREAMING);
                                        updated = true;
                                    } else {
                                        owner.cacheService.setItemStatus(key, CacheState.PLAYING);
                                        updated = true;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setItemStatus(key, CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                    result = updated;
                } else {
                    // Without a bound player service, only stale cached flags are cleared, and
                    // statuses and downloads are left alone.
                    int sz = owner.playlist.size();
                    boolean updated = false;
                    for (int i = 0; i < sz && !isCancelled(); i++) {
                        AudioItem busyItem = owner.playlist.getItem(i);
                        if (busyItem != null) {
                            String key = busyItem.getKey();
                            if (owner.cacheService.hasItem(key)) {
                                if (owner.cacheService.getItem(key).isCached() && !(wifiAvailable && owner.isCached(key))) {
                                    owner.cacheService.setItemCached(key, false);
                                    updated = true;
                                }
                            }
                        }
                    }
                    result = updated;
                }
            }
        }
        return new Boolean(result);
    }

    @Override
    protected final void onPostExecute(Object o) {
        Boolean result = (Boolean) o;
        if (!isCancelled()) {
            if (result) {
                // onPostExecute runs on the main thread, so notifying the adapter here is allowed.
                BaseAdapter adapter = (BaseAdapter) owner.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
