/*
 * Clears the activity's showingTrackInfo flag on any click of the dialog button this listener is
 * set on; the button id is not checked.
 */
package com.weldenia.shirine2016;

final class DialogClickListener2 implements android.content.DialogInterface.OnClickListener {
    DialogClickListener2(Audio84220 activity) {
        this.activity = activity;
    }

    final Audio84220 activity;

    @Override
    public final void onClick(
            android.content.DialogInterface dialog, int id) {
        activity.showingTrackInfo = false;
    }
}
