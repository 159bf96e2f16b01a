/*
 * Each run flips the player's shared blinkVisible flag and shows or hides currentTimeView to
 * match, so repeated posts make the time display blink; a null view leaves the flag unchanged.
 */
package com.weldenia.shirine2016;

import android.view.View;

final class BlinkRunnable implements Runnable {
    private final Audio84215 player;

    BlinkRunnable(Audio84215 player) {
        this.player = player;
    }

    @Override
    public final void run() {
        if (this.player.currentTimeView != null) {
            if (this.player.blinkVisible) {
                this.player.currentTimeView.setVisibility(View.VISIBLE);
            } else {
                this.player.currentTimeView.setVisibility(View.INVISIBLE);
            }
            this.player.blinkVisible = !this.player.blinkVisible;
        }
    }
}
