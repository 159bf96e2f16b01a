/*
 * With a bound service and a seek bar, sets the bar and the time label to the service position,
 * where -1 shows 0:00. While playing, it schedules owner.positionUpdater 1000 ms later, so ticks
 * stop once playback does. Without a seek bar it calls updateSeekBar and schedules nothing.
 */
package com.weldenia.shirine2016;

final class ProgressUpdateRunnable3 implements Runnable {
	
	final Audio84219 owner;
	
	ProgressUpdateRunnable3(Audio84219 owner) {
		this.owner = owner;
	}

	public final void run() {
		if (owner.service == null) return;

        if (owner.seekBar != null) {

            int position = owner.service.getPosition();

            if (position != -1) {
            	owner.seekBar.setProgress(position);
            	owner.setCurrentTime(TimeFormatter.format(position));
            }
            else {
            	owner.seekBar.setProgress(position);
            	owner.setCurrentTime("0:00");
            }

            if (owner.service.isPlaying()) {
            	owner.seekBar.postDelayed(owner.positionUpdater, 1000);
            }

        } else {
            owner.updateSeekBar();
        }
	}
}
