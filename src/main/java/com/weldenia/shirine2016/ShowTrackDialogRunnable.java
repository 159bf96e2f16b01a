/*
 * Shows dialog 2 with only what the item itself carries. After removing dialog 3 and clearing and
 * resetting track info, title and note come from the item, the other four fields are blanked, and
 * showingTrackInfo is set before showing.
 */
package com.weldenia.shirine2016;

final class ShowTrackDialogRunnable implements Runnable {
	
	final AudioItem item;
	final Audio84219 owner;
	
	ShowTrackDialogRunnable(Audio84219 owner,
							AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfo();
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.getTitle();
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.getNote();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
	}
}
