/*
 * When the dialog is cancelled, cancels the running track-info task, clears trackInfoItem and
 * trackInfoTask, and removes dialog 3. If no task is set, it does nothing at all.
 */
package com.weldenia.shirine2016;

import android.content.DialogInterface;

final class CancelTaskOnCancel implements DialogInterface.OnCancelListener {
    final Audio84213 activity;
    
    CancelTaskOnCancel(Audio84213 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onCancel(DialogInterface dialog) {
        if (activity.trackInfoTask != null) {
            activity.trackInfoTask.cancel(true);
            activity.trackInfoItem = null;
            activity.trackInfoTask = null;
            activity.removeDialog(3);
        }
    }
}
