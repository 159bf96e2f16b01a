package com.weldenia.shirine2016;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Keeps an activity reference but ignores every broadcast it receives.
 */
public class Audio84220$AudioCacheServiceReceiver extends BroadcastReceiver {

    Audio84220 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
        // No cache broadcasts are acted upon here.
    }
}
