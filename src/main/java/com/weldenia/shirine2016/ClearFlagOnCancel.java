/*
 * When the dialog is cancelled, clears showingTrackInfo, the flag the track-info runnables and
 * callbacks set before showing dialog 2.
 */
package com.weldenia.shirine2016;

import android.content.DialogInterface;

final class ClearFlagOnCancel implements DialogInterface.OnCancelListener {
    final Audio84213 activity;

    ClearFlagOnCancel(Audio84213 activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        activity.showingTrackInfo = false;
    }
}
