package com.weldenia.shirine2016;

final class TrackLoadRunnable implements Runnable {
    final LoadResult listener;
    final AudioItem item;
    final Audio84215 activity;

    TrackLoadRunnable(Audio84215 activity, AudioItem item, LoadResult listener) {
        this.activity = activity;
        this.item = item;
        this.listener = listener;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before dialog 2 opens; dialogShowing is set first so the dismiss
        // listeners can clear it.
        activity.removeDialog(3);
        activity.setTrackInfo(this.item, this.listener);
        Audio84215.access$4600(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Audio84215.access$4100(activity, this.item.getKey());
    }
}
