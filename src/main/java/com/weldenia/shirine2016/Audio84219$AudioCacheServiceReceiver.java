package com.weldenia.shirine2016;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver tied to the activity through its activity field.
 */
public class Audio84219$AudioCacheServiceReceiver extends BroadcastReceiver {
	Audio84219 activity;

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
