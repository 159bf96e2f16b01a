package com.weldenia.shirine2016;

/**
 * Moves the seek bar and time label to the service's current position, posting itself again after
 * one second while playback continues.
 */
final class SecondProgressUpdateRunnable implements Runnable {
    final Audio84213 activity;
    
    SecondProgressUpdateRunnable(Audio84213 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        if (activity.service != null) {
            if (activity.seekBar != null) {
                int currentPos = activity.service.getCurrentPosition();
                // A position of -1 shows "0:00" rather than a formatted time.
                if (currentPos != -1) {
                    activity.seekBar.setProgress(currentPos);
                    activity.updateTimeLabel(Audio84213.formatTime(currentPos));
                } else {
                    activity.seekBar.setProgress(currentPos);
                    activity.updateTimeLabel("0:00");
                }
                // Once playback stops, no further update is posted.
                if (activity.service.isPlaying()) {
                    activity.seekBar.postDelayed(activity.progressRunnable, 1000L);
                }
            } else {
                Audio84213.refreshControls();
            }
        }
    }
}
