/*
 * Behaves the same as CacheServiceConnection2: connecting stores the cache service, marks it bound
 * and selects this player's cache file, and disconnecting clears the reference and the bound flag.
 */
package com.weldenia.shirine2016;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnectionSecondary implements ServiceConnection {
    private final Audio84215 player;

    CacheServiceConnectionSecondary(Audio84215 player) {
        this.player = player;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        this.player.audioCache = (AudioCacheService) ((LocalBinder) service).getService();
        this.player.cacheBound = true;
        // The cache file is switched on every reconnect, not only on the first bind.
        this.player.audioCache.switchCache("Audio84215_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        this.player.cacheBound = false;
        this.player.audioCache = null;
    }
}
