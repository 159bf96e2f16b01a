/*
 * Handles only user-initiated seek-bar moves. The service is told to seek only while this player's
 * playlist is playing, while the current-time label always shows the dragged progress. Changes
 * made by code, with user false, are ignored, and touch start and stop need no handling.
 */
package com.weldenia.shirine2016;

import android.widget.SeekBar;

final class SeekBarListenerSecondary implements SeekBar.OnSeekBarChangeListener {
    private final Audio84215 player;

    SeekBarListenerSecondary(Audio84215 player) {
        this.player = player;
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean user) {
        if (user && this.player.audioService != null) {
            if (this.player.isPlayingThisPlaylist()) {
                this.player.audioService.seekTo(progress);
            }
            this.player.setCurrentTime(TimeFormatter.format(progress));
        }
    }
}
