/*
 * With a bound service and a seek bar, moves the bar and time label to the service position, where
 * -1 shows 0:00. While playing, it schedules owner.progressUpdater again after 1000 ms, so updates
 * stop once playback stops. Without a seek bar it calls refreshControls instead.
 */
package com.weldenia.shirine2016;

final class ProgressUpdateRunnableAlt implements Runnable {
	
	final Audio84220 owner;
	
	ProgressUpdateRunnableAlt(Audio84220 owner) {
		this.owner = owner;
	}

	public final void run() {
		if (owner.audioService == null) return;

        if (owner.seekBar != null) {

            int position = owner.audioService.getPosition();

            if (position != -1) {
            	owner.seekBar.setProgress(position);
            	owner.setTimeCurrent(Audio84220.formatTime(position));
            }
            else {
            	owner.seekBar.setProgress(position);
            	owner.setTimeCurrent("0:00");
            }

            if (owner.audioService.isPlaying()) {
            	owner.seekBar.postDelayed(owner.progressUpdater, 1000);
            }

        } else {
            owner.refreshControls();
        }
	}
}
