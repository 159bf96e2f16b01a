/*
 * Sets the seek bar and the current-time text from the playback service's position and, while the
 * service is playing, posts the activity's progressUpdater again one second later. With no seek
 * bar it refreshes the controls instead; with no service it does nothing.
 */
package com.weldenia.shirine2016;

final class ProgressUpdateRunnable4 implements Runnable {
    ProgressUpdateRunnable4(Audio84220 activity) {
        this.activity = activity;
    }

    final Audio84220 activity;

    @Override
    public final void run() {
        if (activity.audioService != null) {
            if (activity.seekBar != null) {
                int position = activity.audioService
                        .getPosition();
                // A position of -1 gives the text "0:00" rather than a formatted -1.
                if (position != -1) {
                    activity.seekBar
                            .setProgress(position);
                    String duration = Audio84220.formatTime(position);
                    activity.setTimeCurrent(duration);
                } else {
                    activity.seekBar.setProgress(position);
                    activity.setTimeCurrent("0:00");
                }
                // Keep refreshing once a second while playing
                if (activity.audioService.isPlaying()) {
                    // Once isPlaying returns false no further post is made, so the update loop
                    // ends.
                    activity.seekBar.postDelayed(activity.progressUpdater,
                            1000L);
                }
            } else {
                activity.refreshControls();
            }
        }
    }
}
