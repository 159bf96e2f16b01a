package com.weldenia.shirine2016;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio84220$SetRingtoneReceiver extends BroadcastReceiver {

    final Audio84220 activity;

    public Audio84220$SetRingtoneReceiver(Audio84220 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Both actions are recognised, but neither one changes anything in the activity.
        if ("com.weldenia.shirine2016.SetRingtoneService.RINGTONE_SET".equals(action)) {
        } else if ("com.weldenia.shirine2016.SetRingtoneService.ERROR".equals(action)) {
        }
    }
}
