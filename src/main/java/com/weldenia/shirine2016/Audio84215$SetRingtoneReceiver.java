package com.weldenia.shirine2016;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered for the ringtone service's RINGTONE_SET and ERROR actions.
 */
public class Audio84215$SetRingtoneReceiver extends BroadcastReceiver {

    final Audio84215 activity;

    public Audio84215$SetRingtoneReceiver(Audio84215 audio) {
        activity = audio;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Both actions are received and nothing is done with either.
        if ("com.weldenia.shirine2016.SetRingtoneService.RINGTONE_SET".equals(action)) {
            // Nothing happens here.
        } else if ("com.weldenia.shirine2016.SetRingtoneService.ERROR".equals(action)) {
            // Nothing happens here.
        }
    }

}
