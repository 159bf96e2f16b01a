package com.weldenia.shirine2016;

final class CacheServiceConnection4 implements android.content.ServiceConnection {
    CacheServiceConnection4(Audio84221 activity) {
        this.activity = activity;
    }

    final Audio84221 activity;

    @Override
    public final void onServiceConnected(android.content.ComponentName
            name, android.os.IBinder localBinder) {
        activity.audioCacheService = (AudioCacheService) ((com.weldenia.shirine2016.LocalBinder) localBinder)
                .getService();
        activity.cacheServiceBound = true;
        // Cache state is loaded from a file named after the activity as soon as the service binds.
        activity.audioCacheService.load("Audio84221_cache.dat");
        Audio84221.getCurrentIndex();
    }

    @Override
    public final void onServiceDisconnected(
            android.content.ComponentName name) {
        activity.cacheServiceBound = false;
        // The activity's cache state is cleared on disconnect; audioCacheService itself is not set
        // to null here.
        Audio84221.clearCacheState(activity);
        Audio84221.getCurrentIndex();
    }
}
