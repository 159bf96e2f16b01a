package com.weldenia.shirine2016;

/**
 * Passes track load events for this one item back to the activity.
 */
final class SecondaryItemPlaybackListener implements LoadCallback {
    SecondaryItemPlaybackListener(Audio84220 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    final Audio84220 activity;

    final AudioItem item;

    @Override
    public final void onLoaded(LoadResult loadedTrack) {
        activity.showTrackInfo(item, loadedTrack);
    }

    @Override
    public final void onError(String resourceId, int error) {
        // Only error codes -1 and -3 store the resource id in lastBadHtml; any other code is
        // ignored.
        switch (error) {
            case -1:
            case -3:
                activity.lastBadHtml = resourceId;
                break;
        }
    }
}
