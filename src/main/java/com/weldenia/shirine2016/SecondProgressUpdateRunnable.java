/*
 * Copies the service's position into the seek bar and the current-time label. While the service is
 * playing, it posts activity.progressUpdater again 1000 ms later.
 */
package com.weldenia.shirine2016;

final class SecondProgressUpdateRunnable implements Runnable {
    final Audio84213 activity;
    
    SecondProgressUpdateRunnable(Audio84213 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        if (activity.audioService != null) {
            if (activity.seekBar != null) {
                int currentPos = activity.audioService.getPosition();
                // A position of -1 still goes to the seek bar as -1, but the label shows "0:00"
                // instead of a formatted time.
                if (currentPos != -1) {
                    activity.seekBar.setProgress(currentPos);
                    activity.setTimeCurrent(TimeFormatter.format(currentPos));
                } else {
                    activity.seekBar.setProgress(currentPos);
                    activity.setTimeCurrent("0:00");
                }
                if (activity.audioService.isPlaying()) {
                    // The posted runnable is activity.progressUpdater; once the service stops
                    // playing, nothing is posted and the loop ends.
                    activity.seekBar.postDelayed(activity.progressUpdater, 1000L);
                }
            } else {
                // With no seek bar it calls updateSeekBar and does not reschedule.
                activity.updateSeekBar();
            }
        }
    }
}
