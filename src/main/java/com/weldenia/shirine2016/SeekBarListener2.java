/*
 * Reacts only to changes the user makes on the seek bar; touch start and stop are ignored.
 */
package com.weldenia.shirine2016;

import android.widget.SeekBar;

final class SeekBarListener2 implements SeekBar.OnSeekBarChangeListener {
    final Audio84213 activity;
    
    SeekBarListener2(Audio84213 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Changes made in code, such as setProgress from the progress updater, have fromUser
        // false, so they never trigger seekTo.
        if ((fromUser) && (activity.audioService != null)) {
            if (activity.isPlaylistPlaying()) {
                // The service seeks only while the activity's playlist is playing.
                activity.audioService.seekTo(progress);
            }
            // The time label follows the drag even when no seek happens.
            activity.setTimeCurrent(TimeFormatter.format(progress));
        }
    }
    
    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
        // Do nothing
    }
    
    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
        // Do nothing
    }
}
