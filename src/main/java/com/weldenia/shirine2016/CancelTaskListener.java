/*
 * Cancelling the dialog interrupts a running info task, drops the pending item and the task
 * reference, and removes dialog 3. With no task in flight, the cancel does nothing.
 */
package com.weldenia.shirine2016;

import android.content.DialogInterface;

final class CancelTaskListener implements DialogInterface.OnCancelListener {
    private final Audio84215 player;

    CancelTaskListener(Audio84215 player) {
        this.player = player;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (this.player.infoTask != null) {
            this.player.infoTask.cancel(true);
            this.player.pendingItem = null;
            this.player.infoTask = null;
            this.player.removeDialog(3);
        }
    }
}
