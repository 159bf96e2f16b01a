/*
 * Removes dialog 3 and shows a long toast, in the activity's context, with the
 * unable_to_get_track_info string resource.
 */
package com.weldenia.shirine2016;

final class UnableTrackInfoToast implements Runnable {
    UnableTrackInfoToast(Audio84220 activity) {
        this.activity = activity;
    }

    final Audio84220 activity;

    @Override
    public final void run() {
        activity.removeDialog(3);
        android.widget.Toast.makeText(activity,
                R.string.unable_to_get_track_info, android.widget.Toast.LENGTH_LONG)
                .show();
    }
}
