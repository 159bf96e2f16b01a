/*
 * Handles only seek bar changes made by touch, and only while the playback service is set. The
 * service seeks only when it is playing this activity's playlist, but the time text follows the
 * thumb either way. Starting or stopping tracking does nothing.
 */
package com.weldenia.shirine2016;

final class SeekBarListener5 implements android.widget.SeekBar.OnSeekBarChangeListener {
    SeekBarListener5(Audio84220 activity) {
        this.activity = activity;
    }

    final Audio84220 activity;

    @Override
    public final void onProgressChanged(android.widget.SeekBar seekBar, int progressValue,
            boolean fromTouch) {
        if (fromTouch) {
            if (activity.audioService != null) {
                if (activity.isPlayingThisPlaylist()) {
                    activity.audioService
                            .seekTo(progressValue);
                }
                String duration = Audio84220.formatTime(progressValue);
                activity.setTimeCurrent(duration);
            }
        }
        return;
    }

    @Override
    public final void onStartTrackingTouch(android.widget.SeekBar seekBar) {
        return;
    }

    @Override
    public final void onStopTrackingTouch(android.widget.SeekBar seekBar) {
        return;
    }
}
