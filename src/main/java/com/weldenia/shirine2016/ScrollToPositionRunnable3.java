/*
 * When run, scrolls the given ScrollView to x = 0 and to the vertical offset stored in the
 * activity's trackInfoScrollY.
 */
package com.weldenia.shirine2016;

final class ScrollToPositionRunnable3 implements Runnable {
    ScrollToPositionRunnable3(Audio84220 activity, android.widget.ScrollView view) {
        this.activity = activity;
        this.scrollView = view;
    }

    final Audio84220 activity;

    final android.widget.ScrollView scrollView;

    @Override
    public final void run() {
        scrollView.scrollTo(0, activity.trackInfoScrollY);
    }
}
