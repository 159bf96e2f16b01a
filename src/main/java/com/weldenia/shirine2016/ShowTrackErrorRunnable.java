/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.weldenia.shirine2016;

import android.widget.Toast;

final class ShowTrackErrorRunnable implements Runnable {
    final Audio84213 activity;

    ShowTrackErrorRunnable(Audio84213 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
