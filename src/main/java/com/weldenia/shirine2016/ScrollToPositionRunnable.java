/*
 * Scrolls the given ScrollView to x 0 and y activity.trackInfoScrollY, reading the field when run
 * rather than when constructed.
 */
package com.weldenia.shirine2016;

import android.widget.ScrollView;

final class ScrollToPositionRunnable implements Runnable {
    final Audio84213 activity;
    final ScrollView scrollView;

    ScrollToPositionRunnable(Audio84213 activity, ScrollView scrollView) {
        this.activity = activity;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        scrollView.scrollTo(0, activity.trackInfoScrollY);
    }
}
