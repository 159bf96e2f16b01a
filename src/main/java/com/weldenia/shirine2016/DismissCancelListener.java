/*
 * A cancel of the dialog, by back press or an outside touch, clears showingTrackInfo so the player
 * stops treating track info as shown.
 */
package com.weldenia.shirine2016;

import android.content.DialogInterface;

final class DismissCancelListener implements DialogInterface.OnCancelListener {
    private final Audio84215 player;

    DismissCancelListener(Audio84215 player) {
        this.player = player;
    }

    @Override
    public final void onCancel(DialogInterface dlg) {
        this.player.showingTrackInfo = false;
    }
}
