/*
 * Clears showingTrackInfo on a click of any dialog button; which is ignored.
 */
package com.weldenia.shirine2016;

import android.content.DialogInterface;

final class ClearFlagOnClick implements DialogInterface.OnClickListener {
    final Audio84213 activity;

    ClearFlagOnClick(Audio84213 activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.showingTrackInfo = false;
    }
}
