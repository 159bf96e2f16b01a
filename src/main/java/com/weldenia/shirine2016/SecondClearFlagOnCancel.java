/*
 * When the dialog is cancelled, clears showingTrackInfo, the flag that is set before dialog 2 is
 * shown with track details.
 */
package com.weldenia.shirine2016;

import android.content.DialogInterface;

final class SecondClearFlagOnCancel implements DialogInterface.OnCancelListener {
    final Audio84213 activity;
    
    SecondClearFlagOnCancel(Audio84213 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onCancel(DialogInterface dialog) {
        activity.showingTrackInfo = false;
    }
}
