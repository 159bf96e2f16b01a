package com.weldenia.shirine2016;

/**
 * Passes a loaded track to the activity; error codes -3 and -1 store the failing URL in
 * lastBadHtml.
 */
final class SecondPlaybackCallback implements LoadCallback {
    final Audio84213 activity;
    final AudioItem item;
    
    SecondPlaybackCallback(Audio84213 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onLoaded(LoadResult loadedTrack) {
        activity.postTrackInfo(item, loadedTrack);
    }
    
    @Override
    public final void onError(String url, int errorCode)
    {
        // Any other error code leaves lastBadHtml as it was.
        switch (errorCode)
        {
        case -3:
        case -1:
            activity.lastBadHtml = url;
            break;
        }
    }
}
