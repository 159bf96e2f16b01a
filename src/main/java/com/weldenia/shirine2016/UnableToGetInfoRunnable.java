/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched, using the
 * player as the Context.
 */
package com.weldenia.shirine2016;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {
    private final Audio84215 player;

    UnableToGetInfoRunnable(Audio84215 player) {
        this.player = player;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
