/*
 * Each run toggles the activity's current-time view between visible and invisible following
 * blinkVisible, then flips that flag; when the view is null, nothing happens.
 */
package com.weldenia.shirine2016;

import android.view.View;

final class BlinkRunnable3 implements Runnable {
    BlinkRunnable3(Audio84220 activity) {
        this.activity = activity;
    }

    final Audio84220 activity;

    @Override
    public final void run() {
        if (activity.timeCurrentView != null) {
            if (activity.blinkVisible) {
                activity.timeCurrentView.setVisibility(View.VISIBLE);
            } else {
                activity.timeCurrentView.setVisibility(View.INVISIBLE);
            }
            activity.blinkVisible = !activity.blinkVisible;
        }
        return;
    }
}
