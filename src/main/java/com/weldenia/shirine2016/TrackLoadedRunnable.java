/*
 * Applies a loaded stream result. It closes dialog 3, stores the track info through
 * setStreamTrackInfo, shows dialog 2, then sets the track title.
 */
package com.weldenia.shirine2016;

final class TrackLoadedRunnable implements Runnable {
    final Audio84213 activity;
    final AudioItem item;
    final LoadResult loadedTrack;
    
    TrackLoadedRunnable(Audio84213 activity, AudioItem item, LoadResult loadedTrack) {
        this.activity = activity;
        this.item = item;
        this.loadedTrack = loadedTrack;
    }
    
    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.setStreamTrackInfo(item, loadedTrack);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        // The title is set from item.getKey(), not getTitle, and only after dialog 2 is requested.
        activity.setTrackTitle(item.getKey());
    }
}
