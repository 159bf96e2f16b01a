package com.weldenia.shirine2016;

/**
 * Copies the service's playback position into the seek bar and time label, then reposts itself
 * every second while playing.
 */
final class ProgressUpdateRunnable implements Runnable {
    final Audio84213 activity;

    ProgressUpdateRunnable(Audio84213 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (activity.service != null) {
            if (activity.seekBar != null) {
                int currentPos = activity.service.getCurrentPosition();
                // A position of -1 shows "0:00" instead of a formatted time.
                if (currentPos != -1) {
                    activity.seekBar.setProgress(currentPos);
                    activity.updateTimeLabel(Audio84213.formatTime(currentPos));
                } else {
                    activity.seekBar.setProgress(currentPos);
                    activity.updateTimeLabel("0:00");
                }
                // Rescheduling stops once playback stops; the loop restarts only if posted again.
                if (activity.service.isPlaying()) {
                    activity.seekBar.postDelayed(activity.progressRunnable, 1000);
                }
            } else {
                Audio84213.refreshControls();
            }
        }
    }
}
