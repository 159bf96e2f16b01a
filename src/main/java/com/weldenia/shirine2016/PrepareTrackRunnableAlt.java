/*
 * After a load, removes dialog 3, applies item and result through the static
 * Audio84220.applyTrackMetadata, flags showingTrackInfo, shows dialog 2 and sets the track title
 * to the item key.
 */
package com.weldenia.shirine2016;

final class PrepareTrackRunnableAlt implements Runnable {
	
	final AudioItem item;
	final LoadResult loadedTrack;
	final Audio84220 owner;
	
	PrepareTrackRunnableAlt(Audio84220 owner,
							AudioItem item,
							LoadResult loadedTrack) {
		this.owner = owner;
		this.item = item;
		this.loadedTrack = loadedTrack;
	}
	
	public final void run() {
		owner.removeDialog(3);
        Audio84220.applyTrackMetadata(owner, item, loadedTrack);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        owner.setTrackTitle(item.getKey());
    }
}
