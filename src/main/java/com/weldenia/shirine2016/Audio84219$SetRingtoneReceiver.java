package com.weldenia.shirine2016;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts; it only
 * checks the action.
 */
public class Audio84219$SetRingtoneReceiver extends BroadcastReceiver {
	final Audio84219 activity;

	public Audio84219$SetRingtoneReceiver(Audio84219 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if (!"com.weldenia.shirine2016.SetRingtoneService.RINGTONE_SET".equals(action)) {
			"com.weldenia.shirine2016.SetRingtoneService.ERROR".equals(action);
		}
	}
}
