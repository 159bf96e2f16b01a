package com.weldenia.shirine2016;

final class TrackLoadRunnable implements Runnable {
    final LoadResult loadedTrack;
    final AudioItem item;
    final Audio84215 activity;

    TrackLoadRunnable(Audio84215 activity, AudioItem item, LoadResult loadedTrack) {
        this.activity = activity;
        this.item = item;
        this.loadedTrack = loadedTrack;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before dialog 2 opens; showingTrackInfo is set first so the dismiss
        // listeners can clear it.
        activity.removeDialog(3);
        activity.setTrackInfo(this.item, this.loadedTrack);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        activity.setTrackTitle(this.item.getKey());
    }
}
