/*
 * Once a track has loaded, removes dialog 3, passes item and result to postTrackInfo, sets
 * showingTrackInfo before showing dialog 2, and sets the title to the item's key.
 */
package com.weldenia.shirine2016;

final class PrepareTrackRunnable implements Runnable {
	
	final AudioItem item;
	final LoadResult loadedTrack;
	final Audio84219 activity;
	
	PrepareTrackRunnable(Audio84219 activity,
						 AudioItem item,
						 LoadResult loadedTrack) {
		this.activity = activity;
		this.item = item;
		this.loadedTrack = loadedTrack;
	}
	
	public final void run() {
		activity.removeDialog(3);
        activity.postTrackInfo(item, loadedTrack);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        activity.setTrackTitle(item.getKey());
    }
}
