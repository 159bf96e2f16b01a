/*
 * Load callback bound to one audio item. On success it hands the item and the result to
 * activity.postTrackInfo; error codes -3 and -1 record the failing URL in lastBadHtml.
 */
package com.weldenia.shirine2016;

final class PlaybackCallback implements LoadCallback {
    final Audio84213 activity;
    /**
     * The item the load was started for, passed to postTrackInfo together with the result.
     */
    final AudioItem item;
    
    PlaybackCallback(Audio84213 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onLoaded(LoadResult loadedTrack) {
        activity.postTrackInfo(item, loadedTrack);
    }
    
    @Override
    public final void onError(String url, int errorCode) {
        // Any other error code leaves lastBadHtml unchanged.
        switch (errorCode) {
            case -3:
            case -1:
                activity.lastBadHtml = url;
                break;
        }
    }
}
