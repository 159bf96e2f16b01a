package com.weldenia.shirine2016;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives audio cache broadcasts and ignores them.
 */
public class Audio84215$AudioCacheServiceReceiver extends BroadcastReceiver {

    Audio84215 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Cache broadcasts need no handling here.
    }

}
