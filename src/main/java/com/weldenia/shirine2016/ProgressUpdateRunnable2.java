/*
 * Copies the service's playback position into the seek bar and the current-time text, then reposts
 * player.progressUpdater after 1000 ms while the service is playing. Updates therefore stop by
 * themselves once playback ends or pauses. Without a seek bar it calls updateSeekBar instead;
 * without a service it does nothing.
 */
package com.weldenia.shirine2016;

final class ProgressUpdateRunnable2 implements Runnable {
    private final Audio84215 player;

    ProgressUpdateRunnable2(Audio84215 player) {
        this.player = player;
    }

    @Override
    public final void run() {
        if (this.player.audioService != null) {
            if (this.player.seekBar != null) {
                int pos = this.player.audioService.getPosition();
                // A position of -1 is still passed to setProgress, but the time text shows 0:00
                // instead of a formatted value.
                if (pos != -1) {
                    this.player.seekBar.setProgress(pos);
                    this.player.setCurrentTime(TimeFormatter.format(pos));
                } else {
                    this.player.seekBar.setProgress(pos);
                    this.player.setCurrentTime("0:00");
                }
                if (this.player.audioService.isPlaying()) {
                    this.player.seekBar.postDelayed(this.player.progressUpdater, 1000);
                    return;
                }
                return;
            }
            this.player.updateSeekBar();
        }
    }
}
