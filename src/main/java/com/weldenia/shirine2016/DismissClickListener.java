/*
 * A click on any dialog button, whatever its index, clears showingTrackInfo.
 */
package com.weldenia.shirine2016;

import android.content.DialogInterface;

final class DismissClickListener implements DialogInterface.OnClickListener {
    private final Audio84215 player;

    DismissClickListener(Audio84215 player) {
        this.player = player;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.player.showingTrackInfo = false;
    }
}
