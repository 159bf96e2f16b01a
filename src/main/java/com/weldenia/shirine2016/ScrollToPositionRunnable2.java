package com.weldenia.shirine2016;

import android.widget.ScrollView;

final class ScrollToPositionRunnable2 implements Runnable {
    final ScrollView scrollView;
    private final Audio84215 player;

    ScrollToPositionRunnable2(Audio84215 player, ScrollView scrollView) {
        this.player = player;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        // Restores only the vertical offset stored in trackInfoScrollY; x is always 0.
        this.scrollView.scrollTo(0, this.player.trackInfoScrollY);
    }
}
