/*
 * Clears showingTrackInfo whenever any dialog button is clicked; the which argument is ignored.
 */
package com.weldenia.shirine2016;

import android.content.DialogInterface;

final class SecondClearFlagOnClick implements DialogInterface.OnClickListener {
    final Audio84213 activity;
    
    SecondClearFlagOnClick(Audio84213 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.showingTrackInfo = false;
    }
}
