/*
 * On connect, stores the cache service taken from the local binder on the activity, marks it bound
 * and switches the service to this activity's own cache file; on disconnect, it drops the bound
 * flag.
 */
package com.weldenia.shirine2016;

final class CacheServiceConnection4 implements android.content.ServiceConnection {
    CacheServiceConnection4(Audio84220 activity) {
        this.activity = activity;
    }

    final Audio84220 activity;

    @Override
    public final void onServiceConnected(android.content.ComponentName
            name, android.os.IBinder service) {
        // The binder must be a LocalBinder, or this cast throws ClassCastException.
        activity.audioCacheService = (AudioCacheService) ((com.weldenia.shirine2016.LocalBinder) service)
                .getService();
        activity.cacheBound = true;
        activity.audioCacheService.switchCache("Audio84220_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(
            android.content.ComponentName name) {
        activity.cacheBound = false;
        // The activity's cache state is cleared on disconnect: audioCacheService is set to null.
        activity.audioCacheService = null;
    }
}
