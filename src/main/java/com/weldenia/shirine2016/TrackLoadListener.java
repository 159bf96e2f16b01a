/*
 * Passes a successful load and its item to postTrackInfoWrapper. On error, codes -3 and -1 store
 * the html in lastBadHtml, and any other code is ignored.
 */
package com.weldenia.shirine2016;

final class TrackLoadListener implements LoadCallback {
	
	final AudioItem item;
	final Audio84219 owner;
	
	TrackLoadListener(Audio84219 owner,
					  AudioItem item) { 
		this.owner = owner;
		this.item = item;
	}
	
	public final void onLoaded(LoadResult result) {
		owner.postTrackInfoWrapper(item, result); 
	}

    public final void onError (String html, int errorCode) {
        switch (errorCode) {
        case -3: 
        case -1: 
        	owner.lastBadHtml = html; 
        	break;
        }
    }
}
