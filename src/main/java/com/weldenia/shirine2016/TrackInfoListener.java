/*
 * When track metadata arrives, removes dialog 3, clears track info, fills the owner's track fields
 * and shows dialog 2. Title and description always come from the item, and shoutcast is always
 * empty.
 */
package com.weldenia.shirine2016;

final class TrackInfoListener implements MetadataCallback2 {
	
	final AudioItem item;
	final Audio84219 owner;
	
	TrackInfoListener(Audio84219 owner,
					  AudioItem item) { 
		this.owner = owner;
		this.item = item;
	}
	
	public final void onInfoLoaded(TrackInfo metadata) {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		
		owner.trackInfoTitle = item.getTitle();
        // Artist, album and year come from metadata; a null result still opens the dialog with
        // those three blank.
        if (metadata != null) {
	        owner.trackInfoArtist = metadata.getArtist();
	        owner.trackInfoAlbum = metadata.getAlbum();
	        owner.trackInfoYear = metadata.getYear();
        } else {
        	owner.trackInfoArtist = "";
        	owner.trackInfoAlbum = "";
        	owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.getNote();
		
        owner.showingTrackInfo = true;
        owner.resetTrackInfo();
        owner.showDialog(2);
	}
}
