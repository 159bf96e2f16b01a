package com.weldenia.shirine2016;

import android.view.View;

/**
 * Each run applies blinkVisible to the view and then flips it, so repeated runs alternate
 * visible and invisible.
 */
final class IndicatorBlinkRunnable implements Runnable {
    final Audio84213 activity;

    IndicatorBlinkRunnable(Audio84213 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (activity.currentTimeView != null) {
            if (activity.blinkVisible) {
                activity.currentTimeView.setVisibility(View.VISIBLE);
            } else {
                activity.currentTimeView.setVisibility(View.INVISIBLE);
            }
            activity.blinkVisible = !activity.blinkVisible;
        }
    }
}
