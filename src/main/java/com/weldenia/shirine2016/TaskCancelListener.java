/*
 * If an info task is running when the dialog is cancelled, calls cancel(true) on it, clears the
 * task and the pending item, and removes dialog 3; otherwise nothing happens.
 */
package com.weldenia.shirine2016;

final class TaskCancelListener implements android.content.DialogInterface.OnCancelListener {
    TaskCancelListener(Audio84220 activity) {
        this.activity = activity;
    }

    final Audio84220 activity;

    @Override
    public final void onCancel(android.content.DialogInterface dialog) {
        if (activity.infoTask != null) {
            activity.infoTask.cancel(true);
            activity.pendingItem = null;
            activity.infoTask = null;
            activity.removeDialog(3);
        }
    }
}
