/*
 * Connects the activity to the audio cache service. On connect it stores the service, sets
 * cacheBound and loads the cache from "Audio84213_cache.dat"; on disconnect it clears both fields.
 */
package com.weldenia.shirine2016;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection implements ServiceConnection {
    final Audio84213 activity;
    
    CacheServiceConnection(Audio84213 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        // The binder must be a LocalBinder whose service is an AudioCacheService, or this cast
        // throws.
        activity.cacheService = ((AudioCacheService) ((LocalBinder) binder).getService());
        activity.cacheBound = true;
        activity.cacheService.loadCache("Audio84213_cache.dat");
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name) {
        activity.cacheBound = false;
        // CacheCleanupTask checks this field for null and does nothing while it is cleared.
        activity.cacheService = null;
    }
}
