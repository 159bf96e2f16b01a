package com.weldenia.shirine2016;

import android.view.View;

/**
 * Each run shows or hides the indicator from blinkVisible, then inverts the flag, producing a
 * blink across runs.
 */
final class SecondIndicatorBlinkRunnable implements Runnable {
    final Audio84213 activity;
    
    SecondIndicatorBlinkRunnable(Audio84213 activity) {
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
