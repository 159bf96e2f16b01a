package com.weldenia.shirine2016;

import android.content.DialogInterface;

/**
 * On cancel, stops the cleanup task and clears the loading state; nothing happens when no task
 * exists.
 */
final class CancelTaskOnCancel implements DialogInterface.OnCancelListener {
    final Audio84212 activity;
    
    CancelTaskOnCancel(Audio84212 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onCancel(DialogInterface dialog) {
        if (activity.cleanupTask != null) {
            activity.cleanupTask.cancel(true);
            Audio84212.resetTrackFields(activity);
            Audio84212.dismissLoading(activity);
            activity.removeDialog(3);
        }
    }
}
