package com.weldenia.shirine2016;

import android.view.View;

/**
 * Each run applies indicatorVisible to the view and then flips it, so repeated runs alternate
 * visible and invisible.
 */
final class IndicatorBlinkRunnable implements Runnable {
    final Audio84213 activity;

    IndicatorBlinkRunnable(Audio84213 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (activity.indicatorView != null) {
            if (activity.indicatorVisible) {
                activity.indicatorView.setVisibility(View.VISIBLE);
            } else {
                activity.indicatorView.setVisibility(View.INVISIBLE);
            }
            activity.indicatorVisible = !activity.indicatorVisible;
        }
    }
}
