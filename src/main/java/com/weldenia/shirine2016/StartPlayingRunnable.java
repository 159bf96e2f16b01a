/*
 * Removes dialog 3, copies the loaded track's metadata for the item onto the activity through
 * applyTrackMetadata, shows dialog 2 with showingTrackInfo set, and sets the track title from the
 * item's id.
 */
package com.weldenia.shirine2016;

final class StartPlayingRunnable implements Runnable {
    StartPlayingRunnable(Audio84220 activity, AudioItem item, LoadResult loadedTrack) {
        this.activity = activity;
        this.item = item;
        this.loadedTrack = loadedTrack;
    }

    final Audio84220 activity;

    final AudioItem item;

    final LoadResult loadedTrack;

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio84220.applyTrackMetadata(activity, item, loadedTrack);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        activity.setTrackTitle(item.getId());
    }
}
