/*
 * Clears the activity's showingTrackInfo flag when the dialog this listener is attached to is
 * cancelled, and does nothing else.
 */
package com.weldenia.shirine2016;

final class DialogCancelListener implements android.content.DialogInterface.OnCancelListener {
    DialogCancelListener(Audio84220 activity) {
        this.activity = activity;
    }

    final Audio84220 activity;

    @Override
    public final void onCancel(
            android.content.DialogInterface dialog) {
        activity.showingTrackInfo = false;
    }
}
