package com.weldenia.shirine2016;

final class BlinkRunnable implements Runnable {
    private final Audio84215 player;

    BlinkRunnable(Audio84215 player) {
        this.player = player;
    }

    @Override
    public final void run() {
        // Each run flips blinkVisible, so repeated posts alternate between the two visibility
        // values.
        if (this.player.currentTimeView != null) {
            if (this.player.blinkVisible) {
                this.player.currentTimeView.setVisibility(0);
            } else {
                this.player.currentTimeView.setVisibility(4);
            }
            this.player.blinkVisible = !this.player.blinkVisible;
        }
    }
}
